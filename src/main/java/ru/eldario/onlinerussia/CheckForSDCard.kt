package ru.eldario.onlinerussia

import android.os.Environment

object CheckForSDCard {

    /**
     * External storage is mounted and writable
     */
    fun isSDCardPresent(): Boolean = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
}
