/*
 * Drives HomeActivity under Robolectric against the backend that Device starts. Before each test
 * it boots a fresh device and caches the backend's update, file and config lists in prefs, as a
 * first run would. Each test then launches the activity and waits through Device.runUntil for the
 * asynchronous results. The tests cover the server list and its reload, reading and writing the
 * nick and server id in the game's ini, and the checks run before playing. They also cover missing
 * game files, the client update offer, the shop form's rules and payment request, and
 * WebViewActivity's back navigation.
 */
package ru.eldario.onlinerussia

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.eldario.onlinerussia.ui.HomeActivity
import ru.eldario.onlinerussia.ui.InstallFragment
import ru.eldario.onlinerussia.ui.WebViewActivity
import ru.eldario.onlinerussia.ui.adapter.ServerAdapter
import ru.eldario.onlinerussia.ui.fragments.OurServersFragment
import ru.eldario.onlinerussia.ui.fragments.SettingsFragment
import ru.eldario.onlinerussia.ui.fragments.ShoppingFragment

/** Home: server list, play, game update, game files, donation and payment page */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private lateinit var activity: HomeActivity
    /**
     * This is a getter, so each use asks SharedPref for the instance of the current test's
     * application.
     */
    private val prefs get() = SharedPref.getInstance(Device.app)
    /**
     * Looked up on each use because the list sits in a fragment whose view can be destroyed and
     * rebuilt.
     */
    private val servers get() = activity.findViewById<RecyclerView>(R.id.rvServers)!!

    @Before
    fun boot() {
        Device.boot()
        // Must follow boot, because boot clears the prefs that these cached lists are written
        // into.
        Device.cacheUpdates()
    }

    /**
     * setup() takes the activity through create, start and resume, so its fragments and their
     * first requests are under way when this returns.
     */
    private fun launch(intent: Intent = Intent(Device.app, HomeActivity::class.java)): HomeActivity {
        activity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        return activity
    }

    private fun row(position: Int): View {
        // RecyclerView binds holders only after layout, so this waits for more than one item and a
        // bound holder at the position. row(1) needs the second server to be present.
        Device.runUntil { (servers.adapter?.itemCount ?: 0) > 1 && servers.findViewHolderForAdapterPosition(position) != null }
        return servers.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Waits until the server list's adapter holds the nick from the ini or the prefs */
    private fun awaitNick(nick: String) = Device.runUntil { (servers.adapter as ServerAdapter?)?.nickName == nick }

    private fun latestMaterialDialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /**
     * installGame writes an ini with a nick and server id 1 and copies the backend's game files,
     * so nothing blocks the list.
     */
    @Test
    fun serverListShowsTheBackendsServersWithOnlineAndBonus() {
        Device.installGame()
        launch()
        val first = row(0)
        assertEquals("Москва", first.findViewById<TextView>(R.id.tvServerName)!!.text.toString())
        // The online text is built from the backend's counts for the first server, here 120 of
        // 1000.
        assertEquals("Игроков: 120/1000", first.findViewById<TextView>(R.id.tvOnline)!!.text.toString())
        // Only the first server carries the bonus marker; the second has it gone.
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.tvX2)!!.visibility)
        assertEquals(View.GONE, row(1).findViewById<View>(R.id.tvX2)!!.visibility)
        // The fetched list is also cached in prefs under SERVERS_LIST.
        assertTrue(prefs.loadString(SharedPref.SERVERS_LIST).contains("Казань"))
        // The nick reaches the adapter separately from the list, read from the ini that
        // installGame wrote.
        awaitNick("Ivan_Petrov")

        // back from the back stack with no cached list: the new view asks the backend again
        prefs.saveString(SharedPref.SERVERS_LIST, "")
        val list = activity.supportFragmentManager.fragments.filterIsInstance<OurServersFragment>().single()
        // Detaching and attaching rebuilds the view. With the cache emptied, the progress bar must
        // show until the new request completes and the list refills.
        Device.recreateView(list)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar2)!!.visibility)
        Device.runUntil { activity.findViewById<View>(R.id.progressBar2)!!.visibility == View.GONE }
        assertEquals("Москва", row(0).findViewById<TextView>(R.id.tvServerName)!!.text.toString())
    }

    @Test
    fun anIniThatCannotBeReadLeavesTheListWorking() {
        Device.installGame()
        // A line with no equals sign leaves the ini unreadable. The server list must still load
        // from the backend.
        Device.ini.writeText("[samp]\nnick\n")
        launch()
        assertEquals("Москва", row(0).findViewById<TextView>(R.id.tvServerName)!!.text.toString())
    }

    @Test
    fun savedNickGoesIntoAnIniWithoutOne() {
        Device.installGame()
        // An empty nick in the ini falls back to the nick saved in prefs, and that nick is then
        // written back into the ini.
        Device.ini.writeText("[samp]\nnick=\n")
        prefs.saveString(SharedPref.NICK_NAME, "Vlad_Golos")
        launch()
        row(0)
        awaitNick("Vlad_Golos")
        assertEquals("Vlad_Golos", Ini(Device.ini).get("samp", "nick"))
    }

    @Test
    fun playWritesTheServerIntoTheIniAndStartsTheGame() {
        Device.installGame()
        launch()
        awaitNick("Ivan_Petrov")
        // Row 1 is the second server. Its id, 2, must replace the serverid 1 that installGame
        // wrote.
        row(1).findViewById<Button>(R.id.btnPlay)!!.performClick()
        val game = Device.startedActivity { it.component?.packageName == Device.GAME }
        // The game is started by an explicit component in the game's package.
        assertEquals("com.rockstargames.crmp/.CRMP", game.component!!.flattenToShortString())
        assertEquals("2", Ini(Device.ini).get("samp", "serverid"))
    }

    @Test
    fun nickWithoutUnderscoreOrEmptyLeadsToSettings() {
        Device.installGame()
        launch()
        awaitNick("Ivan_Petrov")
        val adapter = servers.adapter as ServerAdapter
        // Setting the adapter's nick directly bypasses the ini, so Play checks the value as given.
        // A nick without an underscore gets one message, and an empty nick gets another.
        adapter.nickName = "Ivan"
        row(0).findViewById<Button>(R.id.btnPlay)!!.performClick()
        assertTrue(latestMaterialDialog().contentView!!.text.contains("символ _"))
        adapter.nickName = ""
        row(0).findViewById<Button>(R.id.btnPlay)!!.performClick()
        val dialog = latestMaterialDialog()
        assertTrue(dialog.contentView!!.text.contains("Имя_Фамилия"))
        // The positive button opens SettingsFragment, which appears asynchronously, hence the
        // wait.
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        Device.runUntil { activity.supportFragmentManager.fragments.any { it is SettingsFragment } }
    }

    @Test
    fun missingGameFilesAreDownloadedIntoTheGameFolderInsteadOfPlaying() {
        // The package and ini are present but the obb files are not, so Play downloads them
        // instead of starting the game.
        Device.installGame(withFiles = false)
        launch()
        awaitNick("Ivan_Petrov")
        row(0).findViewById<Button>(R.id.btnPlay)!!.performClick()
        val obb = File(Device.gameDir, "files/SAMP/obb")
        // runUntil also completes the enqueued DownloadManager requests, which is what writes the
        // three files here.
        Device.runUntil { listOf("samp.obb", "samp_custom.obb", "samp_data.obb").all { File(obb, it).isFile } }
        // Once the files are in place, the missing-files list comes back empty and the help
        // container closes.
        assertTrue(InstallFragment.getDownloadFiles(activity).isEmpty())
        Device.runUntil { activity.findViewById<View>(R.id.helpFragmentContainer)!!.visibility == View.GONE }
    }

    @Test
    fun filesListHoldsTheMissingAndThoseWithAnotherMd5() {
        Device.installGame()
        val obb = File(Device.gameDir, "files/SAMP/obb")
        // samp.obb is checked only for presence, so new content does not list it. samp_custom.obb
        // is hashed, so its changed body does, and the deleted samp_data.obb is missing.
        File(obb, "samp.obb").writeText("changed, but only its presence is checked")
        File(obb, "samp_custom.obb").writeText("changed")
        File(obb, "samp_data.obb").delete()
        assertEquals(listOf("samp_custom.obb", "samp_data.obb"), InstallFragment.getDownloadFiles(Device.app).map { it.name })

        // a file checked by its MD5 alone
        val list = prefs.loadString(SharedPref.CACHE_SAMP_FILES)
        // The first list entry with both checks loses its presence check. The result must stay the
        // same, so a hash check alone still lists that file.
        prefs.saveString(SharedPref.CACHE_SAMP_FILES, list.replaceFirst("\"check_exists\":true,\"check_hash\":true", "\"check_exists\":false,\"check_hash\":true"))
        assertEquals(listOf("samp_custom.obb", "samp_data.obb"), InstallFragment.getDownloadFiles(Device.app).map { it.name })
    }

    @Test
    fun newerClientIsOfferedAndItsButtonDownloadsAndInstallsIt() {
        // Version code 100 is below the backend client's 116, so the game update block is shown as
        // soon as the dialog appears.
        Device.installGame(versionCode = 100)
        launch()
        Device.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.llGameLauncher)!!.visibility)
        assertEquals("Версия: 1.2", dialog.findViewById<TextView>(R.id.tvGameTitle)!!.text.toString())
        dialog.findViewById<Button>(R.id.tvGameButton)!!.performClick()
        // The install intent views a content URI for the downloaded client APK, file name
        // included.
        val install = Device.startedActivity { it.action == Intent.ACTION_VIEW && it.data?.scheme == "content" }
        assertTrue(install.data!!.path!!.endsWith("game_client_116.apk"))
    }

    @Test
    fun installedClientIsAnnounced() {
        Device.installGame()
        // The apkInstalled extra makes the activity announce the installed client with a toast.
        launch(Intent(Device.app, HomeActivity::class.java).putExtra("apkInstalled", true))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Клиент был успешно установлен"))
    }

    private fun openShop(): ShoppingFragment {
        Device.installGame()
        launch()
        // Opening the shop tab must switch its icon to the active drawable and fill the server
        // spinner with three entries.
        activity.findViewById<View>(R.id.shoppingFragment)!!.performClick()
        Device.runUntil { activity.findViewById<Spinner>(R.id.spDesc)?.adapter?.count == 3 }
        val icon = activity.findViewById<android.widget.ImageView>(R.id.ivShopping)!!.drawable
        assertEquals(R.drawable.ic_shopping_active, shadowOf(icon).createdFromResId)
        return activity.supportFragmentManager.fragments.filterIsInstance<ShoppingFragment>().single()
    }

    private fun fill(account: String, sum: String, email: String, server: Int) {
        activity.findViewById<EditText>(R.id.etAccount)!!.setText(account)
        activity.findViewById<EditText>(R.id.etSum)!!.setText(sum)
        activity.findViewById<EditText>(R.id.etEmail)!!.setText(email)
        activity.findViewById<Spinner>(R.id.spDesc)!!.setSelection(server)
        // A condition that already holds skips the loop, so this only idles the main looper once.
        // That lets text watchers and the spinner's callback update the button.
        Device.runUntil { true }
    }

    private val replenish get() = activity.findViewById<Button>(R.id.btnReplenish)!!

    @Test
    fun donationSendsTheFormAndOpensThePaymentPage() {
        openShop()
        val spinner = activity.findViewById<Spinner>(R.id.spDesc)!!
        // Position 0 is the placeholder entry, and choosing it keeps the button disabled.
        assertEquals("Не выбрано", spinner.getItemAtPosition(0).toString())
        // The account field is prefilled with the nick from the ini.
        assertEquals("Ivan_Petrov", activity.findViewById<EditText>(R.id.etAccount)!!.text.toString())
        fill("Ivan_Petrov", "100", "ivan@mail.example", 2)
        // The email typed into the form is saved to prefs.
        assertEquals("ivan@mail.example", prefs.loadString(SharedPref.USER_EMAIL))
        assertTrue(replenish.isEnabled)
        replenish.performClick()
        val page = Device.startedActivity { it.component?.className == WebViewActivity::class.java.name }
        val url = page.getStringExtra(WebViewActivity.EXTRA_WEB_VIEW_URL)!!
        // The payment URL carries the chosen spinner position as server and the account as
        // nickname.
        assertTrue(url, url.startsWith("http://files.example/API/pay.html?") && url.contains("server=2") && url.contains("nickname=Ivan_Petrov"))
    }

    @Test
    fun replenishIsEnabledOnlyByItsRules() {
        openShop()
        fill("Ivan_Petrov", "100", "ivan@mail.example", 0)
        assertFalse(replenish.isEnabled)
        // A zero sum in any of these decimal forms keeps the button disabled, as does an empty
        // email or account.
        for (zero in listOf("0", "0.0", "0.00")) {
            fill("Ivan_Petrov", zero, "ivan@mail.example", 1)
            assertFalse(zero, replenish.isEnabled)
        }
        fill("Ivan_Petrov", "100", "", 1)
        assertFalse(replenish.isEnabled)
        fill("", "100", "ivan@mail.example", 1)
        assertFalse(replenish.isEnabled)
        // The characters before and including the '#' are removed from the field, leaving a nick
        // that enables the button.
        fill("Иван#Ivan_Petrov", "100", "ivan@mail.example", 1)
        assertEquals("Ivan_Petrov", activity.findViewById<EditText>(R.id.etAccount)!!.text.toString())
        assertTrue(replenish.isEnabled)
    }

    @Test
    fun donationShowsTheBackendsMessageOrTheError() {
        openShop()
        // A negative sum gets past the form; the backend's refusal text is shown in a dialog. The
        // button is hidden while the request runs, so its return marks the end.
        fill("Ivan_Petrov", "-5", "ivan@mail.example", 1)
        replenish.performClick()
        Device.runUntil { replenish.visibility == View.VISIBLE }
        assertEquals("Сумма должна быть больше нуля", latestMaterialDialog().contentView!!.text.toString())

        // With the backend gone, the request fails and the dialog text starts with the error
        // prefix. Thirty seconds leaves time for the connection to fail.
        Device.stopBackend()
        fill("Ivan_Petrov", "100", "ivan@mail.example", 1)
        replenish.performClick()
        Device.runUntil(30) { replenish.visibility == View.VISIBLE }
        assertTrue(latestMaterialDialog().contentView!!.text.startsWith("ERROR - "))
    }

    @Test
    fun paymentPageLoadsGoesBackThroughHistoryAndCloses() {
        val url = "http://files.example/API/pay.html?server=1"
        val page = Robolectric.buildActivity(WebViewActivity::class.java,
            Intent(Device.app, WebViewActivity::class.java).putExtra(WebViewActivity.EXTRA_WEB_VIEW_URL, url)).setup().get()
        // The shadow records loaded URLs and goBack calls.
        val web = shadowOf(page.findViewById<android.webkit.WebView>(R.id.webview)!!)
        assertEquals(url, web.lastLoadedUrl)
        web.pushEntryToHistory("http://files.example/API/other.html")
        // With a history entry and canGoBack set, the back key must go back in the page instead of
        // finishing the activity.
        web.setCanGoBack(true)
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        // Back is handled by exactly one goBack call. The close button then finishes the page.
        assertEquals(1, web.goBackInvocations)
        page.findViewById<View>(R.id.close)!!.performClick()
        assertTrue(page.isFinishing)
    }
}
