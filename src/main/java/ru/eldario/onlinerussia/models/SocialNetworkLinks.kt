/*
 * Holds five link strings, each nullable and so possibly absent.
 */
package ru.eldario.onlinerussia.models

data class SocialNetworkLinks(
    val mainLink: String?, val vkLing: String?, val youtubeLink: String?, val instagramLink: String?,
    val supportLink: String?
)
