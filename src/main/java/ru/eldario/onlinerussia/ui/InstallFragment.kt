/*
 * Runs one download-and-install job through a bound UpdateFilesService, described by the Intent
 * handed to newInstance. The job can be a launcher APK, a game APK, a list of game files, a
 * settings reset or the full client install. On view creation the fragment copies flags out of
 * that Intent, then starts and binds the service. Once connected, it checks write-storage
 * permission and either asks the service for one typed download or falls into initUI, which
 * leaves, installs an APK already in Downloads, or runs processAll after a free-space check.
 * statusMessage turns DownloadManager status codes into UI text and, on success, starts the next
 * step. A system package receiver returns to HomeActivity once the package is installed.
 */
package ru.eldario.onlinerussia.ui

import android.Manifest
import android.app.Activity.RESULT_OK
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.StatFs
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson

import io.reactivex.disposables.CompositeDisposable

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL

import pub.devrel.easypermissions.EasyPermissions

import ru.eldario.onlinerussia.CheckForSDCard
import ru.eldario.onlinerussia.R
import ru.eldario.onlinerussia.SharedPref
import ru.eldario.onlinerussia.UPDATE_INSTALL_FRAGMENT_UI
import ru.eldario.onlinerussia.Utils
import ru.eldario.onlinerussia.models.GetUpdate
import ru.eldario.onlinerussia.models.SampFile
import ru.eldario.onlinerussia.models.SampFiles
import ru.eldario.onlinerussia.ui.fragments.BaseFragment
import ru.eldario.onlinerussia.ui.service.UpdateFilesService

/**
 * Implements PermissionCallbacks so that results forwarded through
 * EasyPermissions.onRequestPermissionsResult reach onPermissionsGranted or onPermissionsDenied.
 */
class InstallFragment : BaseFragment(), EasyPermissions.PermissionCallbacks {

    /**
     * The job description set by newInstance. onViewCreated, onResume and onServiceConnected each
     * re-read its extras into the fields below, and it is passed unchanged to the service via
     * setData. With the default empty Intent every flag reads false, and url and filename become
     * the four-character string "null", because toString on a null String? yields "null".
     */
    var intent = Intent()

    private var url = ""
    private var filename = ""
    /**
     * Set from the Intent only in the fallback branch of onServiceConnected and
     * onPermissionsGranted; it chooses the "files" title over the "cache" title in onViewCreated
     * and for STATUS_RUNNING.
     */
    internal var is_update = false
    private var is_update_launcher = false
    private var is_main_update_launcher = false
    private var is_update_game = false
    private var download_samp_files = false
    /**
     * Set true in onServiceConnected and false in onServiceDisconnected. The platform calls
     * onServiceDisconnected only when the connection is lost, not after unbindService, so
     * unbindService leaves this flag unchanged.
     */
    var isBound = false

    /**
     * Selects the settings-reset job; bindService also stores it in SharedPref and uses it to
     * choose between a foreground and a plain service start.
     */
    private var download_configs = false
    /**
     * When true, initUI skips both the "already installed" exit and the "APK already downloaded"
     * shortcut, and the free-space dialog is not shown.
     */
    private var continueDownload = false

    private var timer: CountDownTimer? = null
    private var is_full = false

    /**
     * Set true only after the user returns with RESULT_OK from the unknown-sources settings screen
     * opened by installApkAfterDownload.
     */
    var installApkAnyWay = false
    /**
     * Set true as soon as installApkAfterDownload starts, whether it opens the installer or the
     * settings screen; onResume logs it.
     */
    var installApkAfterDownload = false
    /**
     * The last download type that statusMessage chained on success. A repeated STATUS_SUCCESSFUL
     * for the same type is ignored, so the next step is not started twice.
     */
    var lastSuccessDownloadType = 0
    /**
     * Name of the last APK accepted by installApk. A second call with the same name does nothing
     * until this is reset to an empty string, as onActivityResult and the start button do.
     */
    var installApkFileName = ""
    /**
     * Guards against registering the two receivers twice when onStart runs again; onDestroyView
     * clears it so a recreated view registers them anew.
     */
    private var receiversRegistered = false

    /**
     * Non-null only between onServiceConnected and fragment destruction; every call on it uses ?.
     * so calls made before binding are skipped.
     */
    private var mUpdateFilesService: UpdateFilesService? = null

    private val disposable: CompositeDisposable = CompositeDisposable()

    /**
     * Shows the spinner in place of the progress block, starts UpdateFilesService, then binds to
     * it one second later on the main looper. Binding stays in the delayed Runnable so it runs
     * after the start request has been posted.
     */
    private fun bindService() {
        Log.i("mainLogs", "IF: bindService, isBound=$isBound, download_configs=$download_configs")
        requireView().findViewById<RelativeLayout>(R.id.pbInstall)?.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.layoutProgress)?.visibility = View.INVISIBLE
        val startIntent = Intent(this.context, UpdateFilesService::class.java)
        startIntent.putExtra("download_configs", download_configs)
        // Stores the same flag that is put into the start Intent, keyed "download_configs", in
        // SharedPref.
        SharedPref.getInstance(activity!!).saveBoolean("download_configs", download_configs)
        // ContextCompat.startForegroundService uses startForegroundService on API 26 and above,
        // which obliges the service to call startForeground promptly. A settings reset uses a
        // plain startService instead.
        if (!download_configs) {
            ContextCompat.startForegroundService(activity!!, startIntent)
        } else {
            activity?.startService(startIntent)
        }
        // собтвенно инит с хендлером...если что подстрахуемся
        Handler(Looper.getMainLooper()).postDelayed({
            // Binds only if no connection has arrived in the meantime. BIND_AUTO_CREATE creates
            // the service if it is not running, and if the fragment is detached by then, activity
            // is null and nothing binds.
            if (!isBound) activity?.bindService(
                startIntent,
                mServiceConnection,
                Context.BIND_AUTO_CREATE
            )
        }, 1000)
    }

    /**
     * Unbinds when a connection is recorded and, by default, also stops the service. onDestroy
     * passes false, so a running download outlives the fragment.
     */
    private fun unbindService(stopService: Boolean = true) {
        Log.i("mainLogs", "IF: unbindService, stopService=$stopService, isBound=$isBound")
        // unbindService throws IllegalArgumentException for a connection the system no longer
        // knows; that exception is swallowed here.
        if (isBound) {
            try {
                activity?.unbindService(mServiceConnection)
            } catch (ex: Exception) {
                // NOOP
            }

        }
        if (stopService) {
            activity?.stopService(Intent(activity, UpdateFilesService::class.java))
        }
    }

    /**
     * Receives the local binder; all job dispatch starts from onServiceConnected.
     */
    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            isBound = false
            Log.i("mainLogs", "IF:mServiceConnection mServiceConnection(): isBound=$isBound")

        }

        // The cast to MyLocalBinder works only for a service in this process. After caching the
        // service and the Intent flags, it dispatches on the first true flag in this order:
        // launcher APK, game APK, samp files, settings reset, else the full install via initUI.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder = service as UpdateFilesService.MyLocalBinder
            requireView().findViewById<RelativeLayout>(R.id.pbInstall)?.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layoutProgress)?.visibility = View.VISIBLE

            mUpdateFilesService = binder.getService()
            mUpdateFilesService?.setData(intent)
            // toString on a missing extra yields the string "null", not null, so later file checks
            // look for a file literally named "null".
            url = (intent.getStringExtra("url") as String?).toString()
            filename = (intent.getStringExtra("filename") as String?).toString()
            is_update_launcher = intent.getBooleanExtra("is_update_launcher", false)
            is_main_update_launcher = intent.getBooleanExtra("is_main_update_launcher", false)
            is_update_game = intent.getBooleanExtra("is_update_game", false)
            download_samp_files = intent.getBooleanExtra("download_samp_files", false)
            download_configs = intent.getBooleanExtra("download_configs", false)
            continueDownload = intent.getBooleanExtra("continueDownload", false)

            // Set before dispatch so the delayed bind in bindService is skipped if it has not
            // fired yet.
            isBound = true
            Log.i("mainLogs", "IF:mServiceConnection onServiceConnected(): isBound=$isBound")

            // Without the permission, the request is made and the same dispatch is repeated in
            // onPermissionsGranted once it is granted.
            if (EasyPermissions.hasPermissions(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // загружаем APK
                if (is_update_launcher) {
                    requireView().findViewById<TextView>(R.id.title2).text = "Загрузка APK лаунчера"
                    // APK downloads pass true as the third argument; type 6 is used for the
                    // launcher and 61 for the game.
                    mUpdateFilesService?.downloadFile(url, filename, true, 6)
                } else if (is_update_game) {
                    requireView().findViewById<TextView>(R.id.title2).text = "Загрузка APK игры"
                    mUpdateFilesService?.downloadFile(url, filename, true, 61)
                } else if (download_samp_files) {
                    requireView().findViewById<TextView>(R.id.title2).text =
                        getString(R.string.process_dw_title_samp_files)
                    // The token's type is passed to Gson as the target so the JSON in the "files"
                    // extra becomes an ArrayList of SampFile rather than raw maps.
                    val typeToken = ServiceSampFileTypeToken().type
                    val sampFiles = Gson().fromJson<ArrayList<SampFile>>(
                        intent.getStringExtra("files"),
                        typeToken
                    )
                    Log.i("mainLogs", "IF: onServiceConnected(): download_samp_files sampFiles=${sampFiles}")
                    // The list carries its own paths, so url and name are empty; type 7 success is
                    // handled in statusMessage by leaving the screen.
                    mUpdateFilesService?.downloadFile("", "", false, 7, sampFiles)
                } else if (download_configs) {
                    requireView().findViewById<TextView>(R.id.title2).text = "Сброс настроек"
                    Log.i("mainLogs", "IF: onServiceConnected(): download_configs=$download_configs")
                    // The source URL comes from the cached CACHE_DEFAULT_CFGS string and the file
                    // is saved as samp_settings.ini under type 4. In statusMessage, type 4 success
                    // ends the reset when download_configs is true.
                    mUpdateFilesService?.downloadFile(
                        SharedPref.getInstance(activity!!)
                            .loadString(SharedPref.CACHE_DEFAULT_CFGS), "samp_settings.ini", false, 4
                    )
                } else {
                    // is_full and is_update are read only on this full-install path.
                    is_full = intent.getBooleanExtra("is_full", false)
                    is_update = intent.getBooleanExtra("is_update", false)

                    initUI()
                }
            } else {
                EasyPermissions.requestPermissions(
                    this@InstallFragment,
                    getString(R.string.error_rg),
                    WRITE_REQUEST_CODE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }
        }
    }

    /**
     * Listens for system package broadcasts registered in onStart. Any added package triggers a
     * check, and HomeActivity.appInstalledOrNot decides whether the expected app is now present.
     */
    val installApkReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.i(
                "mainLogs",
                "installApkReceiver:installApkReceiver:::::::::::::::::: - context=$context, intent=$intent"
            )
            // The when matches the two actions added to the filter in onStart; other actions fall
            // through with no effect.
            if (null != context && null != intent) {
                when (intent.action) {
                    Intent.ACTION_PACKAGE_INSTALL, Intent.ACTION_PACKAGE_ADDED -> {

                        Log.i(
                            "mainLogs",
                            "installApkReceiver:installApkReceiver:::::::::::::::::: - appInstalledOrNot=${HomeActivity.appInstalledOrNot(
                                context
                            )}"
                        )
                        // On success it opens HomeActivity with apkInstalled=true and finishes the
                        // host, so the install screen is not left in the back stack.
                        if (HomeActivity.appInstalledOrNot(context)) {
                            // If package installed successfully
                            val intent = Intent(context, HomeActivity::class.java)
                            // This intent is a new local that shadows the broadcast parameter of
                            // the same name.
                            intent.putExtra("apkInstalled", true)
                            startActivity(intent)
                            activity?.finish()
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds a reference to this fragment; onStart registers it with LocalBroadcastManager for
     * UPDATE_INSTALL_FRAGMENT_UI, and onDestroyView unregisters it.
     */
    private val installUpdateReceiver = InstallUpdateReceiver(this)

    /**
     * Maps a service broadcast onto statusMessage. A progress broadcast (isProgress=true) supplies
     * the progress text, percent text and bar but no title; any other broadcast supplies only the
     * title. For example, isProgress=false with status STATUS_PAUSED changes only the title.
     */
    val updateUIBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val isProgress = intent!!.getBooleanExtra("isProgress", false)
            val apk = intent.getBooleanExtra("apk", false)
            val filename = intent.getStringExtra("filename")
            val status = intent.getIntExtra("status", 0)
            val downloadType = intent.getIntExtra("downloadType", 0)
            val apkTextView = requireView().findViewById<TextView>(R.id.anotherTitleDontClose)
            val progressApkName = requireView().findViewById<TextView>(R.id.tvApkName)
            // The warning line and APK name are visible only in launcher or game APK mode and
            // hidden for every other job.
            apkTextView?.visibility = if (is_update_launcher || is_update_game) View.VISIBLE else View.GONE
            progressApkName?.visibility = if (is_update_launcher || is_update_game) View.VISIBLE else View.GONE
            statusMessage(
                status,
                if (isProgress) pbProgress2 else null,
                if (!isProgress) pbTitle else null,
                if (isProgress) pbProcents else null,
                if (isProgress) mainProgressBar else null,
                apk,
                downloadType,
                filename
            )
        }
    }


    /**
     * These getters look the view up on each access; requireView throws IllegalStateException once
     * the view is gone, for example after onDestroyView.
     */
    private val pbTitle: TextView
        get() = requireView().findViewById<TextView>(R.id.title2)

    private val pbProgress2: TextView
        get() = requireView().findViewById<TextView>(R.id.textViewProgress)

    private val pbProcents: TextView
        get() = requireView().findViewById<TextView>(R.id.textViewProcents)

    private val mainProgressBar: ProgressBar
        get() = requireView().findViewById<ProgressBar>(R.id.progressBar)

    /**
     * Only inflates; the flags and listeners are set up in onViewCreated, where requireView is
     * already valid.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_install, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The help button delegates to whichever of the two host activities is attached; with any
        // other host nothing happens.
        requireView().findViewById<Button>(R.id.buttonQuestion2).setOnClickListener {
            if (activity is MainActivity) {
                (activity as MainActivity).showHelpFragment()
            } else if (activity is HomeActivity) {
                (activity as HomeActivity).showHelpFragment()
            }
        }

        // Copies the job from the Intent before any UI decision; onResume and onServiceConnected
        // repeat the same copy.
        url = (intent.getStringExtra("url") as String?).toString()
        filename = (intent.getStringExtra("filename") as String?).toString()
        is_update_launcher = intent.getBooleanExtra("is_update_launcher", false)
        is_main_update_launcher = intent.getBooleanExtra("is_main_update_launcher", false)
        is_update_game = intent.getBooleanExtra("is_update_game", false)
        download_samp_files = intent.getBooleanExtra("download_samp_files", false)
        download_configs = intent.getBooleanExtra("download_configs", false)
        continueDownload = intent.getBooleanExtra("continueDownload", false)

        if (is_update_launcher) {
            val pbTitle2 = requireView().findViewById<TextView>(R.id.title2)
            pbTitle2.text = "Загрузка APK лаунчера"
        } else if (is_update_game) {
            val pbTitle2 = requireView().findViewById<TextView>(R.id.title2)
            pbTitle2.text = "Загрузка APK игры"
        }
        // Headline choice: APK text for launcher or game, files text for is_update, samp files or
        // configs, otherwise cache text. For example, a settings-reset Intent shows the files
        // text.
        requireView().findViewById<TextView>(R.id.textViewDownload).setText(
            if (is_update_launcher || is_update_game) R.string.process_dw_title_apk else if (is_update || download_samp_files || download_configs) R.string.process_dw_title_files else R.string.process_dw_title_cache
        )
        Log.i("mainLogs", "IF: buttonStart?.setOnClickListener, url=$url, fileName=$filename, is_update_launcher=$is_update_launcher, is_update_game=$is_update_game, is_main_update_launcher=$is_main_update_launcher")
        // Starts the service only while attached and not yet bound; the job itself is chosen later
        // in onServiceConnected.
        if (activity != null) {
            // init service
            if (!isBound) bindService()
        }

        // STARTS BUTTON
        requireView().findViewById<Button>(R.id.buttonStart)?.setOnClickListener {
            // Disables the button and swaps its label for the pbStart spinner so it cannot be
            // pressed twice; onResume and startFinishActivity restore it.
            requireView().findViewById<Button>(R.id.buttonStart)?.isEnabled = false
            requireView().findViewById<Button>(R.id.buttonStart)?.text = ""
            // Clearing the name lets installApk accept the same file again after an earlier
            // attempt.
            installApkFileName = ""
            requireView().findViewById<ProgressBar>(R.id.pbStart)?.visibility = View.VISIBLE
            installApkFileName = ""
            Log.i("mainLogs",
                "IF: buttonStart?.setOnClickListener, fileName=$filename, is_update_launcher=$is_update_launcher, is_update_game=$is_update_game"
            )
            // For APK updates the host activity takes over through updateGameOrLauncher and the
            // fragment is popped with onBackPressed(true); otherwise startFinishActivity installs
            // from Downloads.
            val intent = Intent(activity, HomeActivity::class.java)
            if (is_update_launcher) {
                intent.putExtra("is_update_launcher", true)
                intent.putExtra("filename", filename)
                // Launcher updates are handed to either host type; with any other host the button
                // stays disabled.
                if (activity is HomeActivity) {
                    (activity as HomeActivity).updateGameOrLauncher(intent)
                    (activity as HomeActivity).onBackPressed(true)
                } else if (activity is MainActivity) {
                    (activity as MainActivity).updateGameOrLauncher(intent)
                    (activity as MainActivity).onBackPressed(true)
                }
            } else if (is_update_game) {
                // The game branch casts the host to HomeActivity, so it expects to be hosted
                // there.
                intent.putExtra("is_update_game", true)
                intent.putExtra("filename", filename)
                (activity as HomeActivity).updateGameOrLauncher(intent)
                (activity as HomeActivity).onBackPressed(true)
            } else {
                // Full-install mode: unbinds and stops the service, then installs the APK named by
                // filename if it exists in Downloads.
                startFinishActivity()
            }
        }

        // Hides itself once the permission is already held; otherwise re-issues the request, whose
        // outcome arrives in onPermissionsGranted or onPermissionsDenied.
        requireView().findViewById<Button>(R.id.givePermission).setOnClickListener {
            if (EasyPermissions.hasPermissions(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requireView().findViewById<Button>(R.id.givePermission)?.visibility = View.GONE
            } else {
                EasyPermissions.requestPermissions(
                    this@InstallFragment,
                    getString(R.string.error_rg),
                    WRITE_REQUEST_CODE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }
        }

        Log.i(
            "mainLogs",
            "IF: onCreate(): download_configs=$download_configs, download_samp_files=$download_samp_files"
        )
    }

    /**
     * Registers both receivers once per view; the flag check stops a second onStart from adding
     * duplicate registrations, which would deliver each broadcast twice.
     */
    override fun onStart() {
        super.onStart()
        // the receivers stay registered until onDestroyView, also while the installer is in front
        if (receiversRegistered) return
        receiversRegistered = true
        // The package broadcasts carry a package: data URI, so the filter must declare the
        // "package" scheme or it would never match them.
        val filter2 = IntentFilter()
        filter2.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter2.addAction(Intent.ACTION_PACKAGE_INSTALL)
        // Matches both ACTION_PACKAGE_ADDED and ACTION_PACKAGE_INSTALL.
        filter2.addDataScheme("package")
        activity?.registerReceiver(installApkReceiver, filter2)
        // Service progress arrives only through LocalBroadcastManager, which requires activity as
        // a context; when detached, it is not registered.
        val filter = IntentFilter(UPDATE_INSTALL_FRAGMENT_UI)
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity!!).registerReceiver(installUpdateReceiver, filter)
        }
    }

    /**
     * Re-reads the job flags and re-enables the start button, so returning from the system
     * installer or the settings screen allows another attempt.
     */
    override fun onResume() {
        super.onResume()
        Log.i(
            "mainLogs",
            "IF: onResume(): SUCCESS - SERVICE_IN_PROGRESS=${SharedPref.getInstance(activity!!)
                .loadBoolean(SharedPref.SERVICE_IN_PROGRESS)}, installApkAfterDownload=$installApkAfterDownload, appInstalledOrNot=${HomeActivity.appInstalledOrNot(
                activity!!
            )}"
        )
        // Same copy as in onViewCreated; it keeps the fields in step with the intent field if
        // newInstance set a different one.
        url = (intent.getStringExtra("url") as String?).toString()
        filename = (intent.getStringExtra("filename") as String?).toString()
        is_update_launcher = intent.getBooleanExtra("is_update_launcher", false)
        is_main_update_launcher = intent.getBooleanExtra("is_main_update_launcher", false)
        is_update_game = intent.getBooleanExtra("is_update_game", false)
        download_samp_files = intent.getBooleanExtra("download_samp_files", false)
        download_configs = intent.getBooleanExtra("download_configs", false)
        continueDownload = intent.getBooleanExtra("continueDownload", false)

        // Restores the state that the start button's click listener changes.
        requireView().findViewById<Button>(R.id.buttonStart)?.isEnabled = true
        requireView().findViewById<Button>(R.id.buttonStart)?.setText(R.string.button_text_install)
        requireView().findViewById<ProgressBar>(R.id.pbStart)?.visibility = View.GONE
    }


    /**
     * Decides the full-install path. If no download is pending, no service is running, the app is
     * installed and the data directory exists, it leaves. If the APK is already in Downloads but
     * not installed, it installs it. Otherwise it checks free space and starts processAll.
     */
    fun initUI() {
        requireView().findViewById<Button>(R.id.givePermission)?.visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE

        // folder is the public Downloads directory with a trailing separator; the APK and the
        // archive are looked up there by name.
        val sharedPref = SharedPref.getInstance(activity!!)
        val folder = (Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        ).toString() + File.separator)
        Log.i(
            "mainLogs",
            "IF: getFilesPath(): SUCCESS, SERVICE_IN_PROGRESS=${sharedPref.loadBoolean(SharedPref.SERVICE_IN_PROGRESS)}, appInstalledOrNot=${HomeActivity.appInstalledOrNot(
                activity!!
            )}, isFileExist=${isFileExist(folder, filename)}"
        )
        // Every condition must hold to leave early; continueDownload or a SERVICE_IN_PROGRESS flag
        // keeps the fragment in place.
        if (!continueDownload && !sharedPref.loadBoolean(SharedPref.SERVICE_IN_PROGRESS) && HomeActivity.appInstalledOrNot(
                activity!!
            ) && MainActivity.isDirectoryExist(UpdateFilesService.rockStarDirData)
        ) {
            // With no job flag set, this is the plain startup case: it opens HomeActivity and
            // finishes the host. Targeted jobs instead pop back to the host screen.
            if (!is_update_launcher && !is_update_game && !download_samp_files && !download_configs) {
                unbindService()
                startActivity(Intent(activity, HomeActivity::class.java))
                activity?.finish()
            } else {
                // Unbinding and stopping the service happen only inside the host-type branches,
                // right before the pop.
                if (activity is HomeActivity) {
                    unbindService()
                    (activity as HomeActivity).onBackPressed(true)
                } else if (activity is MainActivity) {
                    unbindService()
                    (activity as MainActivity).onBackPressed(true)
                }
            }
        } else if (!continueDownload && isFileExist(folder, filename) && !HomeActivity.appInstalledOrNot(activity!!) &&
            MainActivity.isDirectoryExist(UpdateFilesService.rockStarDirData)
        ) {
            // Reached when the APK file is already downloaded but the app is missing and the data
            // directory exists: it installs from that file without downloading anything.
            startFinishActivity()
        } else { // Download & Install
            val gson = Gson()

            // The cached CACHE_CLIENT_UPDATE JSON must contain files; the !! below throws
            // NullPointerException if it does not.
            val clientUpdate = gson.fromJson(
                sharedPref.loadString(SharedPref.CACHE_CLIENT_UPDATE), GetUpdate::class.java
            )
            requireView().findViewById<TextView>(R.id.title2)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.titleDontClose)?.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layoutProgress)?.visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rlLayoutQuestion)?.visibility = View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.pbFilesPath)?.visibility = View.INVISIBLE

            val files = clientUpdate.files!!
            // Threshold in the same units as megabytesAvailable: archive size divided by 1000 plus
            // 100. For example, a size of 2,000,000 gives 2100.0.
            var good_size = files.archive.size.toFloat() / 1000 + 100f
            // An archive already in Downloads lowers the threshold to a flat 500.
            if (isFileExist(folder, files.archive.name)) {
                good_size = 500f
            }
            Log.i(
                "mainLogs",
                "IF: onCreate,initUI good_size=$good_size, size=${megabytesAvailable(folder) >= good_size}, CheckForSDCard.isSDCardPresent()=${CheckForSDCard.isSDCardPresent()}"
            )
            val megabytesAvailable = megabytesAvailable(folder)
            // The dialog blocks only a fresh download. With a service already in progress or
            // continueDownload set, it goes on regardless of space. The %n% and %a% placeholders
            // receive the threshold and the available amount.
            if (megabytesAvailable(folder) < good_size &&
                !sharedPref.loadBoolean(SharedPref.SERVICE_IN_PROGRESS)
                && !continueDownload
            ) {
                MaterialDialog.Builder(activity!!)
                    .title(R.string.space_title)
                    .content(getString(R.string.space_body).replace("%n%", good_size.toString()).replace("%a%", megabytesAvailable.toString()))
                    .cancelable(false)
                    .positiveText(R.string.ok)
                    .onPositive(InstallDismissCallback)
                    .show()
            } else {
                // processAll runs only with external storage present and write permission held; if
                // the service is not bound yet, the ?. call does nothing.
                if (CheckForSDCard.isSDCardPresent()) {
                    if (EasyPermissions.hasPermissions(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // run all
                        mUpdateFilesService?.processAll()
                    } else {
                        EasyPermissions.requestPermissions(
                            this, getString(R.string.error_rg),
                            WRITE_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    }
                } else {
                    Toast.makeText(activity, getString(R.string.error_sd), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Handles two request codes. WRITE_REQUEST_CODE with RESULT_OK runs processAll.
     * REQUEST_INSTALL_PACKAGES with RESULT_OK comes back from the unknown-sources screen and
     * retries the APK install.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This check runs independently of the one below, so both are tested for every result.
        if (requestCode == WRITE_REQUEST_CODE && resultCode == RESULT_OK) {
            mUpdateFilesService?.processAll()
        }
        Log.d("mainLogs", "IF: onActivityResult: requestCode=$requestCode, resultCode=$resultCode")
        // return from the "install unknown apps" settings screen
        if (HomeActivity.REQUEST_INSTALL_PACKAGES == requestCode && resultCode == RESULT_OK) {
            // Clearing installApkFileName is needed because installApk ignores a name it has
            // already accepted; without it the retry would do nothing.
            installApkAnyWay = true
            installApkFileName = ""
            installFullApk()
        }
    }


    /**
     * EasyPermissions routes the grant or denial to the PermissionCallbacks methods of this
     * fragment.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Repeats the job dispatch of onServiceConnected once storage permission is granted. If the
     * service is not bound yet, the service calls are skipped by ?. while the UI changes still
     * happen.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Log.i(
            "mainLogs",
            "IF: onPermissionsGranted, url=$url, fileName=$filename, is_update_launcher=$is_update_launcher, is_update_game=$is_update_game, is_main_update_launcher=$is_main_update_launcher"
        )
        requireView().findViewById<Button>(R.id.givePermission)?.visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        // Dispatch order and download types match onServiceConnected: 6, 61, 7 with a list, 4 for
        // the settings file, else initUI.
        if (is_update_launcher) {
            requireView().findViewById<TextView>(R.id.title2)?.text = "Загрузка APK лаунчера"
            mUpdateFilesService?.downloadFile(url, filename, true, 6)
        } else if (is_update_game) {
            requireView().findViewById<TextView>(R.id.title2)?.text = "Загрузка APK игры"
            mUpdateFilesService?.downloadFile(url, filename, true, 61)
        } else if (download_samp_files) {
            requireView().findViewById<TextView>(R.id.title2)?.text = getString(R.string.process_dw_title_samp_files)
            val typeToken = PermissionsSampFileTypeToken().type
            val sampFiles = Gson().fromJson<ArrayList<SampFile>>(
                intent.getStringExtra("files"),
                typeToken
            )
           Log.i("mainLogs","IF: onServiceConnected(): download_samp_files sampFiles=${sampFiles}")
            mUpdateFilesService?.downloadFile("", "", false, 7, sampFiles)
        } else if (download_configs) {
            requireView().findViewById<TextView>(R.id.title2)?.text = "Сброс настроек"
            Log.i("mainLogs", "IF: onServiceConnected(): download_configs=$download_configs")
            mUpdateFilesService?.downloadFile(
                SharedPref.getInstance(activity!!)
                    .loadString(SharedPref.CACHE_DEFAULT_CFGS), "samp_settings.ini", false, 4
            )
        } else {
            // As in onServiceConnected, is_full and is_update are read only on the full-install
            // path.
            is_full = intent.getBooleanExtra("is_full", false)
            is_update = intent.getBooleanExtra("is_update", false)
            initUI()
        }
    }

    /**
     * Replaces the headline with the permission error and shows the retry button; the progress bar
     * is hidden because nothing will download.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        Log.d("InstallActivity", "Permission has been denied")
        requireView().findViewById<TextView>(R.id.textViewDownload)?.text = getString(R.string.error_permission_title)
        requireView().findViewById<Button>(R.id.givePermission)?.visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
    }

    /**
     * Ends the download phase. It unbinds and stops the service, resets the view so the install
     * button shows, and then hands the APK in Downloads named by filename to installApk. If that
     * file is missing, it shows the install_apk_err toast.
     */
    internal fun startFinishActivity() {
        Log.i("mainLogs", "IF: startFinishActivity")
        val folder = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        ).toString() + File.separator

        // Called with the default, so the service is stopped as well as unbound.
        unbindService()

        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.textViewDownload)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.textViewProgress)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.textViewProcents)?.visibility = View.INVISIBLE
        requireView().findViewById<Button>(R.id.buttonStart)?.visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.buttonStart)?.isEnabled = true
        requireView().findViewById<Button>(R.id.buttonStart)?.setText(R.string.button_text_install)
        requireView().findViewById<ProgressBar>(R.id.pbStart)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvDownloaded)?.visibility = View.VISIBLE

        // check downloaded files
        if (isFileExist(folder, filename)) {
            // installApk ignores a name equal to installApkFileName, so a second call here for the
            // same file does nothing.
            installApk(folder, filename)
        } else {
            Toast.makeText(
                activity, getString(R.string.install_apk_err),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Acts only for a non-null name different from installApkFileName. For example, two calls with
     * "client.apk" start one install; the second is dropped until the field is cleared. APK-update
     * modes hand off to the host activity, and the full-install mode launches the system
     * installer.
     */
    private fun installApk(directory: String, fileName: String?) {
        Log.i(
            "mainLogs",
            "IF: installApk, directory=$directory, fileName=$fileName, installApkFileName=$installApkFileName"
        )
        // The name is recorded before the hand-off, so re-entry during the same install is blocked
        // even if the hand-off fails.
        if (fileName != null && installApkFileName != fileName) {
            installApkFileName = fileName
            Log.i(
                "mainLogs",
                "IF: installApk, directory=$directory, fileName=$fileName, is_update_launcher=$is_update_launcher, is_update_game=$is_update_game"
            )
            val intent = Intent(activity, HomeActivity::class.java)
            if (is_update_launcher) {
                intent.putExtra("is_update_launcher", true)
                intent.putExtra("filename", fileName)
                // The service is stopped before the host takes over the install.
                unbindService(true)
                if (activity is HomeActivity) {
                    (activity as HomeActivity).updateGameOrLauncher(intent)
                    (activity as HomeActivity).onBackPressed(true)
                } else if (activity is MainActivity) {
                    (activity as MainActivity).updateGameOrLauncher(intent)
                    (activity as MainActivity).onBackPressed(true)
                }
            } else if (is_update_game) {
                intent.putExtra("is_update_game", true)
                intent.putExtra("filename", fileName)
                unbindService(true)
                (activity as HomeActivity).updateGameOrLauncher(intent)
                (activity as HomeActivity).onBackPressed(true)
            } else {
                // Full-install mode: opens the platform installer for directory plus fileName.
                installApkAfterDownload(directory, fileName)
            }
        }
    }

    /**
     * With no name, installs the client APK named in the cached GetUpdate JSON; client must be
     * present or the !! throws. An explicit name is used as given.
     */
    fun installFullApk(fileName: String? = null, fromLocal: Boolean = false) {
        val folder = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        ).toString() + File.separator
        val gson = Gson()
        val clientUpdate = gson.fromJson(
            SharedPref.getInstance(activity!!).loadString(SharedPref.CACHE_CLIENT_UPDATE), GetUpdate::class.java
        )
        Log.i(
            "mainLogs", "HA: installFullApk, directory" + folder +
                    ", fileName=$fileName"
        )
        // Both paths go through installApk, so the duplicate-name guard applies here too.
        if (fileName == null) {
            val client = clientUpdate.client!!
            installApk(folder, client.name)
        } else {
            installApk(folder, fileName)
        }
    }

    /**
     * Launches the system installer for the file. Below API 24 it passes a file: URI. From 24 it
     * passes a FileProvider content URI with a read grant, because exposing a file: URI there
     * throws FileUriExposedException.
     */
    private fun installApkAfterDownload(directory: String, fileName: String) {
        // После загрузки apk получаем его URI через FileProvider
        val toInstall = File(directory, fileName)

        // Set before the version checks, so it is true even when only the settings screen opens.
        installApkAfterDownload = true

        Log.i(
            "mainLogs", "IF: installApkAfterDownload, directory" + directory +
                    ", fileName=$fileName, toInstall=${toInstall.exists()}"
        )
        val apkUri: Uri
        val intent: Intent
        // The API 24–25 branch repeats the API 26+ launch without the unknown-sources check, which
        // applies from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26+ without install permission, it opens this package's unknown-sources
                // setting; onActivityResult retries the install when the user returns with
                // RESULT_OK.
                if (!activity!!.packageManager.canRequestPackageInstalls()) {
                    intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    intent.data =
                        Uri.parse(String.format("package:%s", activity!!.packageName))
                    startActivityForResult(intent, HomeActivity.REQUEST_INSTALL_PACKAGES)
                } else {
                    // The authority string must match the FileProvider declared for the app, and
                    // the file must lie under a path that provider exposes, or getUriForFile
                    // throws IllegalArgumentException.
                    apkUri = FileProvider.getUriForFile(
                        activity!!,
                        "ru.eldario.onlinerussia.fileprovider", toInstall
                    )
                    val install =
                        Intent(Intent.ACTION_VIEW)
                    // Assigning flags replaces any earlier flags; addFlags then adds CLEAR_TOP to
                    // the read grant the installer needs to open the content URI.
                    install.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                    install.data = apkUri
                    startActivity(install)
                }
            } else {
                apkUri = FileProvider.getUriForFile(
                    activity!!,
                    "ru.eldario.onlinerussia.fileprovider", toInstall
                )
                val install =
                    Intent(Intent.ACTION_VIEW)
                install.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                install.data = apkUri
                startActivity(install)
            }
        } else {
            // Before API 24 the installer reads the file directly, so it needs the explicit
            // package-archive MIME type; NEW_TASK here is the only flag.
            apkUri = Uri.fromFile(toInstall)
            val intent =
                Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    /**
     * Turns a DownloadManager status into UI text, and on success starts the next step by
     * downloadType. In a full install, type 4 success starts a type 3 download of url and
     * filename. When type 3 then succeeds, lastSuccessDownloadType 4 differs from 3, so unzip(3,
     * name) runs. Null views are skipped, which lets callers update only part of the screen.
     */
    internal fun statusMessage(
        status: Int,
        progress: TextView?,
        title: TextView?,
        procents: TextView?,
        progressBar: ProgressBar?,
        apk: Boolean,
        downloadType: Int,
        filename2: String?
    ) {
        // Statuses without their own branch, and 0 when the extra is missing, fall to else and
        // show the connecting text.
        when (status) {
            // The toast reports the path as Downloads plus filename2, so a null name shows as
            // "null".
            DownloadManager.STATUS_SUCCESSFUL -> {
                progressBar?.progress = 100
                progress?.text = this.getString(R.string.done)
                title?.text = this.getString(R.string.complete_dw)
                Toast.makeText(
                    activity,
                    getString(R.string.downloaded).replace(
                        "%path%",
                        Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS
                        ).toString() + File.separator + filename2
                    ), Toast.LENGTH_LONG
                ).show()
                // APK downloads skip the type chain and go directly to startFinishActivity, which
                // installs the file.
                if (apk) {
                        is_apk_downloaded = false
                        startFinishActivity()
                } else {
                    Log.d(
                        "mainLogs",
                        "IF: statusMessage: downloadType=$downloadType, lastSuccessDownloadType=$lastSuccessDownloadType"
                    )
                    // The guard stores each type before acting, so a duplicate success broadcast
                    // for the same type does nothing.
                    if (lastSuccessDownloadType != downloadType) {
                        lastSuccessDownloadType = downloadType
                        // Type 4 either continues with the type 3 download (no settings reset) or
                        // ends a settings reset by popping back to the host screen.
                        if (downloadType == 4) {
                            if (!download_configs) {
                                // This reuses the url and filename from the Intent, with true as
                                // the third argument, as APK downloads also do.
                                mUpdateFilesService?.downloadFile(url, filename, true, 3)
                            } else if (!is_update_launcher && !is_update_game && !download_samp_files && !download_configs) {
                                startActivity(Intent(activity, HomeActivity::class.java))
                                activity?.finish()
                            } else if (activity is HomeActivity) {
                                (activity as HomeActivity).onBackPressed(true)
                            } else if (activity is MainActivity) {
                                (activity as MainActivity).onBackPressed(true)
                            }
                        } else if (downloadType == 7) {
                            // Type 7 ends the samp-files job. With no job flag set it opens
                            // HomeActivity and finishes; otherwise it pops back through the host
                            // activity.
                            if (!is_update_launcher && !is_update_game && !download_samp_files && !download_configs) {
                                startActivity(Intent(activity, HomeActivity::class.java))
                                activity?.finish()
                            } else if (activity is HomeActivity) {
                                (activity as HomeActivity).onBackPressed(true)
                            } else if (activity is MainActivity) {
                                (activity as MainActivity).onBackPressed(true)
                            }
                        } else {
                            // Any other type is handed to the service for extraction, with an
                            // empty name when none was broadcast.
                            mUpdateFilesService?.unzip(downloadType, filename2 ?: "")
                        }
                    }
                }
            }
            // Resets the bar and percent and shows the connection error; no retry is started here.
            DownloadManager.STATUS_FAILED -> {
                progressBar?.progress = 0
                progress?.text = this.getString(R.string.check_internet)
                title?.text = this.getString(R.string.error_dw_title)
                procents?.text = ""
            }
            // Pending and unlisted statuses show the same connecting texts.
            DownloadManager.STATUS_PENDING -> {
                progress?.text = this.getString(R.string.connecting)
                title?.text = this.getString(R.string.ongoing_dw_title)
            }
            DownloadManager.STATUS_PAUSED -> title?.text = this.getString(R.string.pause_dw_title)
            // Title choice mirrors onViewCreated but tests the broadcast's apk flag instead of the
            // launcher and game flags.
            DownloadManager.STATUS_RUNNING -> {
                title?.text = this.getString(if (apk) R.string.process_dw_title_apk else if (is_update || download_samp_files || download_configs) R.string.process_dw_title_files else R.string.process_dw_title_cache)
            }
            else -> {
                progress?.text = this.getString(R.string.connecting)
                title?.text = this.getString(R.string.ongoing_dw_title)
            }
        }
    }


    /**
     * Holds constants, the factory, and static helpers that work on cached file lists and storage
     * without needing a fragment instance.
     */
    companion object {
        /**
         * One code serves both the EasyPermissions request and the onActivityResult check.
         */
        const val WRITE_REQUEST_CODE = 300
        private const val HOST = "http://downloads.example"
        private val TAG = "InstallActivity"
        /**
         * Path relative to the external storage root; checkGameFiles, getDownloadFiles and
         * DownloadFile all prefix each entry's path with it.
         */
        var DIRECTORY_PATH = "Android/"
        private var is_apk_downloaded = false
        private var download_id = -1L

        /**
         * The Intent is kept in a field rather than in the arguments Bundle, so only the ORDER_ID
         * timestamp survives fragment recreation by the system.
         */
        @JvmStatic
        fun newInstance(intent: Intent): InstallFragment {
            val fragment = InstallFragment()
            val args = Bundle(1)
            // A fresh timestamp per call makes each instance's arguments differ.
            args.putLong("ORDER_ID", System.currentTimeMillis())
            fragment.arguments = args
            fragment.intent = intent
            return fragment
        }
        /**
         * Free space at the given path in MiB: block size times available blocks, divided by
         * 1,048,576. For example, 262,144 free blocks of 4096 bytes give 1024.0.
         */
        fun megabytesAvailable(fileName: String): Float {
            val stat = StatFs(File(fileName).path)
            // Both factors are widened to Long before multiplying, so the product does not
            // overflow Int for large volumes.
            val bytesAvailable = stat.blockSize.toLong() * stat.availableBlocks.toLong()
            return bytesAvailable / (1024.toFloat() * 1024.toFloat())
        }
        /**
         * Builds a 7-Zip command line: x extracts with full paths, -o is joined to the output
         * directory, and -aoa overwrites existing files without asking. Both paths are
         * single-quoted so spaces survive, and a null argument is formatted as "null".
         */
        fun getExtractCmd(archivePath: String?, outPath: String?): String {
            return String.format("7z x '%s' '-o%s' -aoa", archivePath, outPath)
        }

        /**
         * Uses File(parent, child). A null directory makes filename resolve on its own, while a
         * null filename makes the constructor throw NullPointerException.
         */
        @JvmStatic
        fun isFileExist(directory: String?, filename: String?): Boolean {
            val file = File(directory, filename)
            return file.exists()
        }

        // Formats a byte count with SI or binary unit prefixes
        fun humanReadableByteCount(bytes: Long, si: Boolean): String {
            // Values below one unit print as bytes, for example 999 with si=true gives "999 B".
            val unit = if (si) 1000 else 1024
            if (bytes < unit) return "$bytes B"
            // exp is the power of the unit, rounded down. For 1536 bytes with si=false,
            // log(1536)/log(1024) is about 1.06, so exp is 1.
            val exp = (Math.log(bytes.toDouble()) / Math.log(unit.toDouble())).toInt()
            // exp-1 indexes the prefix letters. Binary mode adds "i", so 1536 with si=false
            // becomes 1.5 with prefix "Ki", giving "1.5 KiB". 1,500,000 with si=true gives exp 2,
            // prefix "M", "1.5 MB".
            val pre = (if (si) "kMGTPE" else "KMGTPE")[exp - 1].toString() + if (si) "" else "i"
            // String.format uses the default locale, so the decimal separator may be a comma.
            return String.format("%.1f %sB", bytes / Math.pow(unit.toDouble(), exp.toDouble()), pre)
        }

            //    init cache check
            fun checkGameFiles(context: Context, check: Boolean = false): Boolean {
                // Checks the cached file list from CACHE_SAMP_FILES; no cached list returns false.
                // With check=true every entry must exist. Otherwise entries flagged checkExists
                // must exist, entries flagged checkHash must match their MD5 ignoring case, and
                // entries with neither flag pass. An empty list returns true.
                val sharedPref = SharedPref.getInstance(context)
                val files = sharedPref.loadString(SharedPref.CACHE_SAMP_FILES)
                var sampFiles = Gson().fromJson<SampFiles>(
                    files,
                    SampFiles::class.java
                )
                Log.i("mainLogs", "IF: checkGameFiles(): it=${sampFiles}, check=$check")
                // Gson returns null for a missing or empty cache string, which takes the false
                // branch.
                if (sampFiles != null) {
                    Log.i("mainLogs", "IF: checkGameFiles(): 1")
                    // forEach is inline, so each return false inside it leaves checkGameFiles at
                    // the first failing entry; null entries are skipped.
                    sampFiles.list.forEach {
                        Log.i("mainLogs", "IF: checkGameFiles(): 2, file=${it}")
                        if (it != null) {
                            val path =
                                Environment.getExternalStorageDirectory().toString() + File.separator + InstallFragment.DIRECTORY_PATH + it.path
                            val exists = File(path).exists()
                            Log.i("mainLogs", "IF: checkGameFiles(): file=${it.path}, exists=${exists}")
                            // check=true tests existence only and ignores the per-entry flags.
                            if (check) {
                                if (!exists) {
                                    Log.i("mainLogs", "IF: checkGameFiles(): file=${it.path}, not exists break")
                                    return false
                                }
                            } else {
                                // checkExists takes precedence: an entry with both flags is only
                                // tested for existence here.
                                if (it.checkExists) {
                                    if (!exists) {
                                        Log.i("mainLogs", "IF: checkGameFiles(): file=${it.path}, not exists break")
                                        return false
                                    }
                                } else if (it.checkHash) {
                                    // Utils.fileToMD5 runs on the full path; the comparison
                                    // ignores case, so upper- and lower-case hex digests match.
                                    val hashEqual = it.hash.equals(Utils.fileToMD5(path), ignoreCase = true)
                                    Log.i("mainLogs", "IF: checkGameFiles(): file=${it.path}, exists=${exists}, hashEqual=$hashEqual")
                                    if (!hashEqual) return false
                                }
                            }
                        }
                    }
                    // Reached only when no entry failed.
                    return true
                } else {
                    return false
                }
            }

            /**
             * Returns the entries that need downloading, in list order. An entry is added if
             * checkExists is set and the file is missing, or if checkHash is set and the MD5 does
             * not match. A missing cache gives an empty list.
             */
            fun getDownloadFiles(context: Context): ArrayList<SampFile> {
                val sharedPref = SharedPref.getInstance(context)
                val loadFiles = arrayListOf<SampFile>()
                val files = sharedPref.loadString(SharedPref.CACHE_SAMP_FILES)
                val sampFiles = Gson().fromJson<SampFiles>(
                    files,
                    SampFiles::class.java
                )
                // Entries with neither flag are never added.
                if (sampFiles != null) {
                    sampFiles.list.forEach {
                        if (it != null) {
                            val path =
                                Environment.getExternalStorageDirectory().toString() + File.separator + InstallFragment.DIRECTORY_PATH + it.path
                            val exists = File(path).exists()
                            Log.i("mainLogs", "UFS: getDownloadFiles(): file=${path}, exists=${exists}")
                            // Unlike checkGameFiles, an entry with both flags whose file exists
                            // still gets a hash check.
                            if (it.checkExists || it.checkHash) {
                                if (it.checkExists && !exists) {
                                    Log.i("mainLogs", "UFS: getDownloadFiles(): file=${it.path}, not exists break")
                                    loadFiles.add(it)
                                } else if (it.checkHash) {
                                    // The digest is computed again for the log line below, so a
                                    // mismatch hashes the file twice.
                                    val hashEqual = it.hash.equals(Utils.fileToMD5(path), ignoreCase = true)
                                    Log.i("mainLogs", "UFS: getDownloadFiles(): file=${path}, hashEqual=${hashEqual}")
                                    if (!hashEqual) {
                                        loadFiles.add(it)
                                        Log.i("mainLogs", "UFS: checkGameFiles(): hash=${it.hash}, fileToMD5=${Utils.fileToMD5(path)},")
                                    }
                                }
                            }
                        }
                    }
                }
                // An empty list means every checked entry is present and matches.
                return loadFiles
            }

            /**
             * Copies until end of stream through an 8 KiB buffer; neither stream is closed or
             * flushed, so the caller owns both.
             */
            @Throws(IOException::class)
            fun streamCopy(`in`: InputStream, out: OutputStream) {
                val buffer = ByteArray(8192)
                var readCount: Int
                // read returns -1 only at end of stream; a read of 0 bytes writes nothing and
                // loops again.
                while (true) {
                    readCount = `in`.read(buffer)
                    if (readCount == -1) {
                        break
                    }
                    out.write(buffer, 0, readCount)
                }
                // Requests a garbage collection after each copy.
                System.gc()
            }
        }
    /**
     * Deletes depth-first: children first, then the directory itself once empty; a plain file is
     * deleted directly. Results of delete are ignored.
     */
    fun deleteRecursive(fileName: String) {
        val fileOrDirectory = File(fileName)
        if (fileOrDirectory.isDirectory)
            for (child in fileOrDirectory.listFiles())
                deleteRecursive(child.absolutePath)
        fileOrDirectory.delete()
    }
    /**
     * Returns true for any existing path, file or directory.
     */
    private fun isDirectoryExist(directory: String): Boolean {
        val file = File(directory)
        return file.exists()
    }
    /**
     * Checks by package name: getPackageInfo succeeds only if installed, and NameNotFoundException
     * maps to false. The !! throws when the fragment is detached.
     */
    private fun appInstalledOrNot(uri: String): Boolean {
        val pm = activity?.packageManager
        try {
            pm!!.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }

    }

    /**
     * Unbinds without stopping the service, so a download in progress continues after the fragment
     * is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        unbindService(false)
        timer = null
        disposable.dispose()
    }

    /**
     * Undoes the onStart registrations, matching the comment there.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared before unregistering, so the next onStart registers the receivers again for a
        // recreated view.
        receiversRegistered = false
        activity?.unregisterReceiver(installApkReceiver)

        if (activity != null) {
            LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(installUpdateReceiver)
        }

        timer = null
        disposable.dispose()
    }

    /**
     * Downloads the first URL on a background thread into DIRECTORY_PATH on external storage. It
     * reports percent and sizes through onProgressUpdate, then opens the system installer for the
     * result. It is an inner class, so requireView and getString refer to the enclosing fragment.
     */
    inner class DownloadFile(private val context: InstallFragment) :
        AsyncTask<String, String, String>() {

        private var mTextViewProgress: TextView? = null
        private var mTextViewPercents: TextView? = null
        private var mTextViewDownload: TextView? = null
        private lateinit var fileName: String
        private var mProgressBar: ProgressBar? = null
        private var isDownloaded = false
        private lateinit var folder: String

        /**
         * Views are looked up on the main thread before doInBackground, which must not touch them.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            mProgressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
            mTextViewPercents = requireView().findViewById<TextView>(R.id.textViewProcents)
            mTextViewProgress = requireView().findViewById<TextView>(R.id.textViewProgress)
            mTextViewDownload = requireView().findViewById<TextView>(R.id.textViewDownload)
        }

        /**
         * Returns a message string for onPostExecute; isDownloaded tells it which kind. Any
         * exception, including a bad URL or a write failure, gives the error message.
         */
        override fun doInBackground(vararg f_url: String): String {
            var count: Int
            try {
                val url = URL(f_url[0])
                val connection = url.openConnection()
                connection.connect()
                // getContentLength is -1 when the server sends no length, and then no progress is
                // published.
                val lengthOfFile = connection.getContentLength()
                // download the file
                val input = BufferedInputStream(url.openStream(), 8192)
                // The file name is everything after the last '/', for example a URL ending in
                // "/apk/game.apk" gives "game.apk".
                fileName = f_url[0].substring(f_url[0].lastIndexOf('/') + 1, f_url[0].length)
                folder = Environment.getExternalStorageDirectory().toString() + File.separator + DIRECTORY_PATH
                val directory = File(folder)
                // Creates the target directory if needed, otherwise removes an earlier copy of the
                // same file so the new download starts from an empty file.
                if (!directory.exists()) {
                    directory.mkdirs()
                } else {
                    val f = File(folder + fileName)
                    if (f.exists()) {
                        f.delete()
                    }
                }
                // Output stream
                val output = FileOutputStream(folder + fileName)
                // A 1 KiB read buffer; total counts the bytes written so far.
                val data = ByteArray(1024)
                var total: Long = 0
                count = input.read(data)
                while (count != -1) {
                    total += count.toLong()
                    // Percent uses Long arithmetic before converting. For example, 512,000 of
                    // 1,024,000 bytes gives 50 with sizes "512.0 kB" and "1.0 MB".
                    if (lengthOfFile > 0) publishProgress("" + (total * 100 / lengthOfFile).toInt(), humanReadableByteCount(total, true), humanReadableByteCount(lengthOfFile.toLong(), true))
                    // writing data to file
                    output.write(data, 0, count)
                    count = input.read(data)
                }
                // flushing output
                output.flush()
                // closing streams
                output.close()
                input.close()
                // Set only after both streams are closed, so a failure while closing counts as a
                // failed download.
                isDownloaded = true
                return getString(R.string.downloaded).replace("%path%", folder + fileName)
            } catch (e: Exception) {
                // On failure the streams opened above are not closed here.
                isDownloaded = false
                return getString(R.string.error_dw)
            }
        }

        /**
         * Updating progress bar
         */
        override fun onProgressUpdate(vararg progress: String) {
            // setting progress percentage
            mProgressBar?.progress = (Integer.parseInt(progress[0]))
            // Replaces the "---" placeholder in the percent string with the numeric percent.
            mTextViewPercents?.text = getString(R.string.percent).replace("---", progress[0])
            if (null != mTextViewProgress)
                mTextViewProgress?.text = getString(R.string.progress).replace("%chunk%", progress[1]).replace("%total%", progress[2])
        }

        /**
         * After completing background task
         */
        override fun onPostExecute(message: String) {
            // On success the bar is set to 100, the done texts and the result toast are shown, and
            // the installer opens for folder plus fileName. On failure the bar resets and the
            // connection error is shown.
            if (isDownloaded) {
                mProgressBar?.setProgress(100)
                if (null != mTextViewProgress)
                    mTextViewProgress?.text = getString(R.string.done)
                if (null != mTextViewDownload)
                    mTextViewDownload?.text = getString(R.string.complete_dw)
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                val file = File(folder, fileName)
                // From API 24 it uses ACTION_INSTALL_PACKAGE with a FileProvider content URI and a
                // read grant; earlier versions use ACTION_VIEW with a file: URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val apkUri = FileProvider.getUriForFile(
                        activity!!,
                        "ru.eldario.onlinerussia.fileprovider", file
                    )
                    val intent =
                        Intent(Intent.ACTION_INSTALL_PACKAGE)
                    intent.data = apkUri
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    // context is the enclosing InstallFragment, so this is Fragment.startActivity
                    // and needs the fragment to be attached.
                    context.startActivity(intent)
                } else {
                    // The file: URI path needs an explicit package-archive MIME type and starts
                    // the installer in a new task.
                    val apkUri = Uri.fromFile(file)
                    val intent =
                        Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }
            } else {
                // The failure path also shows the returned error message as a toast.
                mProgressBar?.progress = 0
                if (null != mTextViewProgress)
                    mTextViewProgress?.text = getString(R.string.check_internet)
                if (null != mTextViewDownload)
                    mTextViewDownload?.text = getString(R.string.error_dw_title)
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            }
        }
    }

}
