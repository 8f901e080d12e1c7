/*
 * Keeps the app's settings in one private SharedPreferences file, named after the app's package,
 * and exposes it through a single shared instance with typed load and save helpers. getInstance
 * must be called with a Context before any other method is used, because every method reads the
 * companion's lateinit sharedPreferences field. Keys are fixed strings set in the companion's init
 * block. loadString supplies built-in fallbacks for the URL, link and cache keys, so a fresh
 * install reads usable JSON and addresses before anything has been saved. Every write goes through
 * apply(), so the change shows in memory at once and reaches disk in the background.
 */
package ru.eldario.onlinerussia

import android.content.Context
import android.content.SharedPreferences

/**
 * The constructor is private, so the only instance is the companion's sharePref, which getInstance
 * returns.
 */
class SharedPref private constructor() {

    /**
     * Compares key against each known constant in turn, and the first match returns either the
     * stored value or that key's built-in default. Any other key falls back to an empty string.
     * The !! cannot fail for a missing key, because each default is non-null. If the key holds a
     * non-string value, getString throws ClassCastException.
     */
    fun loadString(key: String): String {
        // The fallback is a JSON object whose "default_cfgs" array lists files by name, size, url
        // and target path. It is returned until saveString stores a value under this key.
        if (key == CACHE_DEFAULT_CFGS) return sharedPreferences.getString(
            key,
            "{\"default_cfgs\": [{\"name\": \"gta_sa.set\",\"size\": 1,\"url\": \"http://files.example/CRMP/v1/default_cfgs/3/gta_sa.set\",\"path\": \"data/com.rockstargames.samp/files/\"},{\"name\": \"samp_settings.ini\",\"size\": 9,\"url\": \"http://files.example/CRMP/v1/default_cfgs/3/samp_settings.ini\",\"path\": \"data/com.rockstargames.samp/files/SAMP/\"}]}"
        )!!
        // The fallback JSON has an "archive" object (name, size, url) and a "list" of files. Each
        // file carries a path, an expected hash and check_exists and check_hash flags.
        if (key == CACHE_SAMP_FILES) return sharedPreferences.getString(
            key,
            "{\"archive\": {\"name\": \"onlinerp_files_8.7z\",\"size\": 2220123,\"url\": \"http://files.example/CRMP/v1/files/archive/8/onlinerp_files_8.7z\"},\"list\": [{\"name\": \"Arial Bold.ttf\",\"size\": 344,\"path\": \"data/com.rockstargames.crmp/files/SAMP/fonts/Arial Bold.ttf\",\"check_exists\": true,\"check_hash\": false,\"url\": \"http://files.example/CRMP/v1/files/list/4/data/com.rockstargames.crmp/files/SAMP/fonts/Arial Bold.ttf\",\"hash\": \"ce4244a1fb311a47a5949948b2dc4eab\"},{\"name\": \"samp.obb\",\"size\": 390490,\"path\": \"data/com.rockstargames.crmp/files/SAMP/obb/samp.obb\",\"check_exists\": true,\"check_hash\": false,\"url\": \"http://files.example/CRMP/v1/files/list/4/data/com.rockstargames.crmp/files/SAMP/obb/samp.obb\",\"hash\": \"a89ebf5a939fdde0c8969a92cdeaf090\"},{\"name\": \"samp_custom.obb\",\"size\": 88380,\"path\": \"data/com.rockstargames.crmp/files/SAMP/obb/samp_custom.obb\",\"check_exists\": true,\"check_hash\": true,\"url\": \"http://files.example/CRMP/v1/files/list/4/data/com.rockstargames.crmp/files/SAMP/obb/samp_custom.obb\",\"hash\": \"80aa41afed5a707b3e08acbb2653df9d\"},{\"name\": \"samp_data.obb\",\"size\": 8212,\"path\": \"data/com.rockstargames.crmp/files/SAMP/obb/samp_data.obb\",\"check_exists\": true,\"check_hash\": true,\"url\": \"http://files.example/CRMP/v1/files/list/4/data/com.rockstargames.crmp/files/SAMP/obb/samp_data.obb\",\"hash\": \"5f72c3948eb862a2c1a0364585668fab\"},{\"name\": \"samp_customtex.obb\",\"size\": 24553,\"path\": \"data/com.rockstargames.crmp/files/SAMP/obb/samp_customtex.obb\",\"check_exists\": true,\"check_hash\": true,\"url\": \"http://files.example/CRMP/v1/files/list/4/data/com.rockstargames.crmp/files/SAMP/obb/samp_customtex.obb\",\"hash\": \"42f5204ff07c91161c22c78783ac24aa\"}]}"
        )!!
        // The fallback is the same address as the archive url in the CACHE_SAMP_FILES fallback.
        if (key == CACHE_EXTRAS_URL) return sharedPreferences.getString(
            key,
            "http://files.example/CRMP/v1/files/archive/8/onlinerp_files_8.7z"
        )!!
        // The fallback bundles "launcher" and "client" entries, each with a numeric versionCode
        // and a display versionStr. It also holds a "files" object with the same shape as the
        // CACHE_SAMP_FILES fallback.
        if (key == CACHE_CLIENT_UPDATE) return sharedPreferences.getString(
            key,
            "{\"launcher\": {\"name\": \"onlinerp_launcher_16.apk\",\"size\": 11759,\"versionCode\": 16,\"versionStr\": \"1.0.2\",\"url\": \"http://files.example/CRMP/v1/launcher/16/onlinerp_launcher_16.apk\"},\"client\": {\"name\": \"onlinerp_apk_115.apk\",\"size\": 19179,\"versionCode\": 115,\"versionStr\": \"1.1\",\"url\": \"http://files.example/CRMP/v1/client/115/onlinerp_apk_115.apk\"},\"files\": {\"archive\": {\"name\": \"onlinerp_files_8.7z\",\"size\": 2220123,\"url\": \"http://files.example/CRMP/v1/files/archive/8/onlinerp_files_8.7z\"},\"list\": [{\"name\": \"Arial Bold.ttf\",\"size\": 344,\"path\": \"data/com.rockstargames.crmp/files/SAMP/fonts/Arial Bold.ttf\",\"check_exists\": true,\"check_hash\": false,\"url\": \"http://files.example/CRMP/v1/files/list/4/data/com.rockstargames.crmp/files/SAMP/fonts/Arial Bold.ttf\",\"hash\": \"ce4244a1fb311a47a5949948b2dc4eab\"},{\"name\": \"samp.obb\",\"size\": 390490,\"path\": \"data/com.rockstargames.crmp/files/SAMP/obb/samp.obb\",\"check_exists\": true,\"check_hash\": false,\"url\": \"http://files.example/CRMP/v1/files/list/4/data/com.rockstargames.crmp/files/SAMP/obb/samp.obb\",\"hash\": \"a89ebf5a939fdde0c8969a92cdeaf090\"},{\"name\": \"samp_custom.obb\",\"size\": 88380,\"path\": \"data/com.rockstargames.crmp/files/SAMP/obb/samp_custom.obb\",\"check_exists\": true,\"check_hash\": true,\"url\": \"http://files.example/CRMP/v1/files/list/4/data/com.rockstargames.crmp/files/SAMP/obb/samp_custom.obb\",\"hash\": \"80aa41afed5a707b3e08acbb2653df9d\"},{\"name\": \"samp_data.obb\",\"size\": 8212,\"path\": \"data/com.rockstargames.crmp/files/SAMP/obb/samp_data.obb\",\"check_exists\": true,\"check_hash\": true,\"url\": \"http://files.example/CRMP/v1/files/list/4/data/com.rockstargames.crmp/files/SAMP/obb/samp_data.obb\",\"hash\": \"5f72c3948eb862a2c1a0364585668fab\"},{\"name\": \"samp_customtex.obb\",\"size\": 24553,\"path\": \"data/com.rockstargames.crmp/files/SAMP/obb/samp_customtex.obb\",\"check_exists\": true,\"check_hash\": true,\"url\": \"http://files.example/CRMP/v1/files/list/4/data/com.rockstargames.crmp/files/SAMP/obb/samp_customtex.obb\",\"hash\": \"42f5204ff07c91161c22c78783ac24aa\"}]}}"
        )!!
        // The endpoint addresses from here down can be replaced at runtime by calling saveString
        // with the same key. Once a value is saved, it takes precedence over the built-in default.
        if (key == URL_UPDATE) return sharedPreferences.getString(
            key,
            "http://files.example/CRMP/v1/update.json"
        )!!
        if (key == URL_DEFAULT_CFGS) return sharedPreferences.getString(
            key,
            "http://files.example/CRMP/v1/default_cfgs.json"
        )!!
        if (key == URL_HELP_JSON) return sharedPreferences.getString(
            key,
            "http://files.example/CRMP/v1/help_json.json"
        )!!
        if (key == URL_ONLINE_API) return sharedPreferences.getString(
            key,
            "http://files.example/API/online_api.php"
        )!!
        if (key == URL_DONATE_API) return sharedPreferences.getString(
            key,
            "http://files.example/API/donate_api.php"
        )!!
        // The link keys work the same way: a stored value wins, and otherwise the built-in address
        // is returned.
        if (key == URL_SITE) return sharedPreferences.getString(key, "https://site.example/")!!
        if (key == URL_VK_GROUP) return sharedPreferences.getString(key, "https://vk.com/example_group")!!
        if (key == URL_YOUTUBE) return sharedPreferences.getString(
            key,
            "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"
        )!!
        if (key == URL_INSTAGRAM) return sharedPreferences.getString(key, "https://www.instagram.com/example_group")!!
        if (key == URL_SUPPORT) return sharedPreferences.getString(key, "https://vk.me/example_support")!!
        // Keys without a built-in default, such as NICK_NAME or SERVERS_LIST, land here.
        return sharedPreferences.getString(key, "")!!
    }

    /**
     * apply() updates the in-memory copy immediately, so a loadString right after this call in the
     * same process already sees the new value.
     */
    fun saveString(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    fun saveInt(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    /**
     * Returns 0 when the key is absent, so a stored 0 cannot be told apart from a missing entry.
     */
    fun loadInt(key: String): Int {
        return sharedPreferences.getInt(key, 0)
    }

    fun saveBoolean(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    /**
     * Returns false when the key is absent. A FIRST_RUN flag that was never saved therefore reads
     * as false.
     */
    fun loadBoolean(key: String): Boolean {
        return sharedPreferences.getBoolean(key, false)
    }

    /**
     * Removes every key, including saved URLs and caches. Afterwards loadString returns the
     * built-in defaults again, and int and boolean reads return 0 and false.
     */
    fun clearAll() {
        sharedPreferences.edit().clear().apply()
    }

    companion object {

        /**
         * Shared by every caller and assigned once, inside getInstance.
         */
        private lateinit var sharedPreferences: SharedPreferences
        /**
         * Created eagerly when the companion is initialized. Its methods only work after
         * getInstance has set sharedPreferences.
         */
        private val sharePref: SharedPref = SharedPref()

        /**
         * The outer check skips the lock once the field is set. The inner check stops a second
         * thread that passed the outer check from opening the file again. Only the first caller's
         * Context picks the file. Later contexts are ignored.
         */
        fun getInstance(context: Context): SharedPref {
            if (!::sharedPreferences.isInitialized) {
                synchronized(SharedPref::class.java) {
                    if (!::sharedPreferences.isInitialized) sharedPreferences =
                        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
                }
            }
            return sharePref
        }

        // Preference keys

		val UPDATE_IN_PROGRESS: String

        val SERVICE_IN_PROGRESS: String

        val FIRST_RUN: String

        val NICK_NAME: String

        val USER_EMAIL: String

        val SERVERS_LIST: String

        val HELP_LIST: String

        /**
         * URL_ and CACHE_ keys are the ones loadString gives built-in defaults.
         */
        val URL_UPDATE: String

        val URL_DEFAULT_CFGS: String

        val URL_HELP_JSON: String

        val URL_ONLINE_API: String

        val URL_DONATE_API: String

        val CACHE_DEFAULT_CFGS: String

        val CACHE_CLIENT_UPDATE: String

        val CACHE_EXTRAS_URL: String

        val CACHE_SAMP_FILES: String

        /**
         * The link keys also have built-in defaults in loadString.
         */
        val URL_SITE: String

        val URL_VK_GROUP: String

        val URL_YOUTUBE: String

        val URL_INSTAGRAM: String

        val URL_SUPPORT: String

        /**
         * These strings are the actual names stored in the preferences file. Changing one orphans
         * any value saved under the old name, and loadString's comparisons depend on them staying
         * distinct.
         */
        init {
            UPDATE_IN_PROGRESS = "12GWYUABCS:8JWHUIWDH2:78WHUIDHWAY98:WUHDB2"
            SERVICE_IN_PROGRESS = "DW!2321WGYy2uDUwhiuUIDWyuye2321243"
            FIRST_RUN = "qwDHWOkcnslKjdiwhudIW12238dhUIWHWI"
            NICK_NAME = "u:27UDWHABCBSAKOWI:P2LQMSAXAZBANSBQW:21"
            USER_EMAIL = "u:90HDNSCBHAJS23:67DWGUAGDVHS21:32"
            SERVERS_LIST = "sl:632GDWAGYU2DGFW32:WGQYUGDWIAHDIUWA:90"
            HELP_LIST = "hl:WHDIQWYUGDCB2JKA:32132JWIHDBASA:921"
            URL_UPDATE = "ZUWqjMoAxC7d2LC8WAGArCQ"
            URL_DEFAULT_CFGS = "DNM97bxNkv2o22iBqxwbr168"
            URL_HELP_JSON = "uFVxnxByi2pf2ZzGvtK9mYB"
            URL_ONLINE_API = "puXNQgrN3sXK2YWkL6UEbGi"
            URL_DONATE_API = "hFCH3jHa2dXvCVKYhxtDzxK"
            CACHE_DEFAULT_CFGS = "EfL2PDs21UdzsbtBwTMW1Ec"
            CACHE_CLIENT_UPDATE = "Mx7p0R2pJmgfM2dGQgDipJW"
            CACHE_EXTRAS_URL = "Q9K3zY3Lo2jhvcqaJGvtKnk"
            CACHE_SAMP_FILES = "Qt92tGP26p2Vuurp2WtEpxK"
            URL_SITE = "sn:HDWUIACBSNA2PQOWIJDKSLACNJSYQWIUHDIUW"
            URL_VK_GROUP = "sn:OQJDK2SNCSNAIJHWCBHJAGSAJSPQKPOWCMLA"
            URL_YOUTUBE = "sn:QPPSAMCSKNA2JNSJANHCSHAYWQUWIUD"
            URL_INSTAGRAM = "sn:DWAUIHCSJAOQIWPOKD2OSNCJAKNKSJAHDWUI"
            URL_SUPPORT = "sn:892UIDUWOAIHCSBAK2LCXOIWUHJ"
        }
    }
}
