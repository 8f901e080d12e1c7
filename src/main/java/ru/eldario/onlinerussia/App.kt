/*
 * Application class that adds multidex support and no other startup work.
 */
package ru.eldario.onlinerussia

import androidx.multidex.MultiDexApplication

class App : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
    }

}
