/*
 * Pairs two Cache values, full and lite, in one immutable holder.
 */
package ru.eldario.onlinerussia.models

data class GameCache(
    val full: Cache,
    val lite: Cache
)
