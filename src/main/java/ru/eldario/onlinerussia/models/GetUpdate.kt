/*
 * Groups nullable launcher and client versions, both reassignable, with a read-only nullable file
 * set.
 */
package ru.eldario.onlinerussia.models

data class GetUpdate(
    var launcher: UpdateVersion?,
    var client: UpdateVersion?,
    val files: SampFiles?
)
