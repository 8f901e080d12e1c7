/*
 * Holds a set of addresses read by Gson, each field bound to an upper-case JSON key through
 * @SerializedName, so renaming a property does not change the key it reads. For example urlDonate
 * reads URL_DONATE_API. A key absent from the JSON leaves its field null.
 */
package ru.eldario.onlinerussia.models

import com.google.gson.annotations.SerializedName

data class Urls (
    @SerializedName("URL_UPDATE")
    val urlUpdate: String?,
    @SerializedName("URL_DEFAULT_CFGS")
    val urlDefaultCfgs: String?,
    @SerializedName("URL_HELP_JSON")
    val urlHelpJson: String?,
    @SerializedName("URL_ONLINE_API")
    val urlOnlineApi: String?,
    @SerializedName("URL_SITE")
    val urlSite: String?,
    @SerializedName("URL_VK_GROUP")
    val urlVkGroup: String?,
    @SerializedName("URL_YOUTUBE")
    val urlYoutube: String?,
    @SerializedName("URL_INSTAGRAM")
    val urlInstagram: String?,
    @SerializedName("URL_SUPPORT")
    val urlSupport: String?,
    @SerializedName("URL_DONATE_API")
    val urlDonate: String?
)
