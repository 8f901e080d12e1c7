/*
 * Shows a dialog offering an update to this app, the launcher, or to the installed game package.
 * setData compares the GetUpdate version codes with this build's VERSION_CODE and with the
 * installed game's versionCode, and shows at most one section. Each button's click listener closes
 * the inherited dialog before running the caller's callback.
 */
package ru.eldario.onlinerussia.ui.view

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import ru.eldario.onlinerussia.BuildConfig
import ru.eldario.onlinerussia.R
import ru.eldario.onlinerussia.models.GetUpdate
import ru.eldario.onlinerussia.ui.HomeActivity

class UpdateAlertDialog(val context: Context) : BaseDialogHelper() {

    override val dialogView: View by lazy {
        LayoutInflater.from(context).inflate(R.layout.update_alert_dialog, null)
    }

    /**
     * Reading dialogView here forces the lazy inflation as soon as the object is constructed, so
     * the views looked up below always come from this one inflated layout.
     */
    override val builder: AlertDialog.Builder = AlertDialog.Builder(context).setView(dialogView)

    private val llUpdateLauncher: LinearLayout by lazy { dialogView.findViewById(R.id.llUpdateLauncher) }
    private val tvLauncherTitle: TextView by lazy { dialogView.findViewById(R.id.tvLauncherTitle) }
    private val tvLauncherDesc: TextView by lazy { dialogView.findViewById(R.id.tvLauncherDesc) }
    private val tvLauncherButton: Button by lazy { dialogView.findViewById(R.id.tvLauncherButton) }
    private val vDivider: View by lazy { dialogView.findViewById(R.id.vDivider) }
    private val llGameLauncher: LinearLayout by lazy { dialogView.findViewById(R.id.llGameLauncher) }
    private val tvGameTitle: TextView by lazy { dialogView.findViewById(R.id.tvGameTitle) }
    private val tvGameDesc: TextView by lazy { dialogView.findViewById(R.id.tvGameDesc) }
    private val tvGameButton: Button by lazy { dialogView.findViewById(R.id.tvGameButton) }

    fun updateLauncherClickListener(func: (() -> Unit)? = null) =
        setClickListenerToDialogIcon(tvLauncherButton, func)

    fun updateGameClickListener(func: (() -> Unit)? = null) =
        setClickListenerToDialogIcon(tvGameButton, func)

    /**
     * The dialog is dismissed before func runs, so a callback that opens a screen or another
     * dialog does so after this one has closed; a null func only closes the dialog.
     */
    private fun setClickListenerToDialogIcon(view: View, func: (() -> Unit)?) {
        view.setOnClickListener {
            dialog?.dismiss()
            Log.i("EasyPermissions >>>>","dialog?.dismiss()")
            func?.invoke()
        }
    }

    fun setData(updateVersion: GetUpdate) {

        Log.i("mainLogs", "SF: UpdateAlertDialog(): setData=$updateVersion")

        with(updateVersion) {

            // With neither update entry, the dialog is closed and no view state is changed.
            if (launcher == null && client == null) {
                dialog?.dismiss()
                return
            }

            var show = false
            // info stays null when the game is not installed, so only the launcher is compared.
            var info = try {
                context.packageManager.getPackageInfo(HomeActivity.GTASA_PACKAGE_NAME,0)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }

            Log.i("mainLogs", "SF: UpdateAlertDialog(): BuildConfig.VERSION_CODE=${BuildConfig.VERSION_CODE}, infoVersionCode=${info?.versionCode}")

            // The launcher takes priority: if launcher.versionCode is 12 and VERSION_CODE is 10,
            // the launcher section shows, and the game section's visibility is left as it was.
            if (launcher != null && launcher!!.versionCode!! > BuildConfig.VERSION_CODE) {
                llUpdateLauncher.visibility = View.VISIBLE
                tvLauncherTitle.text = "Версия: ${launcher!!.versionStr}"
                show = true
            } else {
                llUpdateLauncher.visibility = View.GONE

                // The game section appears only for an installed game with a lower code, for
                // example a client code of 5 against an installed code of 3, and the divider
                // appears with it.
                if (client != null && info != null && client!!.versionCode!! > info.versionCode) {
                    llGameLauncher.visibility = View.VISIBLE
                    vDivider.visibility = View.VISIBLE
                    tvGameTitle.text = "Версия: ${client!!.versionStr}"
                    show = true
                } else {
                    llGameLauncher.visibility = View.GONE
                }
            }

            Log.i("mainLogs", "SF: UpdateAlertDialog(): show=$show, dialog=$dialog")

            // When no section qualifies, the dialog is closed and its whole view hidden, so no
            // empty dialog is seen.
            if (!show) {
                dialog?.dismiss()
                dialogView.visibility = View.GONE
            }

        }
    }
}
