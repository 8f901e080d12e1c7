/*
 * Drives MainActivity, the launcher's start screen, under Robolectric, with Device booting a fresh
 * device before each test. launch waits until the url loader view is gone. The tests check what
 * the startup fetch saves into prefs and what stays without network. They follow the full install
 * from download to the package installer and the hand-off to HomeActivity, plus a single failure
 * report and a refusal on low space. They also cover the choice offered for a leftover game folder
 * and the launcher update offer driven through checkForUpdates and UpdateFragment.
 */
package ru.eldario.onlinerussia

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.Button
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import ru.eldario.onlinerussia.models.GetUpdate
import ru.eldario.onlinerussia.ui.HomeActivity
import ru.eldario.onlinerussia.ui.InstallFragment
import ru.eldario.onlinerussia.ui.MainActivity
import ru.eldario.onlinerussia.ui.fragments.UpdateFragment

/** First launch, install, leftover cache and launcher update, from the launcher activity */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Kept as a controller so a test can drive lifecycle steps later, as the return from the
     * installer does.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val prefs get() = SharedPref.getInstance(Device.app)

    @Before
    fun boot() = Device.boot()

    private fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // rlUrls going away marks the end of the startup fetch, whether it succeeded or failed.
        Device.runUntil { activity.findViewById<View>(R.id.rlUrls)!!.visibility == View.GONE }
        return activity
    }

    private fun click(id: Int) = activity.findViewById<View>(id)!!.performClick()

    private fun installFragment() = activity.supportFragmentManager.findFragmentByTag(InstallFragment::class.java.simpleName) as InstallFragment?

    @Test
    fun firstLaunchSavesWhatTheBackendGivesAndShowsTheInstallScreen() {
        // A stale help URL already in prefs must be overwritten by the backend's value.
        prefs.saveString(SharedPref.URL_HELP_JSON, "http://files.example/old/help.json")
        launch()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ccStartInstall)!!.visibility)
        assertEquals("http://files.example/CRMP/v1/help_json.json", prefs.loadString(SharedPref.URL_HELP_JSON))
        val update = Gson().fromJson(prefs.loadString(SharedPref.CACHE_CLIENT_UPDATE), GetUpdate::class.java)
        // The cached client update is the backend's, with version code 116.
        assertEquals(116, update.client!!.versionCode)
        assertEquals("http://files.example/CRMP/v1/files/archive/9/game_files_9.7z", prefs.loadString(SharedPref.CACHE_EXTRAS_URL))
        assertTrue(prefs.loadString(SharedPref.CACHE_SAMP_FILES).contains("samp_custom.obb"))
        assertTrue(prefs.loadString(SharedPref.CACHE_DEFAULT_CFGS).contains("default_cfgs/4/samp_settings.ini"))
    }

    @Test
    fun withoutNetworkTheLoaderGoesAndTheCachedDefaultsStay() {
        // Without a backend, the fetch fails and the cached update that stays has client version
        // code 115 instead of 116.
        Device.stopBackend()
        launch()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ccStartInstall)!!.visibility)
        val update = Gson().fromJson(prefs.loadString(SharedPref.CACHE_CLIENT_UPDATE), GetUpdate::class.java)
        assertEquals(115, update.client!!.versionCode)
    }

    @Test
    fun installDownloadsUnpacksAndAsksToInstallTheClient() {
        launch()
        click(R.id.buttonStartInstall)
        // The install screen is added asynchronously, so wait for its view.
        Device.runUntil { installFragment()?.view != null }
        val fragment = installFragment()!!
        // startedActivity keeps completing downloads. The install intent arrives after the archive
        // has been fetched and unpacked, the obb files and ini are in place, and the archive is
        // deleted.
        val install = Device.startedActivity { it.action == Intent.ACTION_VIEW }
        assertEquals("ru.eldario.onlinerussia.fileprovider", install.data!!.authority)
        assertTrue(install.data!!.path!!.endsWith("game_client_116.apk"))
        assertTrue(java.io.File(Device.gameDir, "files/SAMP/obb/samp_custom.obb").isFile)
        assertTrue(Device.ini.isFile)
        assertFalse(java.io.File(Device.downloads, "game_files_9.7z").exists())
        assertEquals(Device.app.getString(R.string.complete_dw),
            fragment.requireView().findViewById<android.widget.TextView>(R.id.textViewDownload)!!.text.toString())

        // Cycling the lifecycle stands for returning from the package installer before the
        // package-added broadcast.
        controller.pause().stop().start().resume() // back from the installer
        Device.installGame(withIni = false)
        // The game's package-added broadcast must start HomeActivity with apkInstalled set, and
        // only once: no second start may follow.
        activity.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:${Device.GAME}")))
        val home = Device.startedActivity { it.component?.className == HomeActivity::class.java.name }
        assertTrue(home.getBooleanExtra("apkInstalled", false))
        assertNull(generateSequence { shadowOf(Device.app).nextStartedActivity }.firstOrNull { it.component == home.component })
    }

    @Test
    fun aFailedDownloadShowsTheErrorOnceAndEnds() {
        launch()
        Device.stopBackend()
        var failures = 0
        // A receiver on the install screen's local action counts the broadcasts that report a
        // failed status.
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                if (intent.getIntExtra("status", 0) == DownloadManager.STATUS_FAILED) failures++
            }
        }, IntentFilter("ru.eldario.onlinerussia.update.ui.install_fragment"))
        click(R.id.buttonStartInstall)
        Device.runUntil { failures > 0 }
        // Sleep and idle again, so that a late duplicate failure would be counted before the test
        // asserts exactly one.
        Thread.sleep(300)
        Device.runUntil { true }
        assertEquals(1, failures)
        assertEquals(Device.app.getString(R.string.check_internet),
            installFragment()!!.requireView().findViewById<android.widget.TextView>(R.id.textViewProgress)!!.text.toString())
    }

    @Test
    fun tooLittleSpaceShowsTheSpaceDialogAndDownloadsNothing() {
        // Booting again replaces the 4096 MB of the @Before boot. 50 × 256 blocks of the shadow's
        // 4096-byte size is 50 MB free.
        Device.boot(freeMegabytes = 50)
        launch()
        click(R.id.buttonStartInstall)
        val dialog = ShadowDialog.getLatestDialog() as com.afollestad.materialdialogs.MaterialDialog
        val text = dialog.contentView!!.text.toString()
        // The dialog text must contain both 100.58 and the free 50.0.
        assertTrue(text, text.contains("100.58") && text.contains("50.0"))
        // No install fragment is added, so nothing is downloaded.
        assertNull(installFragment())
    }

    @Test
    fun leftoverGameFolderOffersToDeleteItOrContinue() {
        // A files folder in the game's data directory makes the launch show the leftover-cache
        // choice instead of the start screen.
        java.io.File(Device.gameDir, "files").mkdirs()
        launch()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ccHasCacheFiles)!!.visibility)
        // Continue opens the install screen with continueDownload set, and it still reaches the
        // client APK.
        click(R.id.buttonContinue)
        Device.runUntil { installFragment()?.view != null }
        assertTrue(installFragment()!!.intent.getBooleanExtra("continueDownload", false))
        assertTrue(Device.startedActivity { it.action == Intent.ACTION_VIEW }.data!!.path!!.endsWith("game_client_116.apk"))

        // Second case: a fresh boot with the same leftover folder, this time deleting it.
        Device.boot()
        java.io.File(Device.gameDir, "files").mkdirs()
        launch()
        // Install deletes the folder behind a progress bar, then shows the normal start screen. An
        // install started from there carries no continueDownload.
        click(R.id.buttonInstall)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pbInstall)!!.visibility)
        Device.runUntil { activity.findViewById<View>(R.id.pbInstall)!!.visibility == View.GONE }
        assertFalse(Device.gameDir.exists())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ccHasCacheFiles)!!.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ccStartInstall)!!.visibility)
        click(R.id.buttonStartInstall)
        Device.runUntil { installFragment()?.view != null }
        assertFalse(installFragment()!!.intent.getBooleanExtra("continueDownload", false))
        assertTrue(Device.startedActivity { it.action == Intent.ACTION_VIEW }.data!!.path!!.endsWith("game_client_116.apk"))
    }

    @Test
    fun newerLauncherIsOfferedAndItsButtonDownloadsIt() {
        launch()
        // With the backend's own lists, no update fragment is present after launch.
        assertNull(activity.supportFragmentManager.findFragmentByTag(UpdateFragment::class.java.simpleName))
        val update = Gson().fromJson(prefs.loadString(SharedPref.CACHE_CLIENT_UPDATE), GetUpdate::class.java)
        // 26 is above the launcher's VERSION_CODE 25, so checkForUpdates with the edited copy must
        // offer the launcher update.
        update.launcher!!.versionCode = 26
        activity.checkForUpdates(update)
        Device.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.llUpdateLauncher)!!.visibility)
        dialog.findViewById<Button>(R.id.tvLauncherButton)!!.performClick()
        Device.runUntil { installFragment()?.view != null }
        // The launcher button goes through UpdateFragment.downloadApk, so the install screen's
        // intent carries is_update_launcher.
        assertTrue(installFragment()!!.intent.getBooleanExtra("is_update_launcher", false))
        val install = Device.startedActivity { it.action == Intent.ACTION_VIEW }
        // The APK name comes from the backend's launcher entry, which editing versionCode left
        // unchanged.
        assertTrue(install.data!!.path!!.endsWith("launcher_25.apk"))
    }
}
