/*
 * Shows the donate form: a server spinner, account, sum and e-mail fields, and a replenish button
 * that setButtonReplenishEnabled turns on only for valid input. onViewCreated fills the spinner
 * first from the server list cached in SharedPref, then from a network list that is cached again.
 * That list is held in a Ref.ObjectRef shared with ReplenishClickListener. Once write-storage
 * permission exists, asked for through EasyPermissions if needed, the account field is prefilled
 * from the ini nick or the stored nickname. Every field change rechecks the button, and
 * onDestroyView clears pending requests.
 */
package ru.eldario.onlinerussia.ui.fragments

import android.Manifest
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlin.jvm.internal.Ref
import pub.devrel.easypermissions.EasyPermissions
import ru.eldario.onlinerussia.Api
import ru.eldario.onlinerussia.R
import ru.eldario.onlinerussia.SharedPref
import ru.eldario.onlinerussia.models.Server
import ru.eldario.onlinerussia.ui.HomeActivity
import ru.eldario.onlinerussia.ui.InstallFragment

class ShoppingFragment : Fragment(), EasyPermissions.PermissionCallbacks {
    /**
     * Set in onViewCreated; initIniFile reads it through ?., while the rest of onViewCreated uses
     * a non-null local copy.
     */
    var sharedPref: SharedPref? = null
    /**
     * internal so ReplenishClickListener, in the same module, can add its donate request here.
     */
    internal val disposable = CompositeDisposable()

    companion object {
        @JvmStatic
        fun newInstance(): ShoppingFragment {
            // Stores the creation time in milliseconds under ORDER_ID.
            return ShoppingFragment().apply {
                arguments = Bundle(1).apply {
                    putLong("ORDER_ID", System.currentTimeMillis())
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_shopping, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sharedPref = SharedPref.getInstance(activity!!)

        // Gson needs the full generic type to build a List<Server> instead of a list of raw maps.
        val serversType = ServerListTypeToken().type
        // shared with the replenish click listener, which reads the latest list
        val servers = Ref.ObjectRef<List<Server>?>()
        // If Gson yields null for the stored string, the element stays null and the cached-list
        // adapter call below is skipped until the network list arrives.
        servers.element = Gson().fromJson(SharedPref.getInstance(activity!!).loadString(
            SharedPref.SERVERS_LIST
        ), serversType)
        // Non-null local that shadows the field; the watchers and ReplenishClickListener below use
        // this one.
        val sharedPref = SharedPref.getInstance(activity!!)

        // With observeOn(mainThread) the success lambda is posted later, so the cached list below
        // is normally shown first and then replaced.
        disposable.add(
            Api.instance.getServers(sharedPref.loadString(SharedPref.URL_ONLINE_API))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The list is saved before setSpinnerAdapter inserts its placeholder, so the
                    // cached JSON holds only real servers and the next launch does not get two
                    // placeholders.
                    if (activity != null) SharedPref.getInstance(activity!!).saveString(SharedPref.SERVERS_LIST,
                        Gson().toJson(it)
                    )
                    servers.element = it
                    setSpinnerAdapter(servers.element!!)
                }, ShoppingErrorConsumer)
        )

        // Shows the cached servers at once, so the spinner is usable before the network answers.
        servers.element?.let { setSpinnerAdapter(it) }


        // check permission file state
        if(EasyPermissions.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Runs before the TextWatchers below are attached, so a prefill here does not trigger
            // them; the setButtonReplenishEnabled call further down still reads the filled value.
            initIniFile()
        } else {
            // The result comes back through onRequestPermissionsResult, which calls
            // onPermissionsGranted with WRITE_REQUEST_CODE, and that then runs initIniFile.
            EasyPermissions.requestPermissions(this, getString(R.string.error_rg), InstallFragment.WRITE_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }


        //Listeners
        requireView().findViewById<EditText>(R.id.etAccount).addTextChangedListener(object : TextWatcher {

            // Keeps only characters found in ClientFragment.INPUT_CHARS. If 'a' and 'b' are
            // allowed and '#' is not, typing "ab#" gives userState false and newUsername "ab", so
            // the field is reset to "ab". That setText runs this watcher again, which now finds
            // every character allowed and rechecks the button.
            override fun afterTextChanged(sUsername: Editable?) {
                if (sUsername == null) return

                val allowedSymbols = ClientFragment.INPUT_CHARS

                val username = sUsername.toString()
                var userState = true
                var newUsername = ""

                //check is latin
                if (username.isNotEmpty()) {
                    try {
                        for (i in username) {
                            if (allowedSymbols.contains(i)) {
                                newUsername += i
                            }
                            // userState turns false at the first character outside INPUT_CHARS and
                            // stays false for the rest of the loop.
                            if (userState) userState = allowedSymbols.contains(i)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                if (userState) {
                    setButtonReplenishEnabled()
                } else {
                    requireView().findViewById<EditText>(R.id.etAccount).setText(newUsername)
                    // Moves the cursor to the end of the filtered text; it is skipped when nothing
                    // allowed remains.
                    if (newUsername.isNotEmpty()) requireView().findViewById<EditText>(R.id.etAccount).setSelection(newUsername.length)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        requireView().findViewById<EditText>(R.id.etSum).addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(sAccount: Editable?) {
                setButtonReplenishEnabled()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        val savedEmail = requireView().findViewById<EditText>(R.id.etEmail)
        // The saved e-mail is set before the watcher is attached, so this fill does not write the
        // same value back.
        savedEmail.text = Editable.Factory.getInstance().newEditable(sharedPref.loadString(
            SharedPref.USER_EMAIL
        ))
        requireView().findViewById<EditText>(R.id.etEmail).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(sEmail: Editable?) {
                // Saves on every change, so the last typed e-mail is restored next time the view
                // is created.
                sharedPref.saveString(
                    SharedPref.USER_EMAIL,
                    sEmail.toString()
                )
                setButtonReplenishEnabled()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        requireView().findViewById<Spinner>(R.id.spDesc).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            // Selecting the placeholder also lands here, and setButtonReplenishEnabled then
            // disables the button.
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                setButtonReplenishEnabled()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                setButtonReplenishEnabled()
            }
        }

        // Sets the starting state, since none of the watchers above has fired yet.
        setButtonReplenishEnabled() // check and setEnabled button


        // Passes the shared Ref, not its current list, so the listener sees later network updates.
        requireView().findViewById<Button>(R.id.btnReplenish).setOnClickListener(ReplenishClickListener(this, servers, sharedPref))
    }

    /**
     * Each check runs only while the previous ones passed. For example, sum "0.00" disables the
     * button even with the other fields filled, while sum "10" with account, e-mail and a real
     * server enables it.
     */
    private fun setButtonReplenishEnabled() {
        val account = requireView().findViewById<EditText>(R.id.etAccount).text.toString()
        val summa = requireView().findViewById<EditText>(R.id.etSum).text.toString()
        val email = requireView().findViewById<EditText>(R.id.etEmail).text.toString()
        // An empty spinner gives an empty desc, which passes the placeholder check below.
        val desc = (if (requireView().findViewById<Spinner>(R.id.spDesc).selectedItem != null)
            requireView().findViewById<Spinner>(R.id.spDesc).selectedItem?.toString() else "")
        var isEnabled = true
        if (account.isEmpty()) isEnabled = false
        if (isEnabled && summa.isEmpty()) isEnabled = false
        if (isEnabled && email.isEmpty()) isEnabled = false
        if (isEnabled && (summa == "0" || summa == "0.0" || summa == "0.00")) isEnabled = false
        // Matches the placeholder that setSpinnerAdapter puts at position 0.
        if (isEnabled && desc.equals("Не выбрано")) isEnabled = false
        requireView().findViewById<Button>(R.id.btnReplenish).isEnabled = isEnabled
    }

    /**
     * Prefills the account field; it is called directly when permission is already held and from
     * onPermissionsGranted otherwise, so it checks activity and permission again.
     */
    private fun initIniFile() {
        if (activity != null && EasyPermissions.hasPermissions(
                activity!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) // Writing permission is granted
        {
            // Prefill only happens when HomeActivity.appInstalledOrNot returns true.
            if (HomeActivity.appInstalledOrNot(activity!!) && activity != null) {
                //set username from ini.file
                var iniFileNick = activity?.let { (it as HomeActivity).getIni("samp", "nick") }
                // A non-empty ini nick takes priority; otherwise the stored NICK_NAME is used. Any
                // exception while setting the text is swallowed, leaving the field as it was.
                if (iniFileNick != null && iniFileNick.isNotEmpty()) {
                    try {
                        if (requireView().findViewById<EditText>(R.id.etAccount) != null)
                            requireView().findViewById<EditText>(R.id.etAccount).text = Editable.Factory.getInstance().newEditable(iniFileNick)
                    } catch (e: Exception) {
                    }
                } else {
                    try {
                        if (requireView().findViewById<EditText>(R.id.etAccount) != null)
                            requireView().findViewById<EditText>(R.id.etAccount).text = Editable.Factory.getInstance().newEditable(
                                sharedPref?.loadString(
                                    SharedPref.NICK_NAME
                                )
                            )
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    /**
     * requestCode is not checked, so any denied request shows the same toast.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        //Toast message
        Toast.makeText(activity, getString(R.string.error_permission_title), Toast.LENGTH_SHORT).show()

    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        initIniFile()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions routes the result to onPermissionsGranted or onPermissionsDenied on this
        // fragment.
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this
        )
    }

    /**
     * The placeholder is inserted into the caller's list, which is servers.element, so
     * ReplenishClickListener's list also contains it.
     */
    private fun setSpinnerAdapter(servers: List<Server>) {
        // The cast needs an ArrayList; Gson builds List fields as ArrayList.
        val listServers = servers as ArrayList<Server>
        listServers.add(0, Server(0, "Не выбрано", "", "", 0))
        // Skips the adapter when the fragment has lost its activity by the time the network list
        // arrives.
        if (activity != null && requireView().findViewById<Spinner>(R.id.spDesc) != null) {
            val adapter: ArrayAdapter<Server> =
                ArrayAdapter(activity!!, R.layout.item_spinner, servers)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            requireView().findViewById<Spinner>(R.id.spDesc).adapter = adapter
        }
    }

    internal fun showAlertMessage(message: String) {
        if (activity == null) {
            return
        }
        // cancelable(false) means only the OK button closes the alert; its callback does nothing
        // else.
        val builder: MaterialDialog.Builder = MaterialDialog.Builder(activity!!)
            .content(message)
            .cancelable(false)
            .positiveText("OK")
            .onPositive(AlertDismissCallback)
        builder.show()
    }

    /**
     * clear() keeps the CompositeDisposable usable, so a recreated view can add new requests to
     * it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels pending server-list and donate requests, which update this view.
        disposable.clear()
    }
}
