/*
 * Runs the launcher's main screen. A bottom bar swaps the servers, shop and settings fragments in
 * fragmentContainer, and helpFragmentContainer holds overlays for the help, install and update
 * screens. On start it compares cached update metadata with the launcher's
 * BuildConfig.VERSION_CODE and with the installed game package's versionCode, then fetches fresh
 * metadata through Api, caches it in SharedPref and opens UpdateFragment when either side is
 * newer. Download progress arrives through mainBroadcastReceiver, which is registered in onResume
 * and removed in onStop, and it opens InstallFragment. Check progress is published as
 * "btnCheckForUpdated" 1 and then 2, both as a local broadcast to SETTINGS_RECEIVER and in
 * SharedPref. A server click writes serverid into the game's ini file and launches the game.
 */
package ru.eldario.onlinerussia.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException

import kotlinx.android.synthetic.main.activity_home.*

import org.ini4j.Ini

import pub.devrel.easypermissions.EasyPermissions

import ru.eldario.onlinerussia.Api
import ru.eldario.onlinerussia.BuildConfig
import ru.eldario.onlinerussia.MAIN_RECEIVER
import ru.eldario.onlinerussia.R
import ru.eldario.onlinerussia.SETTINGS_RECEIVER
import ru.eldario.onlinerussia.SharedPref
import ru.eldario.onlinerussia.models.GetUpdate
import ru.eldario.onlinerussia.models.Server
import ru.eldario.onlinerussia.ui.adapter.ServerAdapter
import ru.eldario.onlinerussia.ui.fragments.HelpFragment
import ru.eldario.onlinerussia.ui.fragments.OurServersFragment
import ru.eldario.onlinerussia.ui.fragments.SettingsFragment
import ru.eldario.onlinerussia.ui.fragments.ShoppingFragment
import ru.eldario.onlinerussia.ui.fragments.UpdateFragment
import ru.eldario.onlinerussia.ui.service.UpdateFilesService

/**
 * Serves as the ServerAdapter.IServerAdapter callback (onServerClick, showSettingsFragment) and as
 * the EasyPermissions result target for the storage permission request made in onStart.
 */
class HomeActivity : AppCompatActivity(), ServerAdapter.IServerAdapter,
    EasyPermissions.PermissionCallbacks {

    /**
     * Selected tab: 0 before the first onResume, 1 servers, 2 shop, 3 settings. A tab's fragment
     * is replaced only when this value differs, so tapping the active tab does not recreate it.
     */
    private var currentFragment = 0
    /**
     * True from showHelpFragment() until the system back press pops the help screen.
     */
    var showHelpFragment: Boolean = false
    /**
     * True while an install overlay is shown. It makes checkForUpdates return at once, blocks a
     * second install overlay and swallows system back. It is cleared by onBackPressed(remove) and
     * at each onResume.
     */
    var showInstallFragment: Boolean = false
    /**
     * True while an update overlay is shown. It blocks a second one and swallows system back.
     * removeUpdateFragment, onBackPressed(remove) and showInstallFragment clear it.
     */
    var showUpdateFragment: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        Log.i("mainLogs", "HA:onCreate")

        // If the game package is missing, installFullApk(null, ...) runs with this activity's
        // intent. Without update extras it installs the client file named in the cached metadata,
        // so CACHE_CLIENT_UPDATE must already hold a client with a name, otherwise the !!
        // operators throw.
        if (!appInstalledOrNot(this)) {
            installFullApk(null, true)
        }

        // The "apkInstalled" extra also makes onStart skip the version check and the permission
        // request.
        if (intent.getBooleanExtra("apkInstalled", false)) {
            Toast.makeText(
                this,
                "Клиент был успешно установлен! Теперь вы можете начать играть.",
                Toast.LENGTH_LONG
            ).show()
        }

        // Subscribes to the "online_rp" push topic. The outcome is only logged.
        FirebaseMessaging.getInstance().subscribeToTopic("online_rp").addOnCompleteListener {
            Log.d("mainNotification", "FM:getInstance, isSuccessful=${it.isSuccessful}")
        }

        // Fetches the Firebase instance ID token only to log it. Nothing else reads it.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {
                if (!task.isSuccessful) {
                    Log.w("mainNotification", "getInstanceId failed", task.exception)
                    return
                }
                // Get new Instance ID token
                val token = task.result?.token
                val msg = "FirebaseToken: token=${token}"
                Log.d("mainNotification", msg)
            }
        })

        // On Android 6.0 and later, if the app is not exempt from battery optimization, the system
        // exemption dialog opens. This repeats on every onCreate until the user grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var intent = Intent()
            var pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;
                intent.data = Uri.parse("package:" + packageName)
                startActivity(intent);
            }
        }

    }

    /**
     * Called when an update download finishes. It clears SERVICE_IN_PROGRESS first and then
     * installs the file named in "filename". If both flags are set, the same file is handed to the
     * installer twice in turn.
     */
    fun updateGameOrLauncher(intent: Intent) {
        SharedPref.getInstance(this)
            .saveBoolean(SharedPref.SERVICE_IN_PROGRESS, false)
        if (intent.getBooleanExtra("is_update_launcher", false)) {
            installFullApk(intent.getStringExtra("filename"), false)
        }

        if (intent.getBooleanExtra("is_update_game", false)) {
            installFullApk(intent.getStringExtra("filename"), true)
        }
    }

    /**
     * Picks which APK to install from the public Downloads folder. An explicit fileName wins.
     * Otherwise the activity's own launch intent is read: with "is_update_launcher" or
     * "is_update_game" its "filename" is used, and an empty name is used when that extra is
     * absent. Otherwise the client name from the cached metadata is used. The cached JSON is
     * parsed on every call, even when it is not needed.
     */
    fun installFullApk(fileName: String? = null, fromLocal: Boolean = false) {
        val downloadsFolder = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        ).toString() + File.separator
        val updates = Gson().fromJson(
            SharedPref.getInstance(this).loadString(SharedPref.CACHE_CLIENT_UPDATE),
            GetUpdate::class.java
        )
        if (fileName == null) {
            if (intent.getBooleanExtra("is_update_launcher", false)) {
                installApk(downloadsFolder, intent.getStringExtra("filename") ?: "")
            } else if (intent.getBooleanExtra("is_update_game", false)) {
                installApk(downloadsFolder, intent.getStringExtra("filename") ?: "")
            } else {
                installApk(downloadsFolder, updates.client!!.name!!)
            }
        } else {
            installApk(downloadsFolder, fileName)
        }

    }

    /**
     * Runs on every return to the foreground. It reloads the ini file, shows the servers tab the
     * first time, rebinds the tab listeners and registers the progress receiver.
     */
    override fun onResume() {
        super.onResume()
        initIniFile()

        if (currentFragment == 0) {
            currentFragment = 1
            // The instance is kept in the companion so that onServerClick and
            // onBackPressed(remove) can call changeData and initIniFile on the list that is
            // currently visible.
            mOurServersFragment = OurServersFragment.newInstance(this)
            replaceFragment(mOurServersFragment!!)
        }

        // Play tab: marks only the play icon active and replaces the list with a fresh
        // OurServersFragment, unless the servers tab is already selected.
        rlPlay.setOnClickListener {
            val animation = AnimationUtils.loadAnimation(this, R.anim.scale_up)
            rlPlay.startAnimation(animation)

            ivSettings.setImageResource(R.drawable.ic_settings)
            ivPlay.setImageResource(R.drawable.ic_multimedia_active)
            ivShopping.setImageResource(R.drawable.ic_shopping)

            if (currentFragment != 1) {
                currentFragment = 1
                mOurServersFragment = OurServersFragment.newInstance(this)
                replaceFragment(mOurServersFragment!!)
            }
        }

        shoppingFragment.setOnClickListener {
            val animation = AnimationUtils.loadAnimation(this, R.anim.scale_up)
            shoppingFragment.startAnimation(animation)

            ivSettings.setImageResource(R.drawable.ic_settings)
            ivPlay.setImageResource(R.drawable.ic_multimedia)
            ivShopping.setImageResource(R.drawable.ic_shopping_active)

            // The tab switch is posted 80 ms after the tap on the main looper. The currentFragment
            // check runs inside the delayed block, so two quick taps that both land before it
            // still cause only one replace.
            Handler(Looper.getMainLooper()).postDelayed({
                if (currentFragment != 2) {
                    currentFragment = 2
                    replaceFragment(ShoppingFragment.newInstance())
                }
            }, 80)
        }

        settingsFragment.setOnClickListener {
            showSettingsFragment()
        }

        Log.d("mainLogs", "HA: onResume: registerReceiver:mainBroadcastReceiver")

        try {
            // Resetting the flag here lets a later receiver event open a fresh install overlay
            // after the activity comes back to the foreground. A failed registration is only
            // logged.
            if (showInstallFragment) showInstallFragment = false
            LocalBroadcastManager.getInstance(this).registerReceiver(
                mainBroadcastReceiver, IntentFilter(
                    MAIN_RECEIVER
                )
            )
        } catch (ex: Exception) {
            Log.d(
                "mainLogs",
                "HA: onResume: registerReceiver:mainBroadcastReceiver, ERROR - ${ex}"
            )
        }
    }

    /**
     * Also reachable from the server list through IServerAdapter. It uses the same icon update and
     * 80 ms delayed replace as the shop tab, with tab value 3.
     */
    override fun showSettingsFragment() {
        val animation = AnimationUtils.loadAnimation(this, R.anim.scale_up)
        settingsFragment.startAnimation(animation)

        ivSettings.setImageResource(R.drawable.ic_settings_active)
        ivPlay.setImageResource(R.drawable.ic_multimedia)
        ivShopping.setImageResource(R.drawable.ic_shopping)

        Handler(Looper.getMainLooper()).postDelayed({
            if (currentFragment != 3) {
                currentFragment = 3
                replaceFragment(SettingsFragment.newInstance())
            }
        }, 80)
    }

    /**
     * Looks for missing game data files. It first marks the check button as state 1. On a
     * background thread it then asks InstallFragment.getDownloadFiles for the files to download,
     * and posts each outcome back with runOnUiThread.
     */
    fun checkFiles(listener: ICheckForUpdates? = null) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent(
                SETTINGS_RECEIVER
            ).putExtra("btnCheckForUpdated", 1)
        )
        SharedPref.getInstance(this).saveInt("btnCheckForUpdated", 1)
        AsyncTask.execute {
            val sampFiles = InstallFragment.getDownloadFiles(this)
            // Game installed and files missing: state 2, listener.needUpdate(), then an
            // InstallFragment that receives the file list as JSON in "files" together with the
            // "download_samp_files" flag.
            if (appInstalledOrNot(this) && sampFiles.size != 0) {
                this.runOnUiThread {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(
                        Intent(
                            SETTINGS_RECEIVER
                        ).putExtra("btnCheckForUpdated", 2)
                    )
                    SharedPref.getInstance(this).saveInt("btnCheckForUpdated", 2)
                    listener?.needUpdate()
                    var intent = Intent()
                    intent.putExtra("files", Gson().toJson(sampFiles))
                    intent.putExtra("download_samp_files", true)
                    showInstallFragment(
                        fragment = InstallFragment.newInstance(intent),
                        tag = "InstallFragment"
                    )
                }
            } else {
                // Nothing to download, or the game is missing: only a caller with a listener gets
                // state 2 and noUpdates(). Without a listener no state-2 message is sent here.
                if (listener != null)
                    this.runOnUiThread {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(
                            Intent(
                                SETTINGS_RECEIVER
                            ).putExtra("btnCheckForUpdated", 2)
                        )
                        SharedPref.getInstance(this).saveInt("btnCheckForUpdated", 2)
                        listener.noUpdates()
                    }
            }
            // Follow-up used only when there is no listener. A missing game with missing files
            // leads to MainActivity. Otherwise an update check runs. In the installed-and-missing
            // case the install overlay was posted first and sets showInstallFragment, so this
            // later-posted checkForUpdates returns at once.
            if (listener == null) {
                if (!appInstalledOrNot(this) && sampFiles.size != 0) {
                    runOnUiThread {
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                    }
                } else {
                    runOnUiThread {
                        checkForUpdates()
                    }
                }
            }
        }
    }

    /**
     * Decides from cached metadata, before any network call, whether the update screen is needed.
     * A "Click" value of true means that side needs no update.
     */
    override fun onStart() {
        super.onStart()

        val sp = SharedPref.getInstance(this)
        var pInfo: PackageInfo? = null
        // getPackageInfo is called only after the install check, so a missing game leaves pInfo
        // null.
        if (appInstalledOrNot(this)) pInfo =
            packageManager.getPackageInfo(GTASA_PACKAGE_NAME, 0)

        val updates = Gson().fromJson(
            sp.loadString(SharedPref.CACHE_CLIENT_UPDATE),
            GetUpdate::class.java
        )
        var launcherClick: Boolean = false
        // Missing cache or launcher info counts as up to date. For example, a cached launcher
        // versionCode of 12 against a BuildConfig.VERSION_CODE of 11 gives false.
        if (updates == null || updates.launcher == null) {
            launcherClick = true
        } else if (updates.launcher!!.versionCode!! <= BuildConfig.VERSION_CODE) {
            launcherClick = true
        } else if (updates.launcher!!.versionCode!! > BuildConfig.VERSION_CODE) {
            launcherClick = false
        }

        var clientClick: Boolean = false
        // A missing client version, or a game that is not installed, counts as up to date here;
        // the missing game is handled at the end of onStart. For example, an installed game at 5
        // with a cached client at 6 gives false.
        if (updates == null || updates.client == null || updates.client?.versionCode == null || pInfo == null) {
            clientClick = true
        } else if (pInfo.versionCode >= (updates.client?.versionCode ?: 0)) {
            clientClick = true
        } else if (pInfo.versionCode < (updates.client?.versionCode ?: 0)) {
            clientClick = false
        }

        if (!launcherClick || !clientClick) {
            // Opens the update screen from cached data right away. The refresh runs with
            // isShowUpdateFragment false, so it only rewrites the cache and does not open a second
            // screen.
            checkForUpdates(null, false)
            showUpdateFragment(UpdateFragment.newInstance(updates), tag = "UpdateFragment")
        } else {
            // After a fresh install ("apkInstalled"), UPDATE_IN_PROGRESS is left as it is and no
            // check runs.
            if (!intent.getBooleanExtra("apkInstalled", false)) {
                sp.saveBoolean(SharedPref.UPDATE_IN_PROGRESS, false)
                if (!showInstallFragment) {
                    // The check needs storage write access. Without it, the request's result comes
                    // back through onPermissionsGranted, which runs checkForUpdates then.
                    if (EasyPermissions.hasPermissions(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    ) {
                        checkForUpdates()
                    } else {
                        // Request one permission
                        EasyPermissions.requestPermissions(
                            this,
                            getString(R.string.error_rg),
                            InstallFragment.WRITE_REQUEST_CODE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    }
                }
                // Both sides are up to date, so any update overlay left from earlier is closed.
                if (showUpdateFragment) removeUpdateFragment()
            }
        }

        // Without an install overlay, a missing game or a missing game data directory sends the
        // user to MainActivity and finishes this screen.
        if (!showInstallFragment) {
            if (!appInstalledOrNot(this) || !MainActivity.isDirectoryExist(UpdateFilesService.rockStarDirData)) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        } else {
            // While an install overlay is shown, UpdateFilesService is stopped after 10 s if the
            // game is installed by then and its data directory exists.
            Handler(Looper.getMainLooper()).postDelayed({
                if (appInstalledOrNot(this)) {
                    if (MainActivity.isDirectoryExist(UpdateFilesService.rockStarDirData)) {
                        stopService(Intent(this, UpdateFilesService::class.java))
                    }
                }
            }, 10000)
        }
    }

    /**
     * Fetches update metadata from the URL stored in URL_UPDATE. The request runs on the io
     * scheduler and its results arrive on the main thread. Every outcome caches the response, and
     * only when isShowUpdateFragment is true is the listener told the result. With false, a
     * successful call never calls the listener.
     */
    fun checkForUpdates(
        listener: ICheckForUpdates? = null,
        isShowUpdateFragment: Boolean = true
    ) {
        val sp = SharedPref.getInstance(this)
        val isFull = SharedPref.getInstance(this).loadBoolean("is_full")
        val pm = packageManager
        Log.i(
            "mainLogs", "HA: checkForUpdates(): showInstallFragment=$showInstallFragment, " +
                    "showUpdateFragment=$showUpdateFragment, version=${BuildConfig.VERSION_NAME}," +
                    " versionCode=${BuildConfig.VERSION_CODE}, URL_UPDATE=${sp.loadString(
                        SharedPref.URL_UPDATE
                    )}"
        )
        // An install overlay blocks the whole check, and the listener is never called. A server
        // click made during a download therefore does nothing.
        if (showInstallFragment) return
        var pInfo: PackageInfo? = null
        // The game version is read once, before the request, and the success handler compares
        // against that value.
        if (appInstalledOrNot(this)) pInfo = pm.getPackageInfo(GTASA_PACKAGE_NAME, 0)
        Api.instance.getUpdates(sp.loadString(SharedPref.URL_UPDATE))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.i("mainLogs", "SF: getLauncherUpdates(): SUCCESS - $it, isFull=$isFull")

                if (it != null) {
                    // Caches the file list and the archive URL separately from the full response,
                    // which then replaces CACHE_CLIENT_UPDATE for onStart and installFullApk.
                    if (it.files != null) {
                        sp.saveString(
                            SharedPref.CACHE_SAMP_FILES,
                            Gson().toJson(it.files)
                        )
                        sp.saveString(SharedPref.CACHE_EXTRAS_URL, it.files.archive.url)
                    }
                    sp.saveString(SharedPref.CACHE_CLIENT_UPDATE, Gson().toJson(it))
                }

                // Same comparison as in onStart, but against the fresh response.
                if (isShowUpdateFragment) {
                    /// Обновление лаунчера
                    var launcherClick: Boolean = false
                    if (it == null || it.launcher == null) {
                        launcherClick = true
                    } else if (it.launcher!!.versionCode!! <= BuildConfig.VERSION_CODE) {
                        launcherClick = true
                    } else if (it.launcher!!.versionCode!! > BuildConfig.VERSION_CODE) {
                        launcherClick = false
                    }

                    var clientClick: Boolean = false
                    if (it.client == null
                        || it.client?.versionCode == null
                        || pInfo == null
                    ) {
                        clientClick = true
                    } else if (pInfo.versionCode >= (it.client?.versionCode ?: 0)) {
                        clientClick = true
                    } else if (pInfo.versionCode < (it.client?.versionCode ?: 0)) {
                        clientClick = false
                    }

                    Log.i(
                        "mainLogs",
                        "HA: getGameUpdates(): launcher - $launcherClick, game - $clientClick"
                    )

                    if (launcherClick && clientClick) {
                        // The results already arrive on the main thread, so runOnUiThread runs
                        // this block at once. Both sides are up to date: state 2,
                        // UPDATE_IN_PROGRESS cleared, noUpdates().
                        this.runOnUiThread {
                            LocalBroadcastManager.getInstance(this).sendBroadcast(
                                Intent(
                                    SETTINGS_RECEIVER
                                ).putExtra("btnCheckForUpdated", 2)
                            )
                            sp.saveBoolean(SharedPref.UPDATE_IN_PROGRESS, false)
                            sp.saveInt("btnCheckForUpdated", 2)
                            listener?.noUpdates()
                        }
                    } else {
                        this.runOnUiThread {
                            LocalBroadcastManager.getInstance(this).sendBroadcast(
                                Intent(
                                    SETTINGS_RECEIVER
                                ).putExtra("btnCheckForUpdated", 2)
                            )
                            sp.saveInt("btnCheckForUpdated", 2)
                            listener?.needUpdate()
                        }
                        // Either side is newer: needUpdate() and the update overlay. The overlay
                        // is skipped if one is already showing.
                        showUpdateFragment(
                            UpdateFragment.newInstance(it),
                            tag = "UpdateFragment"
                        )
                    }
                }
            }, {
                // A failed request is reported as noUpdates(), so onServerClick goes on to the
                // file check and the launch even when offline.
                this.runOnUiThread {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(
                        Intent(
                            SETTINGS_RECEIVER
                        ).putExtra("btnCheckForUpdated", 2)
                    )
                    sp.saveInt("btnCheckForUpdated", 2)
                    listener?.noUpdates()
                }
                Log.i("mainLogs", "HA: checkForUpdates(): ERROR - $it")
            })
    }

    /**
     * Tab swaps are not added to the back stack, so back never steps through tabs.
     * commitAllowingStateLoss lets the 80 ms delayed swaps commit even after the state has been
     * saved, without throwing.
     */
    private fun replaceFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentContainer, fragment)
        transaction.commitAllowingStateLoss()
    }

    /**
     * Overload that overlay screens use to close themselves. It reloads the ini file for this
     * screen and for the server list, then hides the overlay container and clears whichever
     * overlay flag is set.
     */
    fun onBackPressed(remove: Boolean = false) {
        initIniFile()
        mOurServersFragment?.initIniFile()
        Log.i(
            "mainLogs",
            "HA: onBackPressed:remove=$remove, showHelpFragment=$showHelpFragment, showInstallFragment=$showInstallFragment"
        )
        if (showInstallFragment) {
            showInstallFragment = false
            helpFragmentContainer.removeAllViewsInLayout()
            helpFragmentContainer.visibility = View.GONE
        }
        if (showUpdateFragment) {
            showUpdateFragment = false
            helpFragmentContainer.removeAllViewsInLayout()
            helpFragmentContainer.visibility = View.GONE
        }
    }

    /**
     * System back: the help screen is popped from the back stack, and the container is hidden
     * unless an install overlay sits underneath. While an install or update overlay is shown and
     * help is not, back is swallowed.
     */
    override fun onBackPressed() {
        Log.i(
            "mainLogs",
            "HA: onBackPressed, showHelpFragment=$showHelpFragment, showInstallFragment=$showInstallFragment"
        )
        if (showHelpFragment) {
            showHelpFragment = false
            if (!showInstallFragment) helpFragmentContainer.visibility = View.GONE
            super.onBackPressed()
        } else if (!showInstallFragment && !showUpdateFragment) super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun installApk(directory: String, fileName: String) {
        val toInstall = File(directory, fileName)
        Log.d(
            "mainLogs",
            "HA: installApk: toInstall=${toInstall.exists()}, directory=$directory, fileName=$fileName"
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!packageManager.canRequestPackageInstalls()) {
                    startActivityForResult(
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(
                            Uri.parse(
                                String.format(
                                    "package:%s",
                                    packageName
                                )
                            )
                        ),
                        REQUEST_INSTALL_PACKAGES
                    )
                } else {
                    val apkUri: Uri = FileProvider.getUriForFile(
                        this,
                        "ru.eldario.onlinerussia.fileprovider",
                        toInstall
                    )
                    val install = Intent(Intent.ACTION_VIEW)
                    install.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                    install.data = apkUri

                    startActivity(install)
                }
            } else {
                val apkUri: Uri = FileProvider.getUriForFile(
                    this,
                    "ru.eldario.onlinerussia.fileprovider",
                    toInstall
                )
                val install = Intent(Intent.ACTION_VIEW)
                install.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                install.data = apkUri

                startActivity(install)
            }
        } else {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                val apkUri: Uri = Uri.fromFile(toInstall)
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
        }
    }

    /**
     * Coming back from the unknown-sources screen with RESULT_OK retries the install using this
     * activity's "filename" extra. RESULT_OK from the storage request code re-runs the update
     * check. The result is then passed on to every attached fragment, so requests that fragments
     * started still reach them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (REQUEST_INSTALL_PACKAGES == requestCode && resultCode == Activity.RESULT_OK) installFullApk(
            intent.getStringExtra("filename"),
            false
        ) else if (requestCode == InstallFragment.WRITE_REQUEST_CODE && resultCode == Activity.RESULT_OK) checkForUpdates()
        val fragments: List<Fragment> = supportFragmentManager.fragments
        for (fragment in fragments) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Launch chain: update check, then file check, then start the game. A needUpdate at either
     * stage only refreshes the server list, since the overlay that the check opened takes over.
     */
    override fun onServerClick(data: Server) {
        checkForUpdates(object : ICheckForUpdates {
            override fun noUpdates() {
                checkFiles(object : ICheckForUpdates {
                    override fun noUpdates() {
                        try {
                            if (!appInstalledOrNot(this@HomeActivity)) {
                                // The game vanished between the checks, so the cached client APK
                                // is installed instead of launching.
                                installFullApk()
                            } else {
                                // ini stays null if initIniFile could not load the file (no
                                // permission or no file). In that case nothing is written and the
                                // game still launches.
                                ini?.put("samp", "serverid", data.serverid)
                                ini?.store()
                                val intent = Intent("com.rockstargames.crmp")
                                // Explicit component, so only that activity of the game package is
                                // started. A failure to start is only printed and does not reach
                                // the outer toast.
                                intent.setComponent(ComponentName.unflattenFromString("com.rockstargames.crmp/.CRMP"))
                                intent.addCategory("android.intent.category.LAUNCHER")
                                try {
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intent)
                                } catch (e: RuntimeException) {
                                    e.printStackTrace()
                                }
                            }
                            mOurServersFragment?.changeData()
                        } catch (ex: Exception) {
                            Toast.makeText(this@HomeActivity, "ERROR - $ex", Toast.LENGTH_LONG).show()
                            mOurServersFragment?.changeData()
                        }
                    }

                    override fun needUpdate() {
                        mOurServersFragment?.changeData()
                    }
                })
            }

            override fun needUpdate() {
                mOurServersFragment?.changeData()
            }
        })
    }

    /**
     * Outcome of a check. Each listener-driven call of checkFiles, and each call of
     * checkForUpdates that shows the update screen, calls exactly one of the two methods.
     */
    interface ICheckForUpdates {
        fun noUpdates()

        fun needUpdate()
    }

    /**
     * Loads the game's ini into the shared ini, but only with storage permission, with the game
     * installed and with the file present. Otherwise, or on an IOException, the previous instance,
     * possibly null, is kept.
     */
    fun initIniFile() {
        val hasPermissions = EasyPermissions.hasPermissions(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (hasPermissions && appInstalledOrNot(this)) {
            val file = File(fileName)
            if (file.exists()) {
                try {
                    ini = Ini(file)
                } catch (e: IOException) {
                    Log.i("mainLogs", "HA: initIniFile: ERROR - $e")
                }
            }
        }
    }

    /**
     * Writes only when the file exists and ini has been loaded. store() writes back to the file
     * the Ini was created from.
     */
    fun putIni(sectionName: String, optionName: String, value: String) {
        val file = File(fileName)
        if (file.exists()) {
            ini?.put(sectionName, optionName, value)
            ini?.store()
        }
    }

    /**
     * Same rule as the String overload, for an Int value.
     */
    @Throws(IOException::class)
    fun putIni(sectionName: String, optionName: String, value: Int) {
        val file = File(fileName)
        if (file.exists()) {
            ini?.put(sectionName, optionName, value)
            ini?.store()
        }
    }

    /**
     * Same rule as the String overload, for a Boolean value.
     */
    @Throws(IOException::class)
    fun putIni(sectionName: String, optionName: String, value: Boolean) {
        val file = File(fileName)
        if (file.exists()) {
            ini?.put(sectionName, optionName, value)
            ini?.store()
        }
    }

    /**
     * Returns "" when the file is missing, and null when ini is not loaded or the option is
     * absent.
     */
    fun getIni(sectionName: String, optionName: String): String? {
        val file = File(fileName)
        return if (file.exists()) {
            ini?.get(sectionName, optionName)
        } else ""
    }

    /**
     * Progress receiver for downloads. It opens InstallFragment, with this broadcast as its
     * argument, when a download of one of the four kinds is in progress and not yet successful.
     * For example, inProgress true with download_configs and status STATUS_RUNNING opens it. A
     * missing status reads as 0, which is not STATUS_SUCCESSFUL, so it opens too.
     */
    val mainBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null || intent == null) return
            val is_update_launcher = intent.getBooleanExtra("is_update_launcher", false)
            val is_update_game = intent.getBooleanExtra("is_update_game", false)
            val download_samp_files = intent.getBooleanExtra("download_samp_files", false)
            val download_configs = intent.getBooleanExtra("download_configs", false)

            val inProgress = intent.getBooleanExtra("inProgress", false)
            val status = intent.getIntExtra("status", 0)
            if (inProgress
                && status != DownloadManager.STATUS_SUCCESSFUL
                && (is_update_launcher || is_update_game || download_samp_files || download_configs)
            ) {
                if (!showInstallFragment)
                    showInstallFragment(InstallFragment.newInstance(intent), "InstallFragment")
            }
        }
    }

    /**
     * Disposes the CompositeDisposable shared through the companion, and unregisters the receiver,
     * so progress broadcasts sent while stopped are not received.
     */
    override fun onStop() {
        super.onStop()
        disposable.dispose()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainBroadcastReceiver)
    }

    /**
     * Shared by every instance of this activity and readable by the fragments without an instance.
     */
    companion object {
        const val GTASA_PACKAGE_NAME = "com.rockstargames.crmp"
        const val REQUEST_INSTALL_PACKAGES = 20001
        /**
         * Location of the game's own ini settings file on external storage, fixed when the class
         * is first loaded.
         */
        val fileName =
            Environment.getExternalStorageDirectory().toString() + "/Android/data/$GTASA_PACKAGE_NAME/files/SAMP/samp_settings.ini"

        @SuppressLint("StaticFieldLeak")
        var mOurServersFragment: OurServersFragment? = null

        val disposable = CompositeDisposable()

        /**
         * Detects the game package by scanning the installed applications list for
         * GTASA_PACKAGE_NAME.
         */
        fun appInstalledOrNot(context: Context): Boolean {
            val pm: PackageManager = context.packageManager
            try {
                val packages: MutableList<ApplicationInfo> =
                    pm.getInstalledApplications(PackageManager.GET_META_DATA)
                for (packageInfo in packages) {
                    if (packageInfo.packageName == GTASA_PACKAGE_NAME) {
                        return true
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                return false
            }
            return false
        }

        /**
         * Ini instance shared by every instance of this activity. It stays null until initIniFile
         * loads the file.
         */
        var ini: Ini? = null
    }

    /**
     * The help screen is added on top of the overlay container rather than replacing its content,
     * with slide animations and its own back stack entry, so system back pops it.
     */
    fun showHelpFragment() {
        helpFragmentContainer.visibility = View.VISIBLE
        val fragmentManager: FragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction
            .setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right
            )
            .add(R.id.helpFragmentContainer, HelpFragment())
            .addToBackStack("HelpFragment")
            .commitAllowingStateLoss()

        showHelpFragment = true
    }

    /**
     * Replaces the overlay container's content and tags the fragment with its class name. It also
     * clears the update flag, because the install screen takes the place of an update screen. For
     * example, with an update overlay showing, a download broadcast swaps in the install screen
     * and a later showUpdateFragment can open again.
     */
    fun showInstallFragment(fragment: Fragment, tag: String) {
        if (!showInstallFragment) {
            helpFragmentContainer.visibility = View.VISIBLE
            val fragmentManager: FragmentManager = supportFragmentManager

            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction
                .replace(R.id.helpFragmentContainer, fragment, fragment::class.java.simpleName)
                .addToBackStack(null)
                .commitAllowingStateLoss()
            showInstallFragment = true
            if (showUpdateFragment) showUpdateFragment = false
        }
    }

    /**
     * Replaces the overlay container's content with the update screen and records the flag. A
     * second call while the flag is set does nothing.
     */
    fun showUpdateFragment(fragment: Fragment, tag: String) {
        if (!showUpdateFragment) {
            helpFragmentContainer.visibility = View.VISIBLE
            val fragmentManager: FragmentManager = supportFragmentManager

            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction
                .replace(R.id.helpFragmentContainer, fragment, fragment::class.java.simpleName)
                .addToBackStack(null)
                .commitAllowingStateLoss()
            showUpdateFragment = true
        }
    }

    /**
     * Denial is only logged. No update check runs until the permission is requested again.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        Log.i(
            "mainLogs",
            "HA: onPermissionsDenied requestCode=$requestCode, perms=$perms"
        )
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Log.i(
            "mainLogs",
            "HA: onPermissionsGranted requestCode=$requestCode, perms=$perms"
        )
        // Runs the update check that onStart deferred while waiting for the storage permission.
        if (requestCode == InstallFragment.WRITE_REQUEST_CODE) checkForUpdates()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the results to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * The flag is cleared first so that the system onBackPressed does not swallow the press and
     * pops the update fragment's back stack entry.
     */
    fun removeUpdateFragment() {
        showUpdateFragment = false
        onBackPressed()
    }

}
