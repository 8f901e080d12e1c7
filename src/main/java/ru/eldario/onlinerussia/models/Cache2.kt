package ru.eldario.onlinerussia.models

data class Cache2 (

    val url: String?,
    val path: String?
)
