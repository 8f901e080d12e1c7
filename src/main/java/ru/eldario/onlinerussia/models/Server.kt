/*
 * Holds a server's id, name, players and max_players as strings, and an Int bonus.
 */
package ru.eldario.onlinerussia.models

data class Server(val serverid: Int, val name: String, val players: String, val max_players: String, val bonus: Int) {
    /**
     * Returns only name, so any string conversion of a Server shows just its name.
     */
    override fun toString() = name
}
