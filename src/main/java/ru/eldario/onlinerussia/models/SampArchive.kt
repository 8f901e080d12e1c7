/*
 * Describes one archive by its name, Int size and url.
 */
package ru.eldario.onlinerussia.models

data class SampArchive(val name: String, val size: Int, val url: String)
