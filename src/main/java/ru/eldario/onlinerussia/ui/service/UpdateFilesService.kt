/*
 * Installs game files from inside an Android service: it downloads archives, files flagged as apk,
 * default configs and single files through the system DownloadManager. It unpacks archives with
 * p7zip and copies or renames downloaded files into the game directory. setData fills the url,
 * filename and flag fields, then processAll starts the chain. Each download runs on a
 * DownloadProcess thread that polls DownloadManager and reports through statusMessage and
 * updateDownloadProgress as local broadcasts. When no install screen receives those broadcasts,
 * statusMessage picks the next step itself, for example unpacking a finished archive or ending
 * with startFinishActivity. The SERVICE_IN_PROGRESS preference and lastActionTime track activity,
 * and a one-second watchdog timer stops the service once it has been idle too long.
 */
package ru.eldario.onlinerussia.ui.service

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.AsyncTask
import android.os.Binder
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.util.Log
import android.webkit.MimeTypeMap

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson
import com.hzy.libp7zip.P7ZipApi

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

import kotlin.io.deleteRecursively

import pub.devrel.easypermissions.EasyPermissions

import ru.eldario.onlinerussia.MAIN_RECEIVER
import ru.eldario.onlinerussia.R
import ru.eldario.onlinerussia.SharedPref
import ru.eldario.onlinerussia.UPDATE_INSTALL_FRAGMENT_UI
import ru.eldario.onlinerussia.models.DefaultCfgs
import ru.eldario.onlinerussia.models.SampFile
import ru.eldario.onlinerussia.ui.InstallFragment

class UpdateFilesService : Service() {

    /**
     * Notification channel id, used both when the channel is created on API 26+ and when the
     * foreground notification is built; the two must match or the notification has no channel.
     */
    private val CHANNEL_ID = "ForegroundService Online Russia"
    /**
     * Source and target name for the main download that processAll and the type 1 unpack start as
     * download type 3 with apk set.
     */
    private var url = ""
    private var filename = ""
    /**
     * Source and target name of the archive that processAll downloads as type 1 and unpacks from
     * the public Downloads directory.
     */
    private var cache_url = ""
    private var cache_filename = ""
    private var is_update_launcher = false
    /**
     * These flags come from setData, are copied into every MAIN_RECEIVER broadcast and steer some
     * branches; download_configs also suppresses the foreground notification and stopForeground.
     */
    private var is_main_update_launcher = false
    private var is_update_game = false
    private var download_samp_files = false
    private var download_configs = false
    /**
     * When true, processAll skips the archive step and goes straight to the type 3 download.
     */
    private var continueDownload = false
    /**
     * Hold only the most recently started download; an earlier thread keeps running on its own
     * DownloadProcess after these are reassigned.
     */
    private lateinit var downloadThreadR: Thread
    private lateinit var downloadThread: DownloadProcess
    /**
     * Instance-level guard so processAll runs its chain at most once per service instance, in
     * addition to the shared-preference flag.
     */
    private var inProgress = false
    private var is_update = false
    private var is_full = false
    /**
     * Watchdog created in onCreate; onDestroy cancels it so it cannot call stopService on a
     * destroyed service.
     */
    var timer: CountDownTimer? = null
    /**
     * Set by P7ZipCommand around extraction; while true the watchdog keeps the service alive
     * regardless of lastActionTime.
     */
    var unzipping = false
    /**
     * Set once the first download with apk set starts; nothing in this class clears it, so a
     * second such download in the same instance is refused.
     */
    var apkDownloading = false

    /**
     * Refreshed by nearly every step and by every poll of a running download; the watchdog
     * compares it with the clock to detect an idle service.
     */
    var lastActionTime = System.currentTimeMillis()
    var sharedPref: SharedPref? = null

    /**
     * Holds the current extraction task so that only one reference to it is kept while it runs.
     */
    private var p7ZipCommand: P7ZipCommand? = null

    /**
     * Download type whose success statusMessage last handled; because polling loops report
     * STATUS_SUCCESSFUL on every pass, this keeps the same type from chaining its next step twice.
     */
    var lastSuccessDownloadType: Int = 0

    /**
     * Per-type start guards for downloadFile: 0 means not started, 1 means started; nothing in
     * this class resets them to 0.
     */
    var isCacheLoaded: Int = 0
    var isSampFilesLoaded: Int = 0
    var isApkLoaded: Int = 0
    var isUpdateApkLoaded: Int = 0
    var isUpdateLauncherLoaded: Int = 0
    var isDefaultCfgsLoaded: Int = 0

    /**
     * Returned by onBind so bound clients get this instance directly.
     */
    private val mBinder: MyLocalBinder = MyLocalBinder()

    /**
     * Names of downloads a DownloadProcess is handling; run refuses a name already present, and
     * the type 4 branch removes its entry when done.
     */
    var downloadingFilename: ArrayList<String> = ArrayList()

    /**
     * A missing string extra becomes the text "null", because the nullable String is turned into
     * text with toString; for example, an intent without "url" sets url to "null".
     */
    fun setData(intent : Intent) {
        url = (intent.getStringExtra("url") as String?).toString()
        filename = (intent.getStringExtra("filename") as String?).toString()
        is_update_launcher = intent.getBooleanExtra("is_update_launcher", false)
        is_main_update_launcher = intent.getBooleanExtra("is_main_update_launcher", false)
        is_update_game = intent.getBooleanExtra("is_update_game", false)
        download_samp_files = intent.getBooleanExtra("download_samp_files", false)
        download_configs = intent.getBooleanExtra("download_configs",false)
        continueDownload = intent.getBooleanExtra("continueDownload", false)
        cache_url = (intent.getStringExtra("cache_url") as String?).toString()
        cache_filename = (intent.getStringExtra("cache_filename") as String?).toString()
        is_full = intent.getBooleanExtra("is_full", false)
        is_update = intent.getBooleanExtra("is_update", false)
    }

    /**
     * Sends two local broadcasts per call: one to the install screen with progress details and one
     * to MAIN_RECEIVER with the flags. The return value of the first one decides whether this
     * service must drive the next step itself. Called from polling loops, so it can run many times
     * for one download.
     */
    private fun statusMessage(status: Int, apk: Boolean, downloadType: Int, filename2: String) {
        // Rewritten on every report so that other components keep seeing the service as busy while
        // it reports.
        sharedPref?.saveBoolean(SharedPref.SERVICE_IN_PROGRESS, true)
        lastActionTime = System.currentTimeMillis()
        val updateIntent = Intent(UPDATE_INSTALL_FRAGMENT_UI)
        updateIntent.putExtra("status", status)
        updateIntent.putExtra("apk", apk)
        updateIntent.putExtra("downloadType", downloadType)
        updateIntent.putExtra("filename2", filename2)
        updateIntent.putExtra("lastSuccessDownloadType", lastSuccessDownloadType)
        // LocalBroadcastManager returns false when no registered receiver matched, meaning the
        // install screen is not listening.
        var sendUpdateUI = LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent)

        val updateUI = Intent(MAIN_RECEIVER)
        updateUI.putExtra("inProgress", true)
        updateUI.putExtra("is_update_launcher", is_update_launcher)
        updateUI.putExtra("is_main_update_launcher", is_main_update_launcher)
        updateUI.putExtra("is_update_game", is_update_game)
        updateUI.putExtra("download_samp_files", download_samp_files)
        updateUI.putExtra("download_configs", download_configs)
        updateUI.putExtra("status", status)
        updateUI.putExtra("downloadType", downloadType)
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateUI)

        // Nobody listens to the install screen: continue the download chain from the service itself
        if (!sendUpdateUI && status == DownloadManager.STATUS_SUCCESSFUL) {
            // A successful download flagged apk ends the whole chain; startFinishActivity also
            // stops the service.
            if (apk) {
                startFinishActivity()
            } else if (lastSuccessDownloadType != downloadType) {
                lastSuccessDownloadType = downloadType
                // Example: a type 4 config download succeeds with no screen listening; if
                // download_configs is false the type 3 main download follows, otherwise the
                // service stops.
                if (downloadType == 4) {
                    if (!download_configs)
                        downloadFile(url, filename, true, 3)
                    else
                        stopService()
                } else if (downloadType == 7) {
                    stopService()
                } else {
                    // Any other type is treated as an archive named filename2 in the public
                    // Downloads directory; it is unpacked, and P7ZipCommand decides what follows.
                    unzip(downloadType, filename2)
                }
            }
        }
    }

    /**
     * Clears the shared busy flag before stopping so that a later processAll can start again.
     * stopForeground is skipped for configs-only runs because no foreground notification was
     * posted for them.
     */
    fun stopService() {
        sharedPref?.saveBoolean(SharedPref.SERVICE_IN_PROGRESS, false)
        if (!download_configs)
            stopForeground(true)
        stopSelf()
    }

    /**
     * Entry point of the install chain; callers must run setData first, since the branches read
     * cache_filename, continueDownload, url and filename. The preference check keeps a second
     * start from running while another run holds SERVICE_IN_PROGRESS.
     */
    fun processAll() {
        lastActionTime = System.currentTimeMillis()
        if (!inProgress) {
            if (!sharedPref!!.loadBoolean(SharedPref.SERVICE_IN_PROGRESS)) {
                inProgress = true
                sharedPref?.saveBoolean(SharedPref.SERVICE_IN_PROGRESS, true)
                // Game files are checked before the cache archive is looked up in the Downloads
                // directory.
                InstallFragment.checkGameFiles(this)
                if (!InstallFragment.isFileExist(directory, cache_filename) && !continueDownload) {
                    // The cache archive is missing and this is a fresh start, so it is downloaded
                    // as type 1; its success later triggers unpacking.
                    downloadFile(cache_url, cache_filename, false, 1)
                } else if (InstallFragment.isFileExist(
                        directory,
                        cache_filename
                    ) && !continueDownload
                ) {
                    // The archive is already present, so it is unpacked straight into the game
                    // directory under type 1; when P7ZipCommand finishes, the type 3 download
                    // begins.
                    p7ZipCommand = P7ZipCommand(
                        directory + cache_filename,
                        android.os.Environment.getExternalStorageDirectory()
                            .toString() + File.separator + InstallFragment.DIRECTORY_PATH,
                        1
                    )
                    p7ZipCommand!!.execute()
                } else if (InstallFragment.isFileExist(
                        directory,
                        cache_filename
                    ) && !is_full && !continueDownload
                ) {
                    p7ZipCommand = P7ZipCommand(
                        directory + cache_filename,
                        android.os.Environment.getExternalStorageDirectory()
                            .toString() + File.separator + InstallFragment.DIRECTORY_PATH,
                        1
                    )
                    p7ZipCommand!!.execute()
                } else if (continueDownload) {
                    // Resuming skips the archive entirely and goes to the main type 3 download
                    // with apk set.
                    downloadFile(url, filename, true, 3)
                } else {
                    startFinishActivity()
                }
            }
        }
    }

    /**
     * Clears the busy flag before the broadcast so the receiver already sees the service as idle,
     * then tells the install screen to show its finish step and stops the service.
     */
    private fun startFinishActivity() {
        lastActionTime = System.currentTimeMillis()
        sharedPref?.saveBoolean(SharedPref.SERVICE_IN_PROGRESS, false)
        val updateIntent = Intent(UPDATE_INSTALL_FRAGMENT_UI)
        updateIntent.putExtra("startFinishActivity", true)
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent)
        stopService()
    }

    /**
     * Cancelling the timer first stops the watchdog from firing on a dead service; the busy flag
     * is cleared so a new instance can run processAll.
     */
    override fun onDestroy() {
        timer?.cancel()
        lastActionTime = System.currentTimeMillis()
        sharedPref?.saveBoolean(SharedPref.SERVICE_IN_PROGRESS, false)
        super.onDestroy()
    }

    /**
     * Progress goes only to the install screen; unlike statusMessage, it neither sets the busy
     * flag nor chains the next step.
     */
    private fun updateDownloadProgress(bytesTotal: Int, bytesDownloaded: Int, dl_progress: Int) {
        lastActionTime = System.currentTimeMillis()
        val updateIntent = Intent(UPDATE_INSTALL_FRAGMENT_UI)
        updateIntent.putExtra("bytesTotal", bytesTotal)
        updateIntent.putExtra("bytesDownloaded", bytesDownloaded)
        updateIntent.putExtra("dlProgress", dl_progress)
        updateIntent.putExtra("updateDownloadProgress", true)
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent)
    }

    /**
     * Records the start guard for the type, clears any earlier copy of a file flagged apk from
     * Downloads, then hands all parameters to a fresh DownloadProcess on a new thread. The call
     * returns at once, and results arrive through statusMessage. sampFiles is needed only for type
     * 7, whose loop requires it to be non-null.
     */
    fun downloadFile(urlDownload: String, filename: String, apk: Boolean, downloadType: Int, sampFiles: ArrayList<SampFile>? = null) {
        // Each kind of download is started at most once per service instance
        if (downloadType == 1 && isCacheLoaded == 0) {
            isCacheLoaded = 1
        } else if (downloadType == 1 && isCacheLoaded == 1) {
            return
        }
        // Types 2, 7 without apk and 61 without apk share isSampFilesLoaded; for example, after a
        // type 7 start, a later type 2 call returns here at once.
        if (downloadType == 2 && isSampFilesLoaded == 0) {
            isSampFilesLoaded = 1
        } else if (downloadType == 2 && isSampFilesLoaded == 1) {
            return
        }
        // Types 6, 61 and 3 are guarded only when apk is true; a call of those types with apk
        // false falls through without any guard.
        if (downloadType == 6 && apk && isUpdateLauncherLoaded == 0) {
            isUpdateLauncherLoaded = 1
        } else if (downloadType == 6 && apk && isUpdateLauncherLoaded == 1) {
            return
        }
        if (downloadType == 61 && apk && isUpdateApkLoaded == 0) {
            isUpdateApkLoaded = 1
        } else if (downloadType == 61 && apk && isUpdateApkLoaded == 1) {
            return
        }
        if (downloadType == 61 && !apk && isSampFilesLoaded == 0) {
            isSampFilesLoaded = 1
        } else if (downloadType == 61 && !apk && isSampFilesLoaded == 1) {
            return
        }
        if (downloadType == 7 && !apk && isSampFilesLoaded == 0) {
            isSampFilesLoaded = 1
        } else if (downloadType == 7 && !apk && isSampFilesLoaded == 1) {
            return
        }
        if (downloadType == 3 && apk && isApkLoaded == 0) {
            isApkLoaded = 1
        } else if (downloadType == 3 && apk && isApkLoaded == 1) {
            return
        }
        if (downloadType == 4 && apk && isDefaultCfgsLoaded == 0) {
            isDefaultCfgsLoaded = 1
        } else if (downloadType == 4 && apk && isDefaultCfgsLoaded == 1) {
            return
        }
        Log.i("mainLogs", "UpdateFilesService: downloadFile()2: download_configs=$download_configs, isDefaultCfgsLoaded=$isDefaultCfgsLoaded")
        lastActionTime = System.currentTimeMillis()
        // Same path as directory in the companion: the public Downloads folder with a trailing
        // separator.
        val dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).toString() + File.separator
        if (apk) {
            val apkFile = File(dir, filename)
            if (apkFile.exists()) {
                apkFile.delete()
            }
        }
        // A new Runnable per call keeps each download's apk, type, url, name and downloading flag
        // separate from any thread still running.
        downloadThread = DownloadProcess()
        downloadThread.setApk(apk)
        downloadThread.setDownloadType(downloadType)
        downloadThread.setUrlDownload(urlDownload)
        downloadThread.setFileName(filename)
        downloadThread.setSampFiles(sampFiles)
        downloadThreadR = Thread(downloadThread)
        downloadThreadR.start()
    }

    companion object{
        /**
         * Staging directory for every DownloadManager target, with a trailing separator so a file
         * name can be appended directly.
         */
        val directory =
            android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
                .toString() + File.separator
        val rockStarDir =
            android.os.Environment.getExternalStorageDirectory()
                .toString() + File.separator + InstallFragment.DIRECTORY_PATH + "data/ru.eldario.onlinerussia.files/"
        val rockStarDirData =
            android.os.Environment.getExternalStorageDirectory()
                .toString() + File.separator + InstallFragment.DIRECTORY_PATH + "data/com.rockstargames.crmp/"
        /**
         * ContextCompat starts the service as a foreground service on API 26+; onCreate must then
         * call startForeground, which it does unless the download_configs preference is set.
         */
        fun startService(context: Context, message: String) {
            val startIntent = Intent(context, UpdateFilesService::class.java)
            startIntent.putExtra("inputExtra", message)
            ContextCompat.startForegroundService(context, startIntent)
        }
    }

    /**
     * An indeterminate progress bar is shown because the notification carries no percentage.
     * Reusing id 1 replaces the current notification instead of adding another one. Nothing is
     * posted during configs-only runs.
     */
    fun startForegroundNotification(title: String) {
        if (!download_configs) {
            val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.logo)
                .setProgress(0, 0, true)
                .build()
            startForeground(1, notification)
        }
    }

    /**
     * Reads the download_configs preference instead of the field, because setData has not run yet
     * when the service is created.
     */
    override fun onCreate() {
        super.onCreate()
        sharedPref = SharedPref.getInstance(this)
        lastActionTime = System.currentTimeMillis()
        inProgress = false
        // Clears any busy flag left by an earlier instance so processAll can start in this one.
        sharedPref!!.saveBoolean(SharedPref.SERVICE_IN_PROGRESS, false)
        if (!sharedPref!!.loadBoolean("download_configs")) {
            createNotificationChannel()
            startForegroundNotification("Загрузка файлов ...")
        }
        // Watchdog: reports unpacking to the UI and stops the service after 100 s without activity
        timer = object: CountDownTimer(259200000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                // Extraction reports no progress of its own, so each tick refreshes lastActionTime
                // and tells both receivers that unpacking is running.
                if (unzipping){
                    lastActionTime = System.currentTimeMillis()
                    sharedPref?.saveBoolean(SharedPref.SERVICE_IN_PROGRESS, true)
                    val updateIntent = Intent(UPDATE_INSTALL_FRAGMENT_UI)
                    updateIntent.putExtra("P7ZipCommandonPreExecute", true)
                    LocalBroadcastManager.getInstance(this@UpdateFilesService).sendBroadcast(updateIntent)

                    val updateUI = Intent(MAIN_RECEIVER)
                    updateUI.putExtra("inProgress", true)
                    updateUI.putExtra("P7ZipCommandonPreExecute", true)
                    LocalBroadcastManager.getInstance(this@UpdateFilesService).sendBroadcast(updateUI)
                } else if (System.currentTimeMillis() - lastActionTime > 100000) {
                    stopService()
                    this.cancel()
                }
            }

            override fun onFinish() {

            }
        }.start()
    }

    /**
     * Reads no extras from the start intent; the download settings arrive only through setData.
     * START_NOT_STICKY keeps the system from recreating the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        sharedPref = SharedPref.getInstance(this)
        lastActionTime = System.currentTimeMillis()
        return START_NOT_STICKY
    }

    /**
     * Unpacks filename2 from the public Downloads directory into the game directory. downloadType
     * is passed through so that onPostExecute can choose the next step.
     */
    fun unzip(downloadType: Int, filename2: String) {
        lastActionTime = System.currentTimeMillis()
        p7ZipCommand = P7ZipCommand(
            android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).toString() + File.separator + filename2,
            android.os.Environment.getExternalStorageDirectory()
                .toString() + File.separator + InstallFragment.DIRECTORY_PATH,
            downloadType)
        p7ZipCommand!!.execute()
    }

    /**
     * Extracts a 7z archive on a background thread with P7ZipApi. It marks the service as
     * unpacking while it runs and, once done, deletes the archive and starts the next step for its
     * type.
     */
    @SuppressLint("StaticFieldLeak")
    inner class P7ZipCommand(
        private val _7zipFile: String,
        private val _location: String,
        private val downloadType: Int
    ): AsyncTask<String, String, String>() {
        /**
         * Runs on the main thread before extraction; setting unzipping here keeps the watchdog
         * from stopping the service during a long unpack.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            unzipping = true
            lastActionTime = System.currentTimeMillis()
            val string = getString(R.string.unpack_cache_title)
            startForegroundNotification(string)
        }

        override fun doInBackground(vararg strings: String): String? {
            // The command string is built by InstallFragment from the archive path and target
            // directory; the numeric result of the native call is returned as text.
            val cmd =  InstallFragment.getExtractCmd(_7zipFile, _location)
            val ret = P7ZipApi.executeCommand(cmd)
            return ret.toString()
        }

        /**
         * The archive is deleted whatever the extraction returned. Type 1 then starts the type 3
         * download with apk set, type 61 finishes the chain, and other types stop here.
         */
        override fun onPostExecute(message: String) {
            super.onPostExecute(message)
            unzipping = false
            lastActionTime = System.currentTimeMillis()
            // Switches the foreground notification back from the unpack title to the download
            // title.
            startForegroundNotification("Загрузка файлов ...")
            val zipFile = File(_7zipFile)
            if (zipFile.exists()) {
                zipFile.delete()
            }
            val updateIntent = Intent(UPDATE_INSTALL_FRAGMENT_UI)
            updateIntent.putExtra("P7ZipCommandononPostExecute", true)
            LocalBroadcastManager.getInstance(this@UpdateFilesService).sendBroadcast(updateIntent)

            if (downloadType == 1) {
                downloadFile(url, filename, true, 3)
            } else if (downloadType == 61){
                startFinishActivity()
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }
    inner class MyLocalBinder : Binder() {
        fun getService() : UpdateFilesService {
            return this@UpdateFilesService
        }
    }

    /**
     * Runs one download job on its own thread. Type 4 loops over the configs stored in
     * preferences, and type 7 loops over the sampFiles list. Any other type makes a single
     * request, in two branches depending on whether apk is set. Each job enqueues DownloadManager
     * requests into the public Downloads folder and polls them until they succeed or fail.
     */
    inner class DownloadProcess : Runnable {

        private var apk = false
        private var downloadType = 0
        private var sampFiles: ArrayList<SampFile>? = null
        private var urlDownload: String? = null

        /**
         * Loop condition of the polling loops; the type 4 and type 7 branches set it to true again
         * for each file.
         */
        var downloading = true
        private var filename: String = ""

        fun setFileName(filename: String) {
            this.filename = filename
        }

        fun setUrlDownload(urlDownload: String?) {
            this.urlDownload = urlDownload
        }

        fun setApk(apk: Boolean) {
            this.apk = apk
        }

        fun setDownloadType(downloadType: Int) {
            this.downloadType = downloadType
        }

        fun setSampFiles(sampFiles: ArrayList<SampFile>?) {
            this.sampFiles = sampFiles
        }

        @SuppressLint("Range")
        override fun run() {
            // Without storage write permission the thread ends silently and reports nothing, so
            // the watchdog stops the service after the idle time.
            if (!EasyPermissions.hasPermissions(
                    this@UpdateFilesService,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                return
            }
            lastActionTime = System.currentTimeMillis()
            // The type 4 and type 7 branches run only if no other thread is already handling the
            // same name; a duplicate falls into the else branch, where its apk or non-apk test
            // refuses it as well.
            if (downloadType == 4 && !downloadingFilename.contains(filename)) {
                downloadingFilename.add(filename)
                // filename is overwritten for each config inside the loop, so the original name is
                // kept here for removal from downloadingFilename afterwards.
                val configsName = filename
                val defaultCfgs = Gson().fromJson(
                    SharedPref.getInstance(this@UpdateFilesService)
                        .loadString(SharedPref.CACHE_DEFAULT_CFGS), DefaultCfgs::class.java
                )
                for (i in defaultCfgs.defaultCfgs) {
                    downloading = true
                    urlDownload = i.url.toString()
                    // The local name is the last URL segment, for example "cfg/main.ini" gives
                    // "main.ini"; i.url must be non-null or the thread ends with an exception.
                    filename = i.url!!.split("/").last()
                    val gameDir = android.os.Environment.getExternalStorageDirectory().toString() + File.separator + InstallFragment.DIRECTORY_PATH
                    // Both the staging file and the final target must resolve strictly below their
                    // base directories. For example, a name of ".." or an i.path containing
                    // "../../" resolves outside them, and that entry is skipped.
                    if (!isInsideDir(directory, File(directory + filename)) ||
                        !isInsideDir(gameDir, File(gameDir + i.path + filename))
                    ) {
                        continue
                    }
                    try {
                        if (EasyPermissions.hasPermissions(
                                this@UpdateFilesService,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                        ) {
                            // An earlier file or folder with the same name in Downloads is removed
                            // before the request is queued.
                            val dir = File(directory + filename)
                            if (dir.exists()) {
                                dir.deleteRecursively()
                            }
                        }
                    } catch (e: Exception) { }
                    val request =
                        DownloadManager.Request(Uri.parse(urlDownload))
                    // The MIME type is guessed from the URL extension; for an unknown extension
                    // the lookup gives null.
                    val mimeTypeMap = MimeTypeMap.getSingleton()
                    val mimeString = mimeTypeMap.getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(urlDownload)
                    )
                    request.setMimeType(mimeString)
                    request.setAllowedOverRoaming(false)
                    request.setDescription(filename)
                    request.setTitle(filename)
                    request.allowScanningByMediaScanner()
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    request.setDestinationInExternalPublicDir(
                        android.os.Environment.DIRECTORY_DOWNLOADS,
                        filename
                    )
                    val manager =
                        getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val downloadId = manager.enqueue(request)
                    var bytes_downloaded: Int
                    // Polls DownloadManager for this id; exceptions from any poll, including a
                    // cursor with no row or a total size of zero, are swallowed and the loop polls
                    // again.
                    while (downloading) {
                        lastActionTime = System.currentTimeMillis()
                        try {
                            val q = DownloadManager.Query()
                            q.setFilterById(downloadId)
                            val cursor: Cursor = manager.query(q)
                            // A missing row ends the loop after this pass; the getInt call that
                            // follows then throws and is caught.
                            if (!cursor.moveToFirst()) downloading = false
                            bytes_downloaded =
                                cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                            val bytes_total =
                                cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                                downloading = false
                            }
                            // Computed in Long to avoid Int overflow: 500,000,000 bytes of
                            // 1,000,000,000 gives 50; a zero total throws ArithmeticException, and
                            // that poll is skipped.
                            val dl_progress = ((bytes_downloaded * 100L) / bytes_total).toInt()
                            if (cursor.moveToFirst()) {
                                val status =
                                    cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                                updateDownloadProgress(bytes_total, bytes_downloaded, dl_progress)
                                when (status) {
                                    // A failed config leaves the while loop only; the for loop
                                    // goes on with the next config.
                                    DownloadManager.STATUS_FAILED -> {
                                        downloading = false
                                        break
                                    }
                                    DownloadManager.STATUS_SUCCESSFUL -> {
                                        val initialFile = File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).toString() + File.separator + filename)
                                        // On success the file is renamed from Downloads to the
                                        // game directory plus i.path plus the name, and missing
                                        // parent folders are created first.
                                        val dir = File(android.os.Environment.getExternalStorageDirectory().toString() + File.separator + InstallFragment.DIRECTORY_PATH + i.path + filename)
                                        dir.parentFile?.mkdirs()
                                        initialFile.renameTo(dir)
                                    }
                                }
                            }
                            cursor.close()
                        } catch (e: Exception) { }
                    }
                }
                downloadingFilename.remove(configsName)
                // Reported after all configs, with apk and the last config's name. When no screen
                // listens, statusMessage takes the type 4 path, though the service is stopped
                // right after in any case.
                statusMessage(DownloadManager.STATUS_SUCCESSFUL, apk, downloadType, filename)
                stopService()
            } else if (downloadType == 7 && !downloadingFilename.contains(filename)) {
                downloadingFilename.add(filename)
                // Announced as running before the first file, so both receivers know a multi-file
                // job has started.
                statusMessage(
                    DownloadManager.STATUS_RUNNING,
                    apk,
                    downloadType,
                    filename
                )
                // sampFiles must be non-null for type 7; only downloadFile's optional argument
                // provides it.
                for (i in sampFiles!!) {
                    downloading = true
                    urlDownload = i.url
                    filename = i.name
                    val gameDir = android.os.Environment.getExternalStorageDirectory().toString() + File.separator + InstallFragment.DIRECTORY_PATH
                    // i.path holds the full relative path including the name; removing the name
                    // gives the target folder, for example "files/data/a.txt" with name "a.txt"
                    // gives "files/data/". Every occurrence of the name is removed, not only the
                    // last one.
                    if (!isInsideDir(directory, File(directory + filename)) ||
                        !isInsideDir(gameDir, File(gameDir + i.path.replace(filename, "") + filename))
                    ) {
                        continue
                    }
                    try {
                        if (EasyPermissions.hasPermissions(
                                this@UpdateFilesService,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                        ) {
                            val dir = File(directory + filename)
                            if (dir.exists()) {
                                dir.deleteRecursively()
                            }
                        }
                    } catch (e: Exception) { }
                    val request = DownloadManager.Request(Uri.parse(urlDownload))
                    val mimeTypeMap = MimeTypeMap.getSingleton()
                    val mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(urlDownload))
                    request.setMimeType(mimeString)
                    request.setAllowedOverRoaming(false)
                    request.setDescription(filename)
                    request.setTitle(filename)
                    request.allowScanningByMediaScanner()
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    request.setDestinationInExternalPublicDir(
                        android.os.Environment.DIRECTORY_DOWNLOADS,
                        filename
                    )
                    val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val downloadId = manager.enqueue(request)
                    var bytes_downloaded: Int
                    while (downloading) {
                        lastActionTime = System.currentTimeMillis()
                        val cursor: Cursor
                        // Queries are split into separate try blocks, and each failure continues
                        // the loop, which retries the query for the same id.
                        try {
                            val q = DownloadManager.Query()
                            q.setFilterById(downloadId)
                            cursor = manager.query(q)
                            if (!cursor.moveToFirst()) downloading = false
                            bytes_downloaded =
                                cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        } catch (e: Exception) {
                            continue
                        }
                        val bytes_total: Int
                        val status: Int
                        try {
                            bytes_total =
                                cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                            status =
                                cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        } catch (e: Exception) { continue }
                        // Success ends the loop after this pass, once the file below has been
                        // moved.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                             try {
                                 downloading = false
                             } catch (e: Exception) { continue }
                        }
                        try {
                            val dl_progress = ((bytes_downloaded * 100L) / bytes_total).toInt()
                            if (cursor.moveToFirst()) {
                                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                                updateDownloadProgress(bytes_total, bytes_downloaded, dl_progress)
                                when (status) {
                                    DownloadManager.STATUS_FAILED -> {
                                        downloading = false
                                        break
                                    }
                                    DownloadManager.STATUS_SUCCESSFUL -> {
                                        // The target folder is created before the move, and
                                        // moveFile then copies the file from Downloads and deletes
                                        // the source.
                                        val sampObb = File(android.os.Environment.getExternalStorageDirectory().toString() + File.separator + InstallFragment.DIRECTORY_PATH + i.path.replace(filename, ""))
                                        if (!sampObb.exists()) {
                                            sampObb.mkdirs()
                                        }
                                        moveFile(
                                            android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).toString() + File.separator,
                                            android.os.Environment.getExternalStorageDirectory().toString() + File.separator + InstallFragment.DIRECTORY_PATH + i.path.replace(filename, ""),
                                            filename
                                        )
                                    }
                                }
                            }
                            cursor.close()
                        } catch (e: Exception) {

                        }
                    }
                }
                // Reported once after the whole list; with no screen listening, statusMessage
                // stops the service for type 7, and this thread stops it too.
                statusMessage(DownloadManager.STATUS_SUCCESSFUL, apk, downloadType, filename)
                stopService()
            } else {
                Log.i("mainLogs", "UpdateFilesService: DownloadProcess:,downloadingFilename=$downloadingFilename, filename=$filename, downloadType=$downloadType, apk=$apk, apkDownloading=$apkDownloading")
                // Only one download flagged apk can run per service instance, because
                // apkDownloading stays true; a name already being handled is refused too.
                if (apk && !apkDownloading && !downloadingFilename.contains(filename)) {
                    downloadingFilename.add(filename)
                    apkDownloading = true
                    try {
                        Log.i("mainLogs","MA: DownloadProcess:" + directory + ", check and delete unnecessary files, WRITE_EXTERNAL_StORAGE=${EasyPermissions.hasPermissions(
                            this@UpdateFilesService,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)}")
                        if (EasyPermissions.hasPermissions(
                                this@UpdateFilesService,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                        ) {
                            val dir = File(directory + filename)
                            Log.i("mainLogs","MA: DownloadProcess:" + directory + ", check and delete unnecessary files: exists=${dir.exists()}, isDirectory=${dir.isDirectory}")
                            if (dir.exists()) {
                                val deleted = dir.deleteRecursively()
                                Log.i("mainLogs","MA: DownloadProcess:" + directory + ", check and delete unnecessary files: deleted=$deleted")
                            }
                        }
                    } catch (e: Exception) {
                        Log.i("mainLogs","MA: DownloadProcess:" + directory + ", check and delete unnecessary files: ERROR=$e")
                    }
                    val request =
                        DownloadManager.Request(Uri.parse(urlDownload))
                    val mimeTypeMap = MimeTypeMap.getSingleton()
                    val mimeString = mimeTypeMap.getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(urlDownload)
                    )
                    request.setMimeType(mimeString)
                    request.setAllowedOverRoaming(false)
                    request.setDescription(filename)
                    request.setTitle(filename)
                    request.allowScanningByMediaScanner()
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    request.setDestinationInExternalPublicDir(
                        android.os.Environment.DIRECTORY_DOWNLOADS,
                        filename
                    )
                    val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val downloadId = manager.enqueue(request)
                    var status: Int
                    var bytes_downloaded: Int
                    var bytes_total: Int
                    // This loop does not refresh lastActionTime directly; statusMessage and
                    // updateDownloadProgress refresh it on each pass that reads a row.
                    while (downloading) {
                        try {
                            val q = DownloadManager.Query()
                            q.setFilterById(downloadId)
                            val cursor: Cursor = manager.query(q)
                            if (!cursor.moveToFirst()) downloading = false
                            bytes_downloaded =
                                cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                            bytes_total =
                                cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                            // Either final state ends polling after this pass, so the final status
                            // still reaches statusMessage.
                            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) in listOf(DownloadManager.STATUS_SUCCESSFUL, DownloadManager.STATUS_FAILED)) {
                                downloading = false
                            }

                            val dl_progress = ((bytes_downloaded * 100L) / bytes_total).toInt()
                            if (cursor.moveToFirst()) {
                                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                                updateDownloadProgress(bytes_total, bytes_downloaded, dl_progress)
                                // Reported on every pass, so statusMessage sees STATUS_SUCCESSFUL
                                // at least once and, with no screen listening, calls
                                // startFinishActivity for an apk.
                                statusMessage(status, apk, downloadType, filename)
                            }
                            cursor.close()
                        } catch (e: Exception) {

                        }
                    }
                } else if (!apk && !downloadingFilename.contains(filename)) {
                    downloadingFilename.add(filename)
                    try {
                        if (EasyPermissions.hasPermissions(
                                this@UpdateFilesService,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                        ) {
                            val dir = File(directory + filename)
                            if (dir.exists()) {
                                dir.deleteRecursively()
                            }
                        }
                    } catch (e: Exception) { }
                    val request =
                        DownloadManager.Request(Uri.parse(urlDownload))
                    val mimeTypeMap = MimeTypeMap.getSingleton()
                    val mimeString = mimeTypeMap.getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(urlDownload)
                    )
                    request.setMimeType(mimeString)
                    request.setAllowedOverRoaming(false)
                    request.setDescription(filename)
                    request.setTitle(filename)
                    request.allowScanningByMediaScanner()
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    request.setDestinationInExternalPublicDir(
                        android.os.Environment.DIRECTORY_DOWNLOADS,
                        filename
                    )
                    val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val downloadId = manager.enqueue(request)
                    var status: Int
                    var bytes_downloaded: Int
                    var bytes_total: Int
                    while (downloading) {
                        try {
                            val q = DownloadManager.Query()
                            q.setFilterById(downloadId)
                            val cursor: Cursor = manager.query(q)
                            if (!cursor.moveToFirst()) downloading = false
                            bytes_downloaded =
                                cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                            bytes_total =
                                cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) in listOf(DownloadManager.STATUS_SUCCESSFUL, DownloadManager.STATUS_FAILED)) {
                                downloading = false
                            }

                            val dl_progress = ((bytes_downloaded * 100L) / bytes_total).toInt()
                            if (cursor.moveToFirst()) {
                                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                                updateDownloadProgress(bytes_total, bytes_downloaded, dl_progress)
                                // On success with no screen listening, statusMessage unpacks the
                                // file, except for types 4 and 7, which it handles separately.
                                statusMessage(status, apk, downloadType, filename)
                            }
                            cursor.close()
                        } catch (e: Exception) {

                        }
                    }
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. Only files strictly
     * below the base pass: the base itself fails the check because the separator is appended. Any
     * exception while resolving paths counts as outside.
     */
    private fun isInsideDir(baseDir: String, target: File): Boolean {
        return try {
            val base = File(baseDir).canonicalPath
            target.canonicalPath.startsWith(base + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Copies the file in 1 KiB chunks into outputPath, creating the folder if needed, then deletes
     * the source. Any exception is swallowed, and the source is deleted only if the whole copy
     * succeeded. Both paths must end with a separator, because the name is appended directly.
     */
    private fun moveFile(inputPath: String, outputPath: String, fileName: String) {
        var `in`: InputStream? = null
        var out: OutputStream? = null
        try {
            val dir = File(outputPath)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            `in` = FileInputStream(inputPath + fileName)
            out = FileOutputStream(outputPath + fileName)
            val buffer = ByteArray(1024)
            var read: Int
            while (`in`.read(buffer).also { read = it } != -1) {
                out.write(buffer, 0, read)
            }
            `in`.close()
            out.flush()
            out.close()
            File(inputPath + fileName).delete()
        } catch (fnfe1: FileNotFoundException) {
        } catch (e: Exception) {
        }
    }

    /**
     * Notification channels exist only on API 26 and later; on older versions the notification
     * builder ignores the channel id, so nothing is created.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager!!.createNotificationChannel(serviceChannel)
        }
    }
}
