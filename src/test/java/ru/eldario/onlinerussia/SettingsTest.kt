/*
 * Drives the settings screen opened from Home under Robolectric: the nick field, links, reinstall,
 * reset, the update check, the graphics tab's bars and dialogs, and the help list. Before each
 * test the harness boots, caches update data, installs the game and writes an ini with known
 * values. openSettings builds Home, taps the settings entry, waits for the client tab and then
 * switches the pager. Results are read back from SharedPref, from the ini parsed again with ini4j,
 * from started intents and from the latest shown dialog.
 */
package ru.eldario.onlinerussia

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import org.ini4j.Ini
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import ru.eldario.onlinerussia.ui.HomeActivity
import ru.eldario.onlinerussia.ui.MainActivity
import ru.eldario.onlinerussia.ui.adapter.HelpAdapter
import ru.eldario.onlinerussia.ui.fragments.HelpFragment
import ru.eldario.onlinerussia.ui.fragments.SettingsFragment

/** Settings (client and graphics tabs) and help, from Home */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Set only by openSettings, so activity and settings() work only after it has run.
     */
    private lateinit var controller: ActivityController<HomeActivity>
    private val activity get() = controller.get()
    private val prefs get() = SharedPref.getInstance(Device.app)

    @Before
    fun boot() {
        Device.boot()
        Device.cacheUpdates()
        Device.installGame()
        // The graphics tests expect fps_limit 60 and pagesize 5. The file has no
        // increase_graph_lvl or disable_vegetation key.
        Device.ini.writeText("[samp]\nnick=Ivan_Petrov\n\n[game]\nfps_limit=60\n\n[gui]\npagesize=5\ntimestamp=true\n")
    }

    private fun openSettings(page: Int = 0) {
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        activity.findViewById<View>(R.id.settingsFragment)!!.performClick()
        Device.runUntil { activity.findViewById<View>(R.id.etYourNickName) != null }
        activity.findViewById<ViewPager>(R.id.vpMain)!!.currentItem = page
        // Page 0 needs no wait. On the graphics page the fps bar reaching 30 (fps_limit 60 less
        // the offset of 30 seen in the bar test) shows that the tab has read the ini.
        Device.runUntil { page == 0 || activity.findViewById<SeekBar>(R.id.sbFps)?.progress == 30 }
    }

    private fun view(id: Int) = activity.findViewById<View>(id)!!
    /**
     * The ini is parsed again on each call, so assertions see what the app last wrote to disk.
     */
    private fun ini(section: String, option: String) = Ini(Device.ini).get(section, option)
    private fun latestMaterialDialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    /**
     * single() fails if no settings fragment is attached, or if more than one is.
     */
    private fun settings() = activity.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()

    @Test
    fun nickKeepsTheAllowedCharactersAndIsSavedToPrefsAndIni() {
        openSettings()
        // The field filters what is typed. The punctuation mark and the Cyrillic letters are
        // dropped, the underscore stays, and the result is saved to prefs and to the ini at once.
        activity.findViewById<EditText>(R.id.etYourNickName)!!.setText("Ivan!Петров_Petrov")
        assertEquals("Ivan_Petrov", activity.findViewById<EditText>(R.id.etYourNickName)!!.text.toString())
        assertEquals("Ivan_Petrov", prefs.loadString(SharedPref.NICK_NAME))
        assertEquals("Ivan_Petrov", ini("samp", "nick"))
    }

    @Test
    fun linksOpenTheSavedAddresses() {
        openSettings()
        view(R.id.rlVk).performClick()
        assertEquals(prefs.loadString(SharedPref.URL_VK_GROUP), Device.startedActivity { it.action == Intent.ACTION_VIEW }.dataString)
        view(R.id.rlYoutube).performClick()
        assertEquals(prefs.loadString(SharedPref.URL_YOUTUBE), Device.startedActivity { it.action == Intent.ACTION_VIEW }.dataString)
    }

    @Test
    fun reinstallUninstallsTheGameThenDeletesItsApkAndArchive() {
        openSettings()
        // Both files sit in downloads, and the test expects them to be deleted once the uninstall
        // reports success.
        val apk = File(Device.downloads, "game_client_116.apk").apply { writeText("apk") }
        val archive = File(Device.downloads, "game_files_9.7z").apply { writeText("7z") }
        view(R.id.btnReInstallGame).performClick()
        val uninstall = Device.startedActivity { it.action == Intent.ACTION_UNINSTALL_PACKAGE }
        assertEquals("package:${Device.GAME}", uninstall.dataString)
        // The game is removed from the shadow package manager before the result is delivered, as a
        // real uninstall would leave it.
        shadowOf(Device.app.packageManager).removePackage(Device.GAME)
        shadowOf(activity).receiveResult(uninstall, Activity.RESULT_OK, null)
        assertFalse(apk.exists() || archive.exists())
        // After the cleanup, a launch of MainActivity is expected among the started activities.
        Device.startedActivity { it.component?.className == MainActivity::class.java.name }
    }

    @Test
    fun resetClearsTheNickAndPutsTheDefaultConfigsIntoTheGameFolder() {
        openSettings()
        // The lifecycle cycle checks that resuming does not register the client tab's receiver a
        // second time.
        controller.pause().stop().start().resume() // the app comes back: the client tab still listens once
        // LocalBroadcastManager keeps its receivers in a private map from receiver to its records,
        // so the test reads that map by reflection.
        val receivers = LocalBroadcastManager::class.java.getDeclaredField("mReceivers").apply { isAccessible = true }
            .get(LocalBroadcastManager.getInstance(activity)) as Map<*, List<*>>
        // Exactly one record means one registration.
        assertEquals(1, receivers[settings().clientFragment.clientReceiver]!!.size)
        view(R.id.btnResetSettings).performClick()
        assertEquals("", prefs.loadString(SharedPref.NICK_NAME))
        // Reset downloads the default configs. The wait ends when gta_sa.set exists and the ini
        // has been replaced by the served file, recognised by its first line.
        Device.runUntil { File(Device.gameDir, "files/gta_sa.set").isFile && Device.ini.readText().startsWith("; Backend stand-in") }
        // Because the ini was replaced, this 60 is read from the downloaded file.
        assertEquals("60", ini("game", "fps_limit"))
    }

    @Test
    fun resetGoesOnToTheNextConfigWhenADownloadIsRemoved() {
        openSettings()
        view(R.id.btnResetSettings).performClick()
        val downloads = shadowOf(Device.app.getSystemService(DownloadManager::class.java))
        Device.runUntil { downloads.requestCount > 0 }
        // Removes the first request found among ids 0 to 2, as a download cancelled from outside
        // would be. Reset must then carry on with the remaining files.
        Device.app.getSystemService(DownloadManager::class.java).remove((0L..2L).first { downloads.getRequest(it) != null })
        Device.runUntil { Device.ini.readText().startsWith("; Backend stand-in") }
        // The assertion expects the removed request to be the one for gta_sa.set, while the ini
        // still arrives.
        assertFalse(File(Device.gameDir, "files/gta_sa.set").exists())
    }

    @Test
    fun checkForUpdatesSaysUpToDateOrTheErrorAndTheButtonComesBack() {
        openSettings()
        // Rebuilding the fragment's view first makes the button's handling be checked on a
        // recreated view.
        Device.recreateView(settings())
        view(R.id.btnCheckForUpdated).performClick()
        Device.runUntil { view(R.id.btnCheckForUpdated).visibility == View.VISIBLE }
        assertTrue(latestMaterialDialog().contentView!!.text.contains("последняя версия"))

        // With the backend down the check fails. The button is hidden while the request runs, then
        // comes back with an error dialog.
        Device.stopBackend()
        view(R.id.btnCheckForUpdated).performClick()
        assertEquals(View.INVISIBLE, view(R.id.btnCheckForUpdated).visibility)
        // runUntil is given 30 here, which allows the failing request more time than in the other
        // waits.
        Device.runUntil(30) { view(R.id.btnCheckForUpdated).visibility == View.VISIBLE }
        assertEquals("Ошибка попробуйте позднее.", latestMaterialDialog().contentView!!.text.toString())
    }

    @Test
    fun graphicsTabReadsTheIniAndMigratesThePageSize() {
        openSettings(page = 1)
        // The page size of 5 from boot is rewritten as 7, and the chat bar shows page size minus
        // 7, which is 0.
        assertEquals(0, activity.findViewById<SeekBar>(R.id.sbChat)!!.progress)
        assertEquals("7", ini("gui", "pagesize"))
        assertTrue(activity.findViewById<CheckBox>(R.id.cbTimestamp)!!.isChecked)
    }

    @Test
    fun barsAndTimestampWriteTheirValuesWithTheOffsets() {
        openSettings(page = 1)
        val fps = activity.findViewById<SeekBar>(R.id.sbFps)!!
        // The listener is called directly with fromUser true: progress 20 plus the offset of 30
        // writes fps_limit 50.
        shadowOf(fps).onSeekBarChangeListener.onProgressChanged(fps, 20, true)
        assertEquals("50", ini("game", "fps_limit"))
        // A change not made by the user is ignored, so the ini keeps 50.
        shadowOf(fps).onSeekBarChangeListener.onProgressChanged(fps, 25, false)
        assertEquals("50", ini("game", "fps_limit"))
        val chat = activity.findViewById<SeekBar>(R.id.sbChat)!!
        // Chat progress 3 plus 7 writes pagesize 10.
        shadowOf(chat).onSeekBarChangeListener.onProgressChanged(chat, 3, true)
        assertEquals("10", ini("gui", "pagesize"))
        // Tapping the label toggles the checkbox, so timestamp goes from true to false; tapping
        // the box itself turns it back to true.
        view(R.id.tvTimestamp).performClick()
        assertEquals("false", ini("gui", "timestamp"))
        view(R.id.cbTimestamp).performClick()
        assertEquals("true", ini("gui", "timestamp"))
    }

    @Test
    fun graphicsLevelsOffAndNormalAtOnceHighAndUltraAfterConfirming() {
        openSettings(page = 1)
        val label = activity.findViewById<TextView>(R.id.tvGraphic)!!
        assertEquals(Device.app.getString(R.string.graphic_off), label.text.toString())
        view(R.id.rlGraphicSpinner).performClick()
        // The spinner first shows a MaterialDialog, and its positive button brings up the level
        // picker.
        latestMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvGraphicNormal)!!.performClick()
        // Normal is written as 1 straight away, and the label follows.
        assertEquals("1", ini("game", "increase_graph_lvl"))
        assertEquals(Device.app.getString(R.string.graphic_normal), label.text.toString())

        view(R.id.rlGraphicSpinner).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvGraphicUltra)!!.performClick()
        // Ultra is not written until its confirmation, so the level stays 1 until the positive
        // button turns it into 3.
        assertEquals("1", ini("game", "increase_graph_lvl"))
        latestMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals("3", ini("game", "increase_graph_lvl"))
        assertEquals(Device.app.getString(R.string.graphic_ultra), label.text.toString())

        view(R.id.rlGraphicSpinner).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvGraphicOff)!!.performClick()
        // Off is written as 0 straight away.
        assertEquals("0", ini("game", "increase_graph_lvl"))
    }

    @Test
    fun vegetationDialogWritesTheDisabledFlag() {
        openSettings(page = 1)
        // The boot ini had no disable_vegetation key, so opening the tab wrote it as true.
        assertEquals("true", ini("game", "disable_vegetation"))
        view(R.id.rlGraphicVegetationSpinner).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.llVegetation)!!.visibility)
        dialog.findViewById<View>(R.id.tvVegetationOn)!!.performClick()
        latestMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals("false", ini("game", "disable_vegetation"))
        assertEquals(Device.app.getString(R.string.graphic_on), activity.findViewById<TextView>(R.id.tvGraphicVegetation)!!.text.toString())
    }

    @Test
    fun vegetationShowsOffWhenItsMissingFlagCannotBeWritten() {
        // Without storage write permission the missing flag cannot be written, and the label still
        // shows off.
        shadowOf(Device.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        openSettings()
        assertEquals(Device.app.getString(R.string.graphic_off), activity.findViewById<TextView>(R.id.tvGraphicVegetation)!!.text.toString())
    }

    @Test
    fun supportOpensItsAddress() {
        openSettings(page = 1)
        view(R.id.buttonHands2).performClick()
        assertEquals(prefs.loadString(SharedPref.URL_SUPPORT), Device.startedActivity { it.action == Intent.ACTION_VIEW }.dataString)
    }

    @Test
    fun helpShowsTheCachedListThenTheBackendsWithItsButtons() {
        // A cached one-item list that the help screen shows before the backend answers.
        prefs.saveString(SharedPref.HELP_LIST, """[{"title":"Старый вопрос","desc":"Старый ответ","button":"","buttonUrl":""}]""")
        openSettings(page = 1)
        view(R.id.buttonQuestion2).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        val list = activity.findViewById<RecyclerView>(R.id.rvHelpFragment)!!
        assertEquals("Старый вопрос", (list.adapter as HelpAdapter).dataSet.single().title)
        // The backend's list has two items. The wait lasts until the second one is bound, so that
        // its view holder can be inspected.
        Device.runUntil { list.adapter!!.itemCount == 2 && list.findViewHolderForAdapterPosition(1) != null }
        // The fetched list replaces the cached one in prefs.
        assertTrue(prefs.loadString(SharedPref.HELP_LIST).contains("Написать в поддержку"))
        // The first item shows no button, the second does, and tapping it opens that item's
        // address.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tvButton)!!.visibility)
        val button = list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tvButton)!!
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        assertEquals("https://vk.me/example_support", Device.startedActivity { it.action == Intent.ACTION_VIEW }.dataString)

        // With the cache emptied and the view recreated, the fragment shows its progress bar until
        // the backend's list has loaded and been saved again.
        prefs.saveString(SharedPref.HELP_LIST, "")
        Device.recreateView(activity.supportFragmentManager.fragments.filterIsInstance<HelpFragment>().single())
        Device.runUntil { view(R.id.pbHelpFragment).visibility == View.GONE && prefs.loadString(SharedPref.HELP_LIST).isNotEmpty() }

        // The toolbar's first child is tapped as its navigation button, which must hide the help
        // container.
        activity.findViewById<Toolbar>(R.id.toolbar)!!.getChildAt(0).performClick()
        Device.runUntil { view(R.id.helpFragmentContainer).visibility == View.GONE }
    }
}
