/*
 * Gson model with nullable fields; "need_mem" in JSON maps to needMem.
 */
package ru.eldario.onlinerussia.models

import com.google.gson.annotations.SerializedName

data class Cache (

    val url: String?,
    val path_to_extract: String?,
    val size: Int?,
    @SerializedName("need_mem")
    val needMem: Int?
)
