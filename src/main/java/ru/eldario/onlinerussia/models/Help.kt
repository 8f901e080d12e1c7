/*
 * Holds four strings: a title, description, button label and button URL.
 */
package ru.eldario.onlinerussia.models

data class Help(val title: String, val desc: String, val button: String, val buttonUrl: String)
