/*
 * Gson model with nullable, mutable fields parsed from the checkDonate response.
 */
package ru.eldario.onlinerussia.models

data class CheckDonate(
    var status: String?,
    var url: String?,
    var message: String?
)
