/*
 * Decides what the first-run screen shows from saved flags, whether UpdateFilesService is running,
 * whether HomeActivity.appInstalledOrNot reports the app as installed, and whether the data
 * directory exists. It then goes to HomeActivity, shows the cache-clearing or install panels, or
 * opens InstallFragment. initUI, run from onStart while no install fragment is shown, also starts
 * a chain of three network requests that save URLs and update info in SharedPref; the last request
 * can show UpdateFragment through checkForUpdates. installFull reads that saved update JSON back,
 * so the chain must have succeeded at least once before it runs. The flags isShowInstallFragment,
 * showUpdateFragment and showHelpFragment are shared by the fragment methods, the back handlers
 * and the broadcast receiver, which hears service progress only between onStart and onStop.
 */
package ru.eldario.onlinerussia.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_main.*

import pub.devrel.easypermissions.EasyPermissions

import ru.eldario.onlinerussia.Api
import ru.eldario.onlinerussia.BuildConfig
import ru.eldario.onlinerussia.MAIN_RECEIVER
import ru.eldario.onlinerussia.R
import ru.eldario.onlinerussia.SharedPref
import ru.eldario.onlinerussia.isMyServiceRunning
import ru.eldario.onlinerussia.models.GetUpdate
import ru.eldario.onlinerussia.ui.fragments.HelpFragment
import ru.eldario.onlinerussia.ui.fragments.UpdateFragment
import ru.eldario.onlinerussia.ui.service.UpdateFilesService

/**
 * Implements the EasyPermissions callbacks so that the storage permission requested from the
 * install button comes back to onPermissionsGranted or onPermissionsDenied.
 */
class MainActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {
    /**
     * Set only by replaceFragmentWithBackStack. It is cleared by the back handling,
     * updateGameOrLauncher and onActivityResult. While it is true, onStart skips initUI,
     * checkForUpdates returns early and the receiver does not open another install fragment.
     */
    private var isShowInstallFragment: Boolean = false
    /**
     * Set by showHelpFragment and never cleared in this class. While it is true, onBackPressed
     * acts even when the install fragment is shown.
     */
    var showHelpFragment: Boolean = false
    /**
     * Stops showUpdateFragment from stacking a second UpdateFragment. It is cleared by
     * removeUpdateFragment and by onBackPressed(remove).
     */
    var showUpdateFragment: Boolean = false
    /**
     * Becomes true once the receiver has launched HomeActivity, so a burst of progress broadcasts
     * starts HomeActivity only once before finish takes effect.
     */
    private var startHomeActivity: Boolean = false
    /**
     * Holds the nested subscriptions of initUI. Disposing it in onDestroy stops their callbacks
     * from touching the views of a destroyed activity.
     */
    internal val disposable = CompositeDisposable()

    /**
     * Only the layout is set here. The screen decision is made in initUI, which onStart calls, so
     * it runs again each time the activity becomes visible.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        Log.i("mainLogs", "MainActivity: onCreate")
    }

    /**
     * The method initializes the UI-actions
     */
    fun initUI() {
        // Combined below with the data-directory check to pick which screen or panel to show.
        val apk = HomeActivity.appInstalledOrNot(this)
        val sharedPref = SharedPref.getInstance(this)
        // Points to the public Downloads folder, with a trailing separator. installFull measures
        // free space here and looks for an already downloaded client file in it.
        val path =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator

        // Clears the data directory and asks for write-storage permission first if needed. When
        // permission is granted later, onPermissionsGranted completes the deletion using the same
        // request code.
        buttonInstall
            .setOnClickListener {
                // Every button sets FIRST_RUN, so later calls to initUI no longer take the first
                // branch, which offers to clear old files.
                sharedPref.saveBoolean(SharedPref.FIRST_RUN, true)
                if (!EasyPermissions.hasPermissions(
                        this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    EasyPermissions.requestPermissions(
                            this, getString(R.string.error_rg),
                            WRITE_REQUEST_CODE_REMOVE_CACHE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                }else{
                    deleteCacheFiles()
                }
            }
        buttonContinue
            .setOnClickListener {
                sharedPref.saveBoolean(SharedPref.FIRST_RUN, true)
                // Resumes an interrupted download. loaded=true lowers the required space to 60,
                // and continueDownload=true is passed on to InstallFragment.
                installFull(sharedPref, path,true, true)
            }

        // Taken once per initUI call; the branches below compare this snapshot with the saved
        // flags.
        val serviceIsRunning = isMyServiceRunning(UpdateFilesService::class.java)
        val serviceInProgress = sharedPref.loadBoolean(SharedPref.SERVICE_IN_PROGRESS)
        val firstRun = sharedPref.loadBoolean(SharedPref.FIRST_RUN)

        Log.i("mainLogs", "MA: serviceInProgress=$serviceInProgress, isUpdateFilesServiceRunning=$serviceIsRunning, firstRun=$firstRun, apk=$apk, rockStarDirData=${isDirectoryExist(UpdateFilesService.rockStarDirData)}")

        // Check if first run and RockStar folder are exist
        if (!sharedPref.loadBoolean(SharedPref.FIRST_RUN) &&
            isDirectoryExist(UpdateFilesService.rockStarDirData)
        ) {
            // Reached before any button press when the data directory already exists. It offers to
            // clear the old files (ccHasCacheFiles) instead of starting a fresh install.
            buttonInstall.text = "Загрузить"
            pbInstall.visibility = View.GONE

            if (isDirectoryExist(UpdateFilesService.rockStarDirData)) {
                ccStartInstall.visibility = View.INVISIBLE
                ccHasCacheFiles.visibility = View.VISIBLE
            } else {
                ccStartInstall.visibility = View.VISIBLE
                ccHasCacheFiles.visibility = View.GONE
            }
        }
        else if (!sharedPref.loadBoolean(SharedPref.SERVICE_IN_PROGRESS) &&
            sharedPref.loadBoolean(SharedPref.FIRST_RUN)
        ) {
            // The application is installed and all files are downloaded and unpacked
            if (apk && isDirectoryExist(UpdateFilesService.rockStarDirData)) {
                // Both the installed app and the data are present, so there is nothing to install:
                // go straight to HomeActivity and close this screen.
                startActivity(Intent(this, HomeActivity::class.java))
                finish()
            } else if (!apk && isDirectoryExist(UpdateFilesService.rockStarDirData)) {
                // The data is present but the app is missing, so the install screen opens with the
                // reduced space requirement (loaded=true).
                installFull(sharedPref, path,true)
            } else if (sharedPref.loadBoolean(SharedPref.UPDATE_IN_PROGRESS)) {
                // An update is in progress, so HomeActivity takes over.
                startActivity(Intent(this, HomeActivity::class.java))
                finish()
            }
        } else if (!serviceIsRunning && sharedPref.loadBoolean(SharedPref.FIRST_RUN)) {
            // Service is not running
            if (apk && isDirectoryExist(UpdateFilesService.rockStarDirData)) {
                // The application is installed and all files are downloaded and unpacked
                sharedPref.saveBoolean(SharedPref.SERVICE_IN_PROGRESS, false)
                // The service has stopped and both parts are present. SERVICE_IN_PROGRESS was
                // cleared on the line above, so later calls take the earlier branch that checks
                // this flag.
                startActivity(Intent(this, HomeActivity::class.java))
                finish()
            } else if (!apk && isDirectoryExist(UpdateFilesService.rockStarDirData)) {
                // Shows the same cache-clearing layout as the first branch, here for a run where
                // the app is missing but the data remains.
                buttonInstall.text = "Загрузить"
                pbInstall.visibility = View.GONE

                if (isDirectoryExist(UpdateFilesService.rockStarDirData)) {
                    ccStartInstall.visibility = View.INVISIBLE
                    ccHasCacheFiles.visibility = View.VISIBLE
                } else {
                    ccStartInstall.visibility = View.VISIBLE
                    ccHasCacheFiles.visibility = View.GONE
                }
            }
        } else if (serviceIsRunning &&
            sharedPref.loadBoolean(SharedPref.SERVICE_IN_PROGRESS) &&
            sharedPref.loadBoolean(SharedPref.FIRST_RUN) && !isShowInstallFragment
        ) {
            // The service is still working when this screen starts again. The install fragment is
            // reopened to show its progress, unless one is already shown.
            installFull(sharedPref, path, true)
        }

        buttonStartInstall
            .setOnClickListener {
                sharedPref.saveBoolean(SharedPref.FIRST_RUN, true)
                // Fresh install: loaded and continueDownload stay false, so the full size estimate
                // in installFull applies.
                installFull(sharedPref, path)
            }

        // The three requests run one after another, each started on the main thread from the
        // previous one's success. The second and third read URLs from SharedPref that the first
        // has just saved. Any error hides the rlUrls panel and stops the chain.
        disposable.add(Api.instance
            .getUrls()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ urlsData ->
                Log.i("mainLogs", "SF: getUrls(): SUCCESS - $urlsData, activity=${this}")
                // Only non-null URLs overwrite the stored ones, so a partial response keeps the
                // values saved earlier.
                urlsData.urlDonate?.let {
                    sharedPref.saveString(
                        SharedPref.URL_DONATE_API,
                        it
                    )
                }
                urlsData.urlUpdate?.let { sharedPref.saveString(SharedPref.URL_UPDATE, it) }
                urlsData.urlDefaultCfgs?.let { sharedPref.saveString(SharedPref.URL_DEFAULT_CFGS, it) }
                urlsData.urlHelpJson?.let { sharedPref.saveString(SharedPref.URL_HELP_JSON, it) }
                urlsData.urlOnlineApi?.let { sharedPref.saveString(SharedPref.URL_ONLINE_API,
                    it
                ) }
                urlsData.urlSite?.let { sharedPref.saveString(SharedPref.URL_SITE,
                    it
                ) }
                urlsData.urlVkGroup?.let { sharedPref.saveString(SharedPref.URL_VK_GROUP,
                    it
                ) }
                urlsData.urlYoutube?.let { sharedPref.saveString(SharedPref.URL_YOUTUBE,
                    it
                ) }
                urlsData.urlInstagram?.let { sharedPref.saveString(SharedPref.URL_INSTAGRAM,
                    it
                ) }
                urlsData.urlSupport?.let { sharedPref.saveString(SharedPref.URL_SUPPORT, it) }

                // URL_DEFAULT_CFGS is read back from SharedPref rather than from urlsData, so a
                // response without it falls back to the previously stored value.
                disposable.add(
                    Api.instance
                        .getDefaultCfgs(sharedPref.loadString(SharedPref.URL_DEFAULT_CFGS))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ configs ->

                            Log.i("mainLogs", "MA: getDefaultCfgs(): SUCCESS - $configs, activity=${this}")
                            // The configs are cached as JSON text; nothing else in this class
                            // reads them.
                            if (configs != null)
                                sharedPref.saveString(
                                    SharedPref.CACHE_DEFAULT_CFGS,
                                    Gson().toJson(configs)
                                )

                            // Uses URL_UPDATE from SharedPref in the same way, so a stored value
                            // from an earlier run also serves here.
                            disposable.add(
                                Api.instance
                                .getUpdates(sharedPref.loadString(SharedPref.URL_UPDATE))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ sampFilesData ->
                                    Log.i("mainLogs", "MA: getUpdates(): SUCCESS, FIRST_RUN=${sharedPref.loadBoolean(SharedPref.FIRST_RUN)}, - $sampFilesData, activity=${this}")

                                    if (sampFilesData != null) {

                                        // The file list and the archive URL are cached separately,
                                        // while installFull reads the archive name, size and URL
                                        // from the whole update object stored further down.
                                        if (sampFilesData.files != null) {
                                            sharedPref.saveString(
                                                SharedPref.CACHE_SAMP_FILES,
                                                Gson().toJson(sampFilesData.files)
                                            )
                                            sharedPref.saveString(
                                                SharedPref.CACHE_EXTRAS_URL,
                                                sampFilesData.files.archive.url
                                            )
                                        }

                                        // The launcher version is compared only before the first
                                        // button press; after that, the panel is just hidden.
                                        if (!sharedPref.loadBoolean(SharedPref.FIRST_RUN)) {
                                                Log.i("mainLogs", "MA: getUpdates(): checkForUpdates")
                                                checkForUpdates(sampFilesData)
                                        }else {
                                            Log.i("mainLogs", "MA: getUpdates(): rlUrls=GONE")
                                            rlUrls?.visibility = View.GONE
                                        }

                                        // Stored whole, after the checks. installFull,
                                        // updateGameOrLauncher and onActivityResult parse this
                                        // JSON back into GetUpdate.
                                        sharedPref.saveString(
                                            SharedPref.CACHE_CLIENT_UPDATE,
                                            Gson().toJson(sampFilesData)
                                        )
                                    }else rlUrls?.visibility = View.GONE
                                }, { throwable ->
                                    rlUrls?.visibility = View.GONE
                                    // Errors in any of the three requests are only logged; the
                                    // screen stays usable without the panel.
                                    Log.i("mainLogs", "MA: getSampFiles(): ERROR - $throwable")
                                })
                            )
                        }, { throwable ->
                            rlUrls?.visibility = View.GONE
                            Log.i("mainLogs", "MA: getDefaultCfgs(): ERROR - $throwable")
                        })
                )
            }, { throwable ->
                rlUrls?.visibility = View.GONE
                Log.i("mainLogs", "SF: getUrls(): ERROR - $throwable")
            }))
    }

    /**
     * Compares the available launcher version with the installed one and shows UpdateFragment if a newer one exists
     * @param updateLauncher is the cached update info
     */
    fun checkForUpdates(updateLauncher: GetUpdate?) {
        Log.i("mainLogs", "MA: checkForUpdates(): version=${BuildConfig.VERSION_NAME}, versionCode=${BuildConfig.VERSION_CODE}, isShowInstallFragment=$isShowInstallFragment, showUpdateFragment=$showUpdateFragment")

        // While the install fragment is shown, no UpdateFragment is placed over it; only the panel
        // is hidden.
        if (isShowInstallFragment) {
            // Every caller shown here is already on the main thread, where runOnUiThread runs the
            // block at once.
            runOnUiThread {
                rlUrls?.visibility = View.GONE
            }
            return
        }

        // Here true means no newer launcher is available. For example, a remote versionCode of 12
        // against BuildConfig.VERSION_CODE 10 gives false and opens UpdateFragment. A remote value
        // of 10 or lower, or no launcher entry at all, gives true.
        var launcher: Boolean
        if (updateLauncher?.launcher == null ||
            updateLauncher.launcher?.versionCode!! <= BuildConfig.VERSION_CODE
        ) {
            launcher = true
        } else if (updateLauncher.launcher?.versionCode!! > BuildConfig.VERSION_CODE) {
            launcher = false
        } else launcher = true

        Log.i("mainLogs", "MA: getGameUpdates(): launcher - $launcher")

        // Compare versions of the launcher application installed and available for download
        if (!launcher) {
            // showUpdateFragment ignores this call if an UpdateFragment is already shown.
            showUpdateFragment(
                UpdateFragment.newInstance(updateLauncher),
                UpdateFragment::class.java.simpleName
            )
            runOnUiThread {
                rlUrls?.visibility = View.GONE
            }
        } else runOnUiThread {
            rlUrls?.visibility = View.GONE
        }
    }

    /**
     * Delete cache files
     */
    private fun deleteCacheFiles() {
        // The progress bar replaces the button label while the deletion runs.
        pbInstall?.let {
            buttonInstall.text = ""
            pbInstall.visibility = View.VISIBLE
        }

        val file = File(UpdateFilesService.rockStarDirData)
        Log.i("mainLogs", "MA: has WRITE_EXTERNAL_STORAGE:${UpdateFilesService.rockStarDirData}" +
                ", check and delete unnecessary files: exists=${file.exists()}, isDirectory=${file.isDirectory}")
        // the folder can be large: it is deleted off the UI thread, with the progress bar showing
        AsyncTask.execute {
            // Only an existing directory is removed. deleteRecursively returns false if some
            // content could not be deleted, and that result is only logged.
            if (file.exists() && file.isDirectory) {
                val result = file.deleteRecursively()
                Log.i("mainLogs", "MA: has WRITE_EXTERNAL_STORAGE:${UpdateFilesService.rockStarDirData}" +
                        ", check and delete unnecessary files: deleted=${result}")
            }

            // Views may be changed only on the main thread. Whatever the deletion result, the
            // layout switches to the fresh-install panel.
            runOnUiThread {
                pbInstall?.let {
                    pbInstall.visibility = View.GONE
                    buttonInstall.text = "Загрузить"
                    ccHasCacheFiles.visibility = View.GONE
                    ccStartInstall.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * The method checks the FreeSpace and setups the fragment [InstallFragment]
     * @param sharedPref is the sharedPref library
     * @param path to the [Downloads] folder
     * @param loaded param to setup the size for not loaded files
     * @param continueDownload param to continue the load samp files
     */
    private fun installFull(
            sharedPref: SharedPref,
            path: String, loaded: Boolean = false,
            continueDownload: Boolean = false
    ) {
        // Get updatesModel and caclulate need size
        val updateLauncher = Gson().fromJson(sharedPref.loadString(SharedPref.CACHE_CLIENT_UPDATE), GetUpdate::class.java)
        Log.i("mainLogs", "MA: installLite - clientUpdate=${updateLauncher}, clientUpdate=${updateLauncher}")
        // The required space is the archive size / 1000 + 100; for example, 2,000,000 gives 2100.
        // The checks below replace it with fixed values, and the last one that matches wins: 500
        // if the client file is already in Downloads, 300 if the app is missing but the data
        // directory exists, and 60 when loaded is true. The !! calls require the cached update
        // JSON to contain files and client.
        var clientFilesSize: Float = updateLauncher.files!!.archive.size.toFloat() / 1000 + 100f
        if (InstallFragment.isFileExist(path, updateLauncher.client!!.name))
            clientFilesSize = 500f
        if (!HomeActivity.appInstalledOrNot(this) &&
                isDirectoryExist(UpdateFilesService.rockStarDirData)) {
            clientFilesSize = 300f
        }

        if (loaded) {
            clientFilesSize = 60f
        }

        // Get available free space
        val megaBytes = megabytesAvailable(path)

        // Compare available free and need free sizes
        if (megabytesAvailable(path) >= clientFilesSize) {
            // There is enough space, for example 1024 available against 500 needed. The intent is
            // never started as an activity; it only carries the client and archive URLs and file
            // names, plus the mode extras, into InstallFragment.newInstance.
            sharedPref.saveBoolean("is_full", true)
            val chooseInstallInfoIntent = Intent()
            chooseInstallInfoIntent.putExtra("url", updateLauncher.client!!.url!!)
            chooseInstallInfoIntent.putExtra("filename", updateLauncher.client!!.name)
            chooseInstallInfoIntent.putExtra(
                "cache_url",
                updateLauncher.files.archive.url
            )
            chooseInstallInfoIntent.putExtra(
                "cache_filename",
                updateLauncher.files.archive.name
            )
            chooseInstallInfoIntent.putExtra("is_full", true)
            chooseInstallInfoIntent.putExtra("is_update", false)
            chooseInstallInfoIntent.putExtra("continueDownload", continueDownload)
            chooseInstallInfoIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            // This also sets isShowInstallFragment, which stops initUI, checkForUpdates and the
            // receiver from opening another install fragment.
            replaceFragmentWithBackStack(
                InstallFragment.newInstance(chooseInstallInfoIntent),
                InstallFragment::class.java.simpleName
            )
        } else {
            // There is not enough space. A dialog that cannot be cancelled fills %n% with the
            // needed amount and %a% with the available amount, both as Float text such as 2100.0
            // and 1024.0.
            MaterialDialog.Builder(this)
                .title(R.string.space_title)
                .content(
                    getString(R.string.space_body)
                        .replace("%n%", clientFilesSize.toString())
                        .replace("%a%", megaBytes.toString())
                )
                .cancelable(false)
                .positiveText(R.string.ok)
                .onPositive { materialDialog, _ ->
                    materialDialog.dismiss()
                }
                .show()
        }
    }

    /**
     * Replace fragment from activity with backstack
     */
    fun replaceFragmentWithBackStack(fragment: Fragment, tag: String) {
        // Set before the commit, so callers that check the flag straight after this call already
        // see true.
        isShowInstallFragment = true

        // commitAllowingStateLoss lets this run from network or broadcast callbacks even after the
        // state has been saved; in that case the transaction may be lost when the state is
        // restored.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, fragment.javaClass.simpleName)
            .addToBackStack(tag)
            .commitAllowingStateLoss()
    }

    /**
     * Show HelpFragment
     */
    fun showHelpFragment() {
        // The help screen is added on top rather than replacing anything, so the fragment beneath
        // it stays, and back pops only the help screen.
        val ft = supportFragmentManager.beginTransaction()
        ft.setCustomAnimations(
            R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right
        )
        ft.add(R.id.fragment_container, HelpFragment())
        ft.addToBackStack(HelpFragment::class.java.simpleName)
        ft.commitAllowingStateLoss()
        showHelpFragment = true
    }

    /**
     * Show UpdateFragment
     */
    fun showUpdateFragment(fragment: Fragment, tag: String) {
        if (!showUpdateFragment) {
            // Makes the container visible before an UpdateFragment replaces its contents.
            fragment_container.visibility = View.VISIBLE
            // Replaces whatever is in the container and adds an unnamed back-stack entry.
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, fragment.javaClass.simpleName)
                .addToBackStack(null)
                .commitAllowingStateLoss()
            showUpdateFragment = true
        }
    }

    /**
     * Remove UpdateFragment
     */
    fun removeUpdateFragment() {
        // This calls the parameterless override. With the flag cleared, it calls
        // super.onBackPressed to pop the fragment, unless the install fragment is shown without
        // help, in which case nothing happens.
        showUpdateFragment = false
        onBackPressed()
    }

    /**
     * Receives the update service broadcasts while the activity is started
     */
    val mainBroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null || intent == null) return

            // Each missing extra counts as false, so a broadcast carrying only inProgress is
            // treated as plain install progress.
            val isUpdateLauncher = intent.getBooleanExtra("is_update_launcher", false)
            val isMainUpdateLauncher = intent.getBooleanExtra("is_main_update_launcher", false)
            val isUpdateGame = intent.getBooleanExtra("is_update_game", false)
            val downloadSampFiles = intent.getBooleanExtra("download_samp_files", false)
            val downloadConfigs = intent.getBooleanExtra("download_configs", false)
            val ip = intent.getBooleanExtra("inProgress", false)
            val unpackStarted = intent.getBooleanExtra("P7ZipCommandonPreExecute", false)

            // Plain install progress (inProgress with none of the update or download flags) or the
            // start of unpacking opens the install fragment. For example, inProgress=true alone
            // qualifies, while inProgress together with is_update_game=true goes to the next
            // branch.
            if ((ip &&
                        !isUpdateLauncher &&
                        !isUpdateGame &&
                        !downloadSampFiles &&
                        !downloadConfigs)
                || unpackStarted) {
                if (!isShowInstallFragment) {
                    Log.i("mainLogs2", "mainBroadcastReceiver:onReceive - isShowInstallFragment=$isShowInstallFragment, inProgress, P7ZipCommandonPreExecute=$unpackStarted")
                    // Show installing fragment
                    val sharedPref = SharedPref.getInstance(this@MainActivity)
                    val path =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator

                    // Uses loaded=true, so only 60 is required while the service is already
                    // downloading.
                    installFull(sharedPref, path, true)
                }
            } else if (!startHomeActivity && !isMainUpdateLauncher && ip && (isUpdateLauncher || isUpdateGame || downloadSampFiles || downloadConfigs)) {
                // Update or download work that is not a main launcher update hands over to
                // HomeActivity. This happens at most once, guarded by startHomeActivity.
                Log.i("mainLogs2", "UPDATE: mainBroadcastReceiver:onReceive - startHomeActivity=$startHomeActivity, isShowInstallFragment=$isShowInstallFragment, inProgress, P7ZipCommandonPreExecute=$unpackStarted")
                // Start home activity
                startHomeActivity = true
                startActivity(Intent(this@MainActivity, HomeActivity::class.java))
                finish()
            }
        }
    }

    /**
     * Register broadcast receiver and init UI on start
     */
    override fun onStart() {
        super.onStart()
        Log.i("mainLogs", "MainActivity: onStart, isShowInstallFragment=$isShowInstallFragment")
        // Registered here and unregistered in onStop, so the receiver gets broadcasts only while
        // the activity is started.
        LocalBroadcastManager.getInstance(this@MainActivity).registerReceiver(
            mainBroadcastReceiver, IntentFilter(MAIN_RECEIVER)
        )

        // Skipped while the install fragment is shown, so returning to the screen neither resets
        // the panels nor starts the network chain again.
        if (!isShowInstallFragment)
            initUI()
    }

    /**
     * If the launcher is installed, check for updates
     */
    fun updateGameOrLauncher(intent2: Intent) {
        // When update info is cached, the install flag is cleared so that checkForUpdates can show
        // UpdateFragment.
        val updateLauncher: GetUpdate? = Gson().fromJson(SharedPref.getInstance(this).loadString(SharedPref.CACHE_CLIENT_UPDATE), GetUpdate::class.java)
        updateLauncher?.let {
            isShowInstallFragment = false

            checkForUpdates(updateLauncher)
        }

        // The service is treated as finished from here on, so the next initUI run no longer takes
        // the branches that need SERVICE_IN_PROGRESS to be true.
        SharedPref.getInstance(this).saveBoolean(SharedPref.SERVICE_IN_PROGRESS, false)

        // updates of launcher or game
        intent.putExtra("is_update_launcher", intent2.getBooleanExtra("is_update_launcher", false))
        // The extras are copied onto the activity's own intent. If installApk has to open the
        // install-permission screen, onActivityResult passes this same intent back here.
        intent.putExtra("filename", intent2.getStringExtra("filename"))

        Log.i("mainLogs", "MA: updateGameOrLauncher, is_update_launcher=${intent2.getBooleanExtra("is_update_launcher", false)}, filename=${intent2.getStringExtra("filename")}")
        if (intent2.getBooleanExtra("is_update_launcher", false)) {
            // A missing file name becomes empty text, so the path passed on is just the directory.
            installApk(UpdateFilesService.directory, intent2.getStringExtra("filename") ?: "")
        }
    }

    /**
     * Install downloaded apk
     * @param directory is the directory where the file was downloaded
     * @param fileName is the file name
     */
    private fun installApk(directory: String, fileName: String) {
        val toInstall = File(directory, fileName)
        Log.d("mainLogs", "HA: installApk: toInstall=${toInstall.exists()}, directory=$directory, fileName=$fileName")

        // There are three paths. From Android 7 (N), a content URI from FileProvider is needed
        // because file URIs cannot be shared with other apps. From Android 8 (O), this app must
        // also be allowed to install packages; otherwise the settings screen is opened for a
        // result, and onActivityResult retries through updateGameOrLauncher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                if (!packageManager.canRequestPackageInstalls()) {
                    startActivityForResult(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${this.packageName}")
                        ), HomeActivity.REQUEST_INSTALL_PACKAGES
                    )
                }else {
                    // The authority must match the FileProvider declared in the manifest, or
                    // getUriForFile throws.
                    val apkUri = FileProvider.getUriForFile(
                        this@MainActivity,
                        "ru.eldario.onlinerussia.fileprovider",
                        toInstall
                    )

                    val install = Intent(Intent.ACTION_VIEW)
                    // Grants the installer read access to the content URI for this one intent.
                    install.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                    install.data = apkUri
                    startActivity(install)
                }
            } else {
                val apkUri = FileProvider.getUriForFile(
                    this@MainActivity,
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
            // Below Android 7, a plain file URI with the package MIME type is enough.
            val apkUri = Uri.fromFile(toInstall)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    /**
     * Unregister broadcast receiver on stop
     */
    override fun onStop() {
        super.onStop()
        Log.i("mainLogs", "MainActivity: onStop")
        // Matches the registration in onStart, so the receiver is never left registered while the
        // activity is stopped.
        LocalBroadcastManager.getInstance(this@MainActivity).unregisterReceiver(mainBroadcastReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any unfinished request in the initUI chain.
        disposable.dispose()
    }

    /**
     * Call super with "Remove" actions
     */
    fun onBackPressed(remove: Boolean = false) {
        // Removes an UpdateFragment by emptying the container's views rather than popping the back
        // stack.
        if (showUpdateFragment && !isShowInstallFragment) {
            showUpdateFragment = false
            findViewById<FrameLayout>(R.id.fragment_container).removeAllViewsInLayout()
        }

        // Only the install fragment is popped through super. Clearing the flag lets initUI run
        // again at the next onStart.
        if (isShowInstallFragment) {
            isShowInstallFragment = false
            super.onBackPressed()
        }
    }

    /**
     * Finishes the activity while UpdateFragment is shown; ignored while InstallFragment is shown unless HelpFragment is open
     */
    override fun onBackPressed() {
        // Back is ignored while the install fragment is shown, unless help has been opened. While
        // UpdateFragment is shown, back closes the activity instead of popping the fragment.
        if (!isShowInstallFragment || showHelpFragment) {

            if (showUpdateFragment) {
                finish();
            }
            else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Needed PERMISSION's handlers
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        Log.i("mainLogs", "CF: onPermissionsDenied: requestCode=$requestCode, perms=$perms")
        // Any denial only shows a message; the cache folder is left untouched.
        Toast.makeText(this, getString(R.string.error_permission_title), Toast.LENGTH_SHORT).show()
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Log.i("mainLogs", "CF: onPermissionsGranted: requestCode=$requestCode, perms=$perms")

        // Only the cache-removal request leads to deletion. EasyPermissions calls this method once
        // onRequestPermissionsResult forwards the result.
        if (requestCode == WRITE_REQUEST_CODE_REMOVE_CACHE) {
            deleteCacheFiles()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result is what makes EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("mainLogs", "MA: onActivityResult: requestCode=$requestCode, resultCode=$resultCode")

        // Returning from the install-permission screen with RESULT_OK retries the install using
        // the extras that updateGameOrLauncher saved on the activity's intent.
        if (HomeActivity.REQUEST_INSTALL_PACKAGES == requestCode && resultCode == Activity.RESULT_OK) {
            updateGameOrLauncher(intent)
        } else if (HomeActivity.REQUEST_INSTALL_PACKAGES == requestCode && resultCode != Activity.RESULT_OK) {
            // Any other result skips installing and only repeats the launcher version check, if
            // update info is cached.
            val clientUpdate: GetUpdate? = Gson().fromJson(
                SharedPref.getInstance(this).loadString(SharedPref.CACHE_CLIENT_UPDATE),
                GetUpdate::class.java
            )
            clientUpdate?.let {
                isShowInstallFragment = false

                checkForUpdates(clientUpdate)
            }
        }
    }

    companion object {
        /**
         * Shared by the permission request in initUI and the check in onPermissionsGranted.
         */
        const val WRITE_REQUEST_CODE_REMOVE_CACHE: Int = 2222

        /**
         * Get available megabytes of space
         * @param fileName is the path of the avaible megabytes of space
         */
        fun megabytesAvailable(fileName: String): Float {
            val f = File(fileName)
            val stat = StatFs(f.path)
            // Both factors are widened to Long so the product cannot overflow Int on large
            // volumes.
            val bytesAvailable = stat.blockSize.toLong() * stat.availableBlocks.toLong()
            Log.i("mainLogs2", "megabytesAvailable: bytesAvailable=$bytesAvailable")
            // Worked example: 4096-byte blocks × 262,144 free blocks = 1,073,741,824 bytes, and
            // dividing by 1,048,576 gives 1024.0.
            return bytesAvailable / 1048576f
        }

        /**
         * Determine if the RockStar folder exists
         */
        fun isDirectoryExist(directory: String):Boolean {
            val file = File(directory)
            // Returns true for any existing path, a plain file as well as a directory.
            return file.exists()
        }
    }
}
