/*
 * Pairs a url with a path, both nullable, as one default config entry.
 */
package ru.eldario.onlinerussia.models

data class DefaultCfg (

    val url: String?,
    val path: String?
)
