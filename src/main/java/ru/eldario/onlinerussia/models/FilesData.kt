/*
 * Recursive tree node: data holds child nodes, and null ends a branch.
 */
package ru.eldario.onlinerussia.models

data class FilesData(

    val type: String,
    val name: String,
    var data: List<FilesData>?,
    var hash: String
)
