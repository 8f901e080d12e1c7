/*
 * Shows the player's nickname field, three link rows, the reinstall, reset and update-check
 * buttons, and the version label. The typed nickname is filtered to INPUT_CHARS, then stored both
 * in SharedPref and in the "samp"/"nick" ini entry through HomeActivity. initIniFile reloads it,
 * preferring the ini value. Button actions go to the IClientFragment listener or to HomeActivity.
 * A local broadcast receiver, registered in onStart and removed in onDestroyView, restores the
 * buttons when reset or update-check results arrive, using the same "btnCheckForUpdated" values (1
 * shows progress, 2 shows the button) that SharedPref holds when the view is built.
 */
package ru.eldario.onlinerussia.ui.fragments

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.fragment_client.*
import kotlinx.android.synthetic.main.fragment_client.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import pub.devrel.easypermissions.EasyPermissions

import ru.eldario.onlinerussia.BuildConfig
import ru.eldario.onlinerussia.R
import ru.eldario.onlinerussia.SETTINGS_RECEIVER
import ru.eldario.onlinerussia.SharedPref
import ru.eldario.onlinerussia.ui.HomeActivity
import ru.eldario.onlinerussia.ui.InstallFragment

class ClientFragment : BaseFragment() {

    /**
     * Disposed in onDestroyView; a disposed CompositeDisposable immediately disposes anything
     * added to it afterwards.
     */
    val disposable = CompositeDisposable()

    /**
     * Set only by newInstance and not kept in the arguments; every use goes through ?. so a null
     * listener turns those clicks into no-ops.
     */
    var listener: IClientFragment? = null
    var sharedPref: SharedPref? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_client, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // activity!! throws if the fragment is detached; during onViewCreated it is attached.
        sharedPref = SharedPref.getInstance(activity!!)

        Log.i("mainLogs", "CF: onViewCreated, NICK_NAME=${sharedPref?.loadString(SharedPref.NICK_NAME)}")

        // Runs after every edit, including the programmatic setText calls below, which re-enter
        // this watcher.
        etYourNickName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    // проверка на английский символ
                    var isEng = true
                    var engChars = ""
                    val editText = s.toString()
                    if (editText.isNotEmpty()) {
                        try {
                            // isEng becomes false at the first disallowed char and stays false,
                            // while engChars keeps every allowed char in order; e.g. "a#b" gives
                            // engChars "ab", isEng false.
                            editText.forEach { char ->
                                if (INPUT_CHARS.contains(char.toString())) engChars += char
                                if (isEng) isEng = INPUT_CHARS.contains(char.toString())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // An empty field leaves isEng true, so clearing the field saves an empty
                    // nickname to both stores.
                    if (isEng) {
                        sharedPref?.saveString(SharedPref.NICK_NAME, s.toString())
                        (activity as HomeActivity).putIni("samp","nick", s.toString())
                    } else {
                        // Replacing the text re-runs afterTextChanged with "ab", which is now all
                        // allowed and gets saved; the cursor is moved to the end because setText
                        // resets it.
                        etYourNickName.setText(engChars)
                        if (engChars.isNotEmpty()) etYourNickName.setSelection(engChars.length)
                    }

                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        // Each link row reads its URL from SharedPref at click time, so an updated value takes
        // effect without rebuilding the view.
        rlServer.setOnClickListener {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(SharedPref.getInstance(activity!!).loadString(SharedPref.URL_SITE))
            )
            startActivity(intent)
        }
        rlVk.setOnClickListener {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(SharedPref.getInstance(activity!!).loadString(SharedPref.URL_VK_GROUP))
            )
            startActivity(intent)
        }
        rlYoutube.setOnClickListener {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(SharedPref.getInstance(activity!!).loadString(SharedPref.URL_YOUTUBE))
            )
            startActivity(intent)
        }
        btnReInstallGame.setOnClickListener {
            listener?.reInstallGame()
        }

        // The progress bar and button are swapped back before this handler returns, so the
        // progress state ends hidden; the receiver's resetSettings branch also restores them.
        btnResetSettings.setOnClickListener {
            pbResetSettings.visibility = View.VISIBLE
            btnResetSettings.visibility = View.INVISIBLE
            Log.i("mainLogs","CF:btnResetSettings")
            sharedPref?.saveString(SharedPref.NICK_NAME, "")
            // Setting the text fires the watcher, which saves the empty nickname again and also
            // writes it to the ini.
            etYourNickName.text = Editable.Factory.getInstance().newEditable("")

            // The "download_configs" extra is handed to InstallFragment, which is shown with this
            // intent to fetch configs again.
            val downloadIntent = Intent()
            downloadIntent.putExtra("download_configs", true)
            downloadIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            (activity as HomeActivity).showInstallFragment(
                InstallFragment.newInstance(downloadIntent),
                "InstallFragment"
            )
            pbResetSettings.visibility = View.GONE
            btnResetSettings.visibility = View.VISIBLE
        }

        // A stored 1 means a check was started and has not reported back, so the progress bar
        // stays up across view re-creation.
        if (sharedPref!!.loadInt("btnCheckForUpdated") == 1) {
            pbCheckForUpdated?.visibility = View.VISIBLE
            btnCheckForUpdated?.visibility = View.INVISIBLE
        } else {
            showCheckForUpdated()
        }

        btnCheckForUpdated.setOnClickListener {
            pbCheckForUpdated.visibility = View.VISIBLE
            btnCheckForUpdated.visibility = View.INVISIBLE
            listener?.checkForUpdates()
        }

        tvVersionCode.text = "v${BuildConfig.VERSION_NAME}"
    }

    /**
     * Synthetic view lookups return null once the view is gone; only the progress bar is checked
     * before both views are used.
     */
    fun showCheckForUpdated() {
        if (pbCheckForUpdated != null) {
            pbCheckForUpdated.visibility = View.GONE
            btnCheckForUpdated.visibility = View.VISIBLE
        }
    }

    interface IClientFragment {
        fun reInstallGame()
        fun resetSettings()
        fun checkForUpdates()
    }

    /**
     * launch on Dispatchers.Main posts the block to a later main-loop pass, so it runs after
     * onStart returns and the state must be checked again inside.
     */
    fun initIniFile() {
        GlobalScope.launch(Dispatchers.Main) {
            // activity is null once the fragment is detached, and the casts below would fail; the
            // view can be gone before this runs.
            if (activity != null && view != null) {
                val hasWritePermission = EasyPermissions.hasPermissions(
                    activity as Context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                if (hasWritePermission) {
                    // The ini is read only when HomeActivity.appInstalledOrNot reports true.
                    val installed = HomeActivity.appInstalledOrNot(requireActivity())
                    if (installed) {
                        val nickName = (activity as HomeActivity).getIni("samp","nick")
                        // The ini nickname wins; otherwise a non-empty SharedPref nickname fills
                        // the field and is copied into the ini, so both stores match afterwards.
                        if (nickName != null && nickName.isNotEmpty()) {
                            // This text change goes through the watcher, which saves the value
                            // again only if every char is in INPUT_CHARS, otherwise trims it.
                            etYourNickName.text = Editable.Factory.getInstance().newEditable(nickName)
                        } else if (sharedPref != null && sharedPref!!.loadString(SharedPref.NICK_NAME).isNotEmpty()) {
                            etYourNickName.text = Editable.Factory.getInstance().newEditable(sharedPref!!.loadString(SharedPref.NICK_NAME))
                            (activity as HomeActivity).putIni("samp","nick", sharedPref!!.loadString(SharedPref.NICK_NAME))
                        }
                    }
                }
            }
        }
    }

    fun hideKeyboard() {
        if (etYourNickName != null) {
            // Needs the window token of the field; with the view gone the null check skips the
            // call.
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(etYourNickName.windowToken, 0)
        }
    }

    override fun onStart() {
        super.onStart()
        // initIniFile checks the permission again inside its coroutine, because the state may
        // change before it runs.
        val hasWritePermission = EasyPermissions.hasPermissions(
            activity as Context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (hasWritePermission) {
            initIniFile()
        }
        val intentFilter = IntentFilter(SETTINGS_RECEIVER)
        // Registered once per view: a start after a stop replaces the earlier registration, which
        // is removed in onDestroyView.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(clientReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(clientReceiver, intentFilter)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposable.dispose()
        // requireActivity throws when detached, hence the activity check before unregistering.
        if (activity != null) LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(clientReceiver)
    }

    val clientReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Broadcasts arrive only between onStart and onDestroyView, so the view exists for
        // requireView, which would otherwise throw.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.getBooleanExtra("resetSettings", false)) {
                Log.i("mainLogs","clientReceiver:onReceive resetSettings")
                if (requireView().btnResetSettings != null) {
                    requireView().pbResetSettings.visibility = View.GONE
                    requireView().btnResetSettings.visibility = View.VISIBLE
                }
                // The reset branch restores the button first, then lets the listener act.
                listener?.resetSettings()
            }
            // 1 shows the progress bar, 2 restores the button through showCheckForUpdated, and a
            // missing extra (default 0) or any other value leaves both unchanged.
            if (intent != null && intent.getIntExtra("btnCheckForUpdated", 0) == 1) {
                if (requireView().pbCheckForUpdated != null) requireView().pbCheckForUpdated.visibility = View.VISIBLE
                if (requireView().btnCheckForUpdated != null) requireView().btnCheckForUpdated.visibility = View.INVISIBLE
            } else if (intent != null && intent.getIntExtra("btnCheckForUpdated", 0) == 2) {
                showCheckForUpdated()
            }
        }
    }

    companion object {
        const val SETTINGS_INI_PATH = "/Android/data/com.rockstargames.crmp/files/SAMP/samp_settings.ini"
        /**
         * Each char of the nickname is matched as a one-char substring, which is the same as set
         * membership; "_" appears twice and "\\" is one backslash.
         */
        const val INPUT_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890_@.][_-=)($\\"
        @JvmStatic
        fun newInstance(listener: IClientFragment, orderId: Int): ClientFragment {
            val fragment = ClientFragment()
            val args = Bundle(1)
            args.putLong("ORDER_ID", System.currentTimeMillis())
            fragment.arguments = args
            fragment.listener = listener
            return fragment
        }
    }

    /**
     * Built at construction from the external storage root plus SETTINGS_INI_PATH.
     */
    val fileName = Environment.getExternalStorageDirectory().toString() + SETTINGS_INI_PATH
}
