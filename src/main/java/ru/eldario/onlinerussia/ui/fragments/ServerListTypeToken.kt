/*
 * Gives Gson the full List<Server> type for deserializing cached servers.
 */
package ru.eldario.onlinerussia.ui.fragments

import com.google.gson.reflect.TypeToken
import ru.eldario.onlinerussia.models.Server

class ServerListTypeToken : TypeToken<List<Server>>()
