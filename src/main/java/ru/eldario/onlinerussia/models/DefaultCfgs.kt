/*
 * Gson model wrapping the "default_cfgs" JSON array returned by getDefaultCfgs.
 */
package ru.eldario.onlinerussia.models

import com.google.gson.annotations.SerializedName

data class DefaultCfgs(
    @SerializedName("default_cfgs")
    val defaultCfgs: List<DefaultCfg>
)
