/*
 * Hosts a settings screen with two tabbed pages, a client page and a graphics page, and serves as
 * the client page's callback for reinstalling the game, resetting graphics settings and checking
 * for updates. When the view is created it links a ViewPager to the tabs and requests storage
 * write permission; a fresh grant makes both pages initialise their ini files. An update check
 * calls Api on an io thread and compares the server's version codes with the launcher's own and
 * the installed game's. It then shows either an up-to-date dialog or the activity's update screen.
 * Reinstalling starts a system uninstall, asking for the delete-packages permission first on
 * Android O and later; after the uninstall returns, the downloaded APK and cache archive are
 * removed from Downloads and MainActivity is restarted.
 */
package ru.eldario.onlinerussia.ui.fragments

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.annotation.NonNull
import androidx.annotation.Nullable
import androidx.viewpager.widget.ViewPager

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import pub.devrel.easypermissions.EasyPermissions

import ru.eldario.onlinerussia.Api
import ru.eldario.onlinerussia.BuildConfig
import ru.eldario.onlinerussia.R
import ru.eldario.onlinerussia.SharedPref
import ru.eldario.onlinerussia.models.GetUpdate
import ru.eldario.onlinerussia.ui.HomeActivity
import ru.eldario.onlinerussia.ui.InstallFragment
import ru.eldario.onlinerussia.ui.MainActivity
import ru.eldario.onlinerussia.ui.adapter.MainViewPager2Adapter
import ru.eldario.onlinerussia.ui.service.UpdateFilesService

class SettingsFragment : BaseFragment(),
    ClientFragment.IClientFragment,
    EasyPermissions.PermissionCallbacks {
    /**
     * UNINSTALL_PERM_REQUEST_CODE tags the delete-packages permission request, so
     * onPermissionsGranted knows to retry reInstallGame. UNINSTALL_DEL_REQUEST_CODE tags the
     * uninstall intent, so onActivityResult knows to clean up files.
     */
    val UNINSTALL_PERM_REQUEST_CODE: Int = 1001
    val UNINSTALL_DEL_REQUEST_CODE: Int = 1002

    /**
     * Holds the update-check subscription so that onDestroyView can clear it.
     */
    val disposable = CompositeDisposable()

    /**
     * Built on first access and then reused, so the pager, the permission callbacks and the update
     * callbacks all reach the same instance. This fragment passes itself as the callback receiver.
     */
    val clientFragment: ClientFragment by lazy {
        ClientFragment.newInstance(
            this,
            1
        )
    }
    val graphicFragment: GraphicFragment by lazy {
        GraphicFragment.newInstance()
    }

    /**
     * Assigned in onViewCreated; reading it before then throws.
     */
    private lateinit var mViewPagerAdapter: MainViewPager2Adapter

    companion object {
        @JvmStatic
        fun newInstance(): SettingsFragment {
            val fragment =
                SettingsFragment()

            // Stores the creation time under "ORDER_ID" in a one-entry bundle.
            val args = Bundle(1)
            args.putLong("ORDER_ID", System.currentTimeMillis())
            fragment.setArguments(args)

            return fragment
        }
    }

    @Nullable
    override fun onCreateView(
        inflater: LayoutInflater,
        @Nullable container: ViewGroup?,
        @Nullable savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(@NonNull view: View, @Nullable savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The tab titles come from the adapter, which is attached to the same pager below.
        requireView().findViewById<TabLayout>(R.id.tabs).setupWithViewPager(requireView().findViewById(R.id.vpMain))

        // The request is made only when the permission is missing. If it is already held,
        // onPermissionsGranted does not run, so the ini files are not initialised from here.
        if (!EasyPermissions.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.error_rg),
                InstallFragment.WRITE_REQUEST_CODE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }

        // The child fragment manager is used because both pages are nested inside this fragment.
        mViewPagerAdapter = MainViewPager2Adapter(childFragmentManager)

        // The page list and the title list are matched by index: 0 is the client page and 1 is the
        // graphics page.
        mViewPagerAdapter.also { adapter ->
            adapter.addFragment(
                //Основные настройки
                arrayListOf(
                    clientFragment,

                    //Графические настройки
                    graphicFragment
                ), arrayListOf("Клиент", "Графика")
            )

            requireView().findViewById<ViewPager>(R.id.vpMain).apply {
                this.adapter = mViewPagerAdapter
            }
        }

        requireView().findViewById<ViewPager>(R.id.vpMain).apply {
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                // Moving to any page other than the client page hides the keyboard, which the
                // client page may still have open.
                override fun onPageSelected(position: Int) {
                    if (position != 0)
                        clientFragment.hideKeyboard()

                }

                override fun onPageScrollStateChanged(state: Int) {
                }
            })
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Clearing cancels pending requests; requests started from a new view still run.
        disposable.clear()
    }

    /**
     * On Android O and later, the uninstall starts only if REQUEST_DELETE_PACKAGES is held.
     * Otherwise it is requested, and a grant comes back through onPermissionsGranted, which calls
     * this method again. Below O the uninstall intent starts directly. In both paths the intent
     * carries UNINSTALL_DEL_REQUEST_CODE.
     */
    override fun reInstallGame() {
        Log.i("mainLogs", "SF: reInstallGameб rockStarDir=${UpdateFilesService.rockStarDir}")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (EasyPermissions.hasPermissions(activity, Manifest.permission.REQUEST_DELETE_PACKAGES)) {
                activity!!.startActivityForResult(
                    Intent(Intent.ACTION_UNINSTALL_PACKAGE).apply {
                        data = Uri.parse("package:${HomeActivity.GTASA_PACKAGE_NAME}")
                    }, UNINSTALL_DEL_REQUEST_CODE
                )
            } else {
                EasyPermissions.requestPermissions(
                    activity,
                    getString(R.string.error_remove_apk),
                    UNINSTALL_PERM_REQUEST_CODE,
                    Manifest.permission.REQUEST_DELETE_PACKAGES
                )
            }
        } else {
            activity!!.startActivityForResult(
                Intent(Intent.ACTION_UNINSTALL_PACKAGE).apply {
                    data = Uri.parse("package:${HomeActivity.GTASA_PACKAGE_NAME}")
                }, UNINSTALL_DEL_REQUEST_CODE
            )
        }
    }

    override fun resetSettings() {
        Log.i("mainLogs", "SF: resetSettings")
        // Only the graphics page is reset; the client page's settings are not touched.
        graphicFragment.resetSettings()
    }

    override fun checkForUpdates() {
        Log.i("mainLogs", "SF: checkForUpdates(): version=${BuildConfig.VERSION_NAME}")

        val pref = SharedPref.getInstance(activity!!)
        // isFull is only written to the log.
        val isFull = SharedPref.getInstance(activity!!).loadBoolean("is_full")
        val pm = activity!!.packageManager
        // packageInfo stays null when the game is not installed. In that case the game check below
        // counts as up to date.
        val packageInfo =
            if (HomeActivity.appInstalledOrNot(activity!!)) pm.getPackageInfo(
                HomeActivity.GTASA_PACKAGE_NAME,
                0
            ) else null

        disposable.add(
            Api.instance
                .getUpdates(pref.loadString(SharedPref.URL_UPDATE))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        Log.i("mainLogs", "SF: getLauncherUpdates(): SUCCESS - $it, isFull=$isFull")

                        // For example, a server launcher versionCode of 7 against a
                        // BuildConfig.VERSION_CODE of 6 gives false, and the update screen opens.
                        val isLauncherUpToDate = if (it?.launcher != null) {
                            // The launcher counts as current when the server's launcher
                            // versionCode is at most this launcher's own; a higher one opens the
                            // update screen. A missing launcher entry counts as current.
                            it.launcher!!.versionCode!! <= BuildConfig.VERSION_CODE
                        } else {
                            //Если данных о лаунчере нет
                            true
                        }
                        // Both the server's client versionCode and the installed package info are
                        // needed. For example, a server code of 12 against an installed 11 gives
                        // false, while 11 against 11 gives true.
                        val isGameUpToDate = if (it.client?.versionCode != null && packageInfo != null) {
                            it.client!!.versionCode!! <= packageInfo.versionCode
                        } else {
                            true
                        }

                        // If both checks pass, a dialog is shown. Otherwise the whole response
                        // goes to the update screen. activity is cast without a null check in that
                        // branch, unlike the dialog branch.
                        if (isLauncherUpToDate && isGameUpToDate)
                            activity?.let { act ->
                                MaterialDialog.Builder(act).content("У вас установлена последняя версия лаунчера и игры.")
                                    .cancelable(false)
                                    .positiveText("OK")
                                    .onPositive { _, _ -> }
                                    .show()
                            }
                        else
                            (activity as HomeActivity).showUpdateFragment(
                                UpdateFragment.newInstance(it),
                                "UpdateFragment"
                            )

                        // The check button comes back after either branch, and after an error below.
                        clientFragment.showCheckForUpdated()
                    },
                    {
                        // Any failure, whether network or parsing, leads to the same generic
                        // dialog.
                        Log.i("mainLogs", "SF: checkForUpdates(): ERROR - $it")

                        activity?.let { act ->
                            MaterialDialog.Builder(act)
                                .content("Ошибка попробуйте позднее.")
                                .cancelable(false)
                                .positiveText("OK")
                                .onPositive { _, _ -> }
                                .show()
                        }
                        clientFragment.showCheckForUpdated()
                    }
                )
        )
    }

    /**
     * Deletes depth-first, so each directory is emptied before its own delete call; File.delete
     * does not remove a directory that still has entries. The result of each delete is ignored.
     */
    fun deleteRecursive(fileName: String) {
        Log.d("mainLogs", "SF: deleteRecursive: START")

        val fileOrDirectory = File(fileName)

        if (fileOrDirectory.isDirectory)
            for (child in fileOrDirectory.listFiles())
                deleteRecursive(child.absolutePath)

        fileOrDirectory.delete()

        Log.d("mainLogs", "SF: deleteRecursive: END")
    }

    /**
     * Any result code for the uninstall request triggers cleanup. deleteApkAndCacheFiles checks
     * again whether the game is still installed, so a cancelled uninstall leaves the files in
     * place.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("mainLogs", "SF: onActivityResult: requestCode=$requestCode, resultCode=$resultCode")

        if (requestCode == UNINSTALL_DEL_REQUEST_CODE) {
            deleteApkAndCacheFiles()
        }
    }

    private fun deleteApkAndCacheFiles() {
        if (activity != null) {
            val hasExternalStorageForUnInst =
                EasyPermissions.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val appInstalledOrNot = HomeActivity.appInstalledOrNot(activity!!)

            Log.d(
                "mainLogs",
                "SF: deleteApkAndCacheFiles: appInstalledOrNot=$appInstalledOrNot, hasWriteExternalStorage=$hasExternalStorageForUnInst"
            )

            // Files are removed only when the game is gone and storage write permission is held.
            if (!appInstalledOrNot && hasExternalStorageForUnInst) {
                val downloadFolder =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator

                val pref = SharedPref.getInstance(activity!!)
                // The file names come from the update response cached as JSON under
                // CACHE_CLIENT_UPDATE. A missing client or archive name throws on the !! below.
                val updateData = Gson().fromJson(
                    pref.loadString(SharedPref.CACHE_CLIENT_UPDATE),
                    GetUpdate::class.java
                )

                val apkFile = File(downloadFolder, updateData.client?.name!!)
                val cacheFile = File(downloadFolder, updateData.files?.archive?.name!!)

                Log.d(
                    "mainLogs",
                    "SF: deleteApkAndCacheFiles: apkFile=${apkFile.exists()}, cacheFile=${cacheFile.exists()}"
                )

                // A file that is already missing counts as deleted. For example, with the APK
                // already gone and the cache archive deleted successfully, both flags are true and
                // the restart follows.
                val apkDeleted = if (apkFile.exists()) apkFile.delete() else true
                val cacheDeleted = if (cacheFile.exists()) cacheFile.delete() else true

                Log.d(
                    "mainLogs",
                    "SF: deleteApkAndCacheFiles: apkDeleted=$apkDeleted, cacheDeleted=$cacheDeleted"
                )

                // MainActivity is started and the current activity is finished only when both
                // deletions succeeded. Otherwise the user stays on this screen.
                if (apkDeleted && cacheDeleted) {
                    startActivity(Intent(activity, MainActivity::class.java))
                    activity!!.finish()
                }
            }
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Each denied request, whatever its code, shows the same short toast.
        Log.i("mainLogs", "CF: onPermissionsDenied: requestCode=$requestCode, perms=$perms")

        Toast.makeText(activity, getString(R.string.error_permission_title), Toast.LENGTH_SHORT).show()
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Log.i("mainLogs", "CF: onPermissionsGranted: requestCode=$requestCode, perms=$perms")

        when {
            // WRITE_REQUEST_CODE is the storage request code from onViewCreated. The ini files are only
            // initialised here, after a fresh grant, not when the permission was already held.
            requestCode == InstallFragment.WRITE_REQUEST_CODE -> {
                clientFragment.initIniFile()
                graphicFragment.initIniFile()
            }
            // A granted delete-packages permission runs the uninstall flow again, which now passes
            // the permission check.
            requestCode == UNINSTALL_PERM_REQUEST_CODE -> reInstallGame()
        }
    }

    //Передаем параметры разрешения в EasyPermissions
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result lets EasyPermissions dispatch it to onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this
        )
    }
}
