package ru.eldario.onlinerussia

import android.Manifest
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.FirebaseApp
import com.google.gson.Gson
import java.io.File
import java.net.URL
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import ru.eldario.onlinerussia.ui.HomeActivity
import ru.eldario.onlinerussia.ui.service.UpdateFilesService
import stubs.BackendServer

/**
 * Test harness that acts for the device where Robolectric does not: Firebase's init provider,
 * granted permissions, external storage at a fixed place with free space, the install permission,
 * the game's package record, creating and binding the service the app starts, the download
 * manager's downloads and the main looper. The backend is the stand-in server in stubs/.
 * Nothing in src/main changes for it.
 */
object Device {
    const val GAME = HomeActivity.GTASA_PACKAGE_NAME

    private var server: BackendServer? = null

    /** The backend stand-in, started on first use and taken as the JVM's HTTP proxy */
    val backend: BackendServer
        get() = server ?: BackendServer(File(System.getProperty("stubs.dir", "../stubs"), "backend/data"))
            .useAsProxy().also { server = it }

    /** Stops the backend, as when the network is gone; the next boot starts it again */
    fun stopBackend() {
        server?.close()
        server = null
    }

    val storage = File(System.getProperty("target.dir", "target"), "device/sdcard").absoluteFile
    val downloads = File(storage, Environment.DIRECTORY_DOWNLOADS)
    val gameDir = File(storage, "Android/data/$GAME")
    val ini = File(gameDir, "files/SAMP/samp_settings.ini")

    val app get() = RuntimeEnvironment.getApplication()

    /** A device with empty storage, the given free space, and the launcher's permissions granted */
    fun boot(freeMegabytes: Int = 4096) {
        backend
        storage.deleteRecursively()
        downloads.mkdirs()
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowStatFs.registerStats(downloads, freeMegabytes * 256, freeMegabytes * 256, freeMegabytes * 256)
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app)
        shadowOf(app).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.REQUEST_DELETE_PACKAGES
        )
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        SharedPref.getInstance(app).clearAll()
        // a new process: the last test's receivers must not hear this one's service, nor its ini stay loaded
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        HomeActivity.ini = null
        val created = Robolectric.buildService(UpdateFilesService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, UpdateFilesService::class.java), created.onBind(Intent())
        )
    }

    /** The game client as the package installer leaves it, with the game files of the backend's list */
    fun installGame(versionCode: Int = 116, withIni: Boolean = true, withFiles: Boolean = withIni) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = GAME
            this.versionCode = versionCode
            applicationInfo = ApplicationInfo().apply { packageName = GAME }
        })
        if (withFiles) File(backend.dataDir, "CRMP/v1/files/list/5").copyRecursively(File(storage, "Android"), true)
        if (withIni) {
            ini.parentFile!!.mkdirs()
            ini.writeText("[samp]\nnick=Ivan_Petrov\nserverid=1\n\n[game]\nfps_limit=60\n\n[gui]\npagesize=10\ntimestamp=false\n")
        }
    }

    /** Leaves in the prefs what the launcher's first run saves from the backend */
    fun cacheUpdates() {
        val prefs = SharedPref.getInstance(app)
        val update = Api.instance.getUpdates(prefs.loadString(SharedPref.URL_UPDATE)).blockingFirst()
        prefs.saveString(SharedPref.CACHE_CLIENT_UPDATE, Gson().toJson(update))
        prefs.saveString(SharedPref.CACHE_SAMP_FILES, Gson().toJson(update.files))
        prefs.saveString(SharedPref.CACHE_DEFAULT_CFGS, Gson().toJson(Api.instance.getDefaultCfgs(prefs.loadString(SharedPref.URL_DEFAULT_CFGS)).blockingFirst()))
        prefs.saveBoolean(SharedPref.FIRST_RUN, true)
    }

    /** Fetches each request the app enqueued in DownloadManager into its destination, as the device does */
    fun completeDownloads() {
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        for (id in 0..manager.requestCount.toLong() + 1) {
            val request = shadowOf(manager.getRequest(id) ?: continue)
            if (request.status == DownloadManager.STATUS_SUCCESSFUL || request.status == DownloadManager.STATUS_FAILED) continue
            try {
                val bytes = URL(request.uri.toString()).readBytes()
                File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
                request.totalSize = bytes.size.toLong()
                request.bytesSoFar = bytes.size.toLong()
                request.status = DownloadManager.STATUS_SUCCESSFUL
            } catch (e: Exception) {
                request.totalSize = -1 // a device reports a size it never learnt as -1
                request.status = DownloadManager.STATUS_FAILED
            }
        }
    }

    /** Lets the clock, the main looper, the network and the downloads run until the condition holds */
    fun runUntil(seconds: Long = 20, condition: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "the device did not get there in $seconds s" }
            completeDownloads()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Destroys the fragment's view and makes a new one, as leaving it on the back stack and coming back does */
    fun recreateView(fragment: Fragment) {
        fragment.parentFragmentManager.beginTransaction().detach(fragment).commitNow()
        fragment.parentFragmentManager.beginTransaction().attach(fragment).commitNow()
    }

    /** The next activity the app starts that matches, waiting for it */
    fun startedActivity(match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        runUntil {
            found = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull(match)
            found != null
        }
        return found!!
    }
}
