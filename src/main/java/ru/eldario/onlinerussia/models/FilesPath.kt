/*
 * Gson-style model pairing version numbers and a game path with a list of file trees.
 */
package ru.eldario.onlinerussia.models

data class FilesPath(
    val gameVersionCode: String,
    val launcherVersion: Int,
    val gamePath: String,
    val data: List<FilesData>
) {
}
