/*
 * Holds one update's version code and text, download url, name and size; all nullable.
 */
package ru.eldario.onlinerussia.models

data class UpdateVersion(
    var versionCode: Int?,
    var versionStr: String?,
    val url: String?,
    val name: String?,
    var size: Int?
)
