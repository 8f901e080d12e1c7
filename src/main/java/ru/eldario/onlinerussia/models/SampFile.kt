/*
 * Holds one file entry; Gson fills its two Boolean flags from the JSON keys check_exists and
 * check_hash.
 */
package ru.eldario.onlinerussia.models

import com.google.gson.annotations.SerializedName

data class SampFile(
    val name: String,
    val path: String,
    val size: Int,
    @SerializedName("check_exists") val checkExists: Boolean,
    @SerializedName("check_hash") val checkHash: Boolean,
    val url: String,
    val hash: String
)
