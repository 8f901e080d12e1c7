/*
 * Gives Gson the full ArrayList<SampFile> type, which erasure would otherwise lose at runtime.
 */
package ru.eldario.onlinerussia.ui

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import ru.eldario.onlinerussia.models.SampFile

internal class PermissionsSampFileTypeToken : TypeToken<ArrayList<SampFile>>()
