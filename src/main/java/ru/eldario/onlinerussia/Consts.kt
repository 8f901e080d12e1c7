package ru.eldario.onlinerussia

/**
 * Each string is an action name; senders and receivers must use the identical value to match.
 */
const val MAIN_RECEIVER = "ru.eldario.onlinerussia.update.ui.main_activity"

const val UPDATE_INSTALL_FRAGMENT_UI = "ru.eldario.onlinerussia.update.ui.install_fragment"

const val SETTINGS_RECEIVER = "ru.eldario.onlinerussia.settings.receiver"
