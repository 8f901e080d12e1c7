/*
 * Shows the update dialog for the GetUpdate given to newInstance, and sends its buttons into an
 * InstallFragment download. The dialog is built in onCreate, so the update must be set before the
 * fragment is added. The host activity decides the route: HomeActivity shows the install screen in
 * its own container, while MainActivity pushes it onto its back stack.
 */
package ru.eldario.onlinerussia.ui.fragments

import android.content.Intent
import android.os.Bundle

import ru.eldario.onlinerussia.AlertDialogUpdate
import ru.eldario.onlinerussia.models.GetUpdate
import ru.eldario.onlinerussia.models.UpdateVersion
import ru.eldario.onlinerussia.ui.HomeActivity
import ru.eldario.onlinerussia.ui.InstallFragment
import ru.eldario.onlinerussia.ui.MainActivity

/**
 * Offers the launcher or game update in [UpdateAlertDialog]; its button downloads the APK through
 * [InstallFragment], cancelling leaves the update screen.
 */
class UpdateFragment : BaseFragment() {

    private var update: GetUpdate? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an update, no dialog is shown and the fragment stays empty.
        val update = update ?: return
        AlertDialogUpdate {
            setData(update)
            updateLauncherClickListener { downloadApk(update.launcher, "is_update_launcher") }
            updateGameClickListener { downloadApk(update.client, "is_update_game") }
            // HomeActivity removes this fragment itself. Any other host gets a back press instead.
            onCancelListener { (activity as? HomeActivity)?.removeUpdateFragment() ?: activity?.onBackPressed() }
        }.show()
    }

    /**
     * Url and name may both be null when the version entry is missing. The flag names which update
     * the install screen is doing.
     */
    private fun downloadApk(apk: UpdateVersion?, updateFlag: String) {
        val intent = Intent()
            .putExtra("url", apk?.url)
            .putExtra("filename", apk?.name)
            .putExtra(updateFlag, true)
        val host = activity
        if (host is HomeActivity) {
            host.showInstallFragment(InstallFragment.newInstance(intent), "InstallFragment")
        } else if (host is MainActivity) {
            // Only the MainActivity route sets this extra, on top of the update flag.
            intent.putExtra("is_main_update_launcher", true)
            host.replaceFragmentWithBackStack(
                InstallFragment.newInstance(intent),
                InstallFragment::class.java.simpleName
            )
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(update: GetUpdate?): UpdateFragment {
            val fragment = UpdateFragment()
            fragment.update = update
            return fragment
        }
    }
}
