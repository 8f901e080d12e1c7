/*
 * Bundles one SampArchive with a list of SampFile entries.
 */
package ru.eldario.onlinerussia.models

data class SampFiles(
    val archive: SampArchive,
    val list: List<SampFile>
)
