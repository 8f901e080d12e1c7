package ru.eldario.onlinerussia

/**
 * The launcher's own version, as the manifest gives it (what Android's build would generate).
 */
object BuildConfig {
    const val VERSION_CODE = 25
    const val VERSION_NAME = "1.1.4"
}
