/*
 * Captures ArrayList<SampFile> as a Gson TypeToken, so deserialization keeps the element type.
 */
package ru.eldario.onlinerussia.ui

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import ru.eldario.onlinerussia.models.SampFile

internal class ServiceSampFileTypeToken : TypeToken<ArrayList<SampFile>>()
