/*
 * Shows a list of servers in a RecyclerView: first the JSON copy cached in SharedPref, then a
 * fresh list fetched over the network that replaces it. If no cached list decodes, a progress bar
 * stays visible until the fetch arrives. When the online-API URL is not yet stored, getUrls runs
 * first and saves every URL it returns, and only then chains getServers; otherwise getServers runs
 * at once. Each fetched list is cached again and handed to showAdapter, which builds a new
 * ServerAdapter and then syncs the player nick with an ini file on external storage.
 */
package ru.eldario.onlinerussia.ui.fragments

import android.Manifest
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.ini4j.Ini
import pub.devrel.easypermissions.EasyPermissions
import ru.eldario.onlinerussia.Api
import ru.eldario.onlinerussia.R
import ru.eldario.onlinerussia.SharedPref
import ru.eldario.onlinerussia.SharedPref.Companion.NICK_NAME
import ru.eldario.onlinerussia.SharedPref.Companion.SERVERS_LIST
import ru.eldario.onlinerussia.SharedPref.Companion.URL_DEFAULT_CFGS
import ru.eldario.onlinerussia.SharedPref.Companion.URL_HELP_JSON
import ru.eldario.onlinerussia.SharedPref.Companion.URL_INSTAGRAM
import ru.eldario.onlinerussia.SharedPref.Companion.URL_ONLINE_API
import ru.eldario.onlinerussia.SharedPref.Companion.URL_SITE
import ru.eldario.onlinerussia.SharedPref.Companion.URL_SUPPORT
import ru.eldario.onlinerussia.SharedPref.Companion.URL_UPDATE
import ru.eldario.onlinerussia.SharedPref.Companion.URL_VK_GROUP
import ru.eldario.onlinerussia.SharedPref.Companion.URL_YOUTUBE
import ru.eldario.onlinerussia.models.Server
import ru.eldario.onlinerussia.ui.HomeActivity
import ru.eldario.onlinerussia.ui.adapter.ServerAdapter
import ru.eldario.onlinerussia.ui.adapter.ServerAdapter.IServerAdapter

class OurServersFragment : Fragment() {

    /**
     * Holds every network subscription started in onViewCreated, including the one nested inside
     * the getUrls callback.
     */
    val disposable = CompositeDisposable()
    /**
     * Absolute ini path, built from the external storage root plus
     * ClientFragment.SETTINGS_INI_PATH when the fragment is constructed.
     */
    val fileName = Environment.getExternalStorageDirectory().toString() + ClientFragment.SETTINGS_INI_PATH
    /**
     * Last parsed ini from initIniFile; it stays null if the file was missing or could not be
     * read.
     */
    var ini: Ini? = null

    /**
     * Callback handed to every ServerAdapter; showAdapter does nothing while it is null. It is set
     * only in newInstance and is not put into the arguments bundle.
     */
    var mServerAdapter : IServerAdapter? = null

    /**
     * Replaced on each showAdapter call; initIniFile and changeData act on whichever adapter is
     * current.
     */
    var adapter: ServerAdapter? = null


    var sharedPref: SharedPref? = null

    companion object {
        @JvmStatic
        fun newInstance(mServerAdapter: IServerAdapter)  : OurServersFragment =
            OurServersFragment().apply {
                // The arguments hold only the creation time under ORDER_ID; nothing in this class
                // reads it back.
                arguments = Bundle(1).apply {
                    putLong("ORDER_ID",System.currentTimeMillis())
                }
                this.mServerAdapter = mServerAdapter
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The !! throws if the fragment has no activity.
        sharedPref = SharedPref.getInstance(this.activity!!)
        return inflater.inflate(R.layout.fragment_our_servers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The TypeToken keeps the generic List<Server?> type, so Gson builds Server objects rather
        // than untyped maps.
        val serversType: Type = object : TypeToken<List<Server?>?>() {}.type

        val gson = Gson()
        val serversJson =
            SharedPref.getInstance(activity!!).loadString(SERVERS_LIST)
        // A null result sends control to the progress-bar branch below instead of showAdapter.
        val servers = gson.fromJson(serversJson, serversType) as List<Server?>?


        if (servers != null) {
            showAdapter(servers)
        } else {
            requireView().findViewById<ProgressBar>(R.id.progressBar2).visibility =
                View.VISIBLE
        }

        // The layout manager may be set after showAdapter has already attached an adapter; the
        // RecyclerView needs both before it lays out rows.
        requireView().findViewById<RecyclerView>(R.id.rvServers).layoutManager = LinearLayoutManager(activity)
        val sp = SharedPref.getInstance(activity!!)

        Log.i("mainLogs", "SF: servers - ${servers}")

        // getServers takes the online-API URL as its address, so when none is stored the URL list
        // must be fetched and saved first.
        if (
            sp.loadString(URL_ONLINE_API).isEmpty()
        ) {
            disposable.add(
                Api.instance.getUrls()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Log.i("mainLogs", "SF: getUrls(): SUCCESS - ${it}, activity=${this@OurServersFragment}")

                        // Each URL is saved only when the response carries it, so a missing field
                        // leaves the previously stored value in place.
                        it.urlUpdate?.let {
                            sp.saveString(
                                URL_UPDATE,
                                it
                            )
                        }
                        it.urlDefaultCfgs?.let {
                            sp.saveString(
                                URL_DEFAULT_CFGS,
                                it
                            )
                        }
                        it.urlHelpJson?.let {
                            sp.saveString(
                                URL_HELP_JSON,
                                it
                            )
                        }
                        it.urlOnlineApi?.let {
                            sp.saveString(
                                URL_ONLINE_API,
                                it
                            )
                        }
                        it.urlSite?.let {
                            sp.saveString(URL_SITE, it)
                        }
                        it.urlVkGroup?.let {
                            sp.saveString(
                                URL_VK_GROUP,
                                it
                            )
                        }
                        it.urlYoutube?.let {
                            sp.saveString(
                                URL_YOUTUBE,
                                it
                            )
                        }
                        it.urlInstagram?.let {
                            sp.saveString(
                                URL_INSTAGRAM,
                                it
                            )
                        }
                        it.urlSupport?.let {
                            sp.saveString(
                                URL_SUPPORT,
                                it
                            )
                        }

                        // Chained inside the getUrls success so that it reads the URL just saved
                        // above; if the response had no urlOnlineApi, it uses whatever loadString
                        // returns.
                        disposable.add(
                            Api.instance.getServers(
                                sp.loadString(
                                    URL_ONLINE_API
                                )
                            )
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    Log.i("mainLogs", "SF: getServers(): SUCCESS - ${it}")

                                    // When the fragment is detached, caching is skipped, but
                                    // showAdapter still runs.
                                    activity?.let { act ->
                                        SharedPref.getInstance(act).saveString(
                                            SERVERS_LIST
                                            , gson.toJson(it)
                                        )
                                    }

                                    showAdapter(it)

                                }, {
                                    // A failed fetch is only logged, so the cached list or the
                                    // spinner stays on screen.
                                    Log.i("mainLogs", "SF: getServers(): ERROR - ${it}")
                                }))

                    }, {
                        Log.i("mainLogs", "SF: getUrls(): ERROR - ${it}")
                    })
            )
        } else {
            // The same fetch, cache and show steps as the nested call above, used when the
            // online-API URL is already stored.
            disposable.add(

                Api.instance.getServers(
                    sp.loadString(
                        URL_ONLINE_API
                    )
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Log.i("mainLogs", "SF: getServers(): SUCCESS - ${it}")

                        activity?.let { act ->
                            SharedPref.getInstance(act).saveString(
                                SERVERS_LIST
                                , gson.toJson(it)
                            )
                        }

                        showAdapter(it)

                    }, {
                        Log.i("mainLogs", "SF: getServers(): ERROR - ${it}")
                    })
            )
        }
    }

    /**
     * Syncs the nick between the game's ini file and the saved NICK_NAME, then tells the adapter
     * about the file. It runs on the main thread through GlobalScope, so it is not cancelled with
     * the view. It does nothing unless WRITE_EXTERNAL_STORAGE is granted and
     * HomeActivity.appInstalledOrNot returns true.
     */
    fun initIniFile() {
        Log.i("mainLogs", "CF: initIniFile")

        GlobalScope.launch(Dispatchers.Main) {
            activity?.let {
                val perms = Manifest.permission.WRITE_EXTERNAL_STORAGE

                if (!EasyPermissions.hasPermissions(
                        it,
                        perms
                    )
                ) {

                } else {
                    if (!HomeActivity.appInstalledOrNot(this@OurServersFragment.activity!!)) {

                    } else {

                        val file = File(fileName)

                        if (file.exists()) {
                            // Set before parsing, so it stays true even if the read below fails.
                            adapter?.isIniFileExists = true

                            // A read error gives a null ini, and the nick sync is then skipped.
                            ini = try { Ini(file) } catch (e: IOException) { null }
                            ini?.let {
                                val value: String? = it.get("samp", "nick")

                                // A non-empty nick in the ini wins over the saved one; for
                                // example, an ini value "Ivan" becomes the adapter's nick and the
                                // file is left unchanged.
                                if (value != null && value.length > 0) {
                                    adapter?.nickName = value
                                } else {
                                    // No nick in the game settings: write the saved one there
                                    sharedPref?.let { sp ->
                                        if (sp.loadString(NICK_NAME).length > 0) {
                                            Log.i("mainLogs", "CF: initIniFile1, NICK_NAME=${sp.loadString(
                                                NICK_NAME)}")
                                            adapter?.nickName = sp.loadString(NICK_NAME)
                                            // Writes the saved nick under section samp, key nick,
                                            // in memory; store() then writes it back to the file
                                            // the Ini was loaded from.
                                            it.put(
                                                "samp",
                                                "nick",
                                                sp.loadString(NICK_NAME)
                                            )
                                            try {
                                                // A failed write is only logged; the adapter already
                                                // shows the saved nick.
                                                it.store()
                                            } catch (e: IOException) {
                                                Log.i("mainLogs", "CF: initIniFile: ERROR - $e")
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Without the file, the adapter is told so and no nick is set.
                            adapter?.isIniFileExists = false
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only when the RecyclerView is found and the callback is set. A null list becomes empty,
     * and null entries are dropped, so [s1, null, s2] gives two rows.
     */
    fun showAdapter(it: List<Server?>?) = if (requireView().findViewById<RecyclerView>(R.id.rvServers) != null && mServerAdapter != null) {
        requireView().findViewById<ProgressBar>(R.id.progressBar2).visibility = View.GONE
        // Clears any row views left from the previous adapter before the new one is attached.
        requireView().findViewById<RecyclerView>(R.id.rvServers).removeAllViews()

        adapter = ServerAdapter(it.orEmpty().filterNotNull(), mServerAdapter!!)
        requireView().findViewById<RecyclerView>(R.id.rvServers).adapter = adapter

        // Called after the new adapter is assigned, so the isIniFileExists and nickName updates in
        // initIniFile reach it.
        initIniFile()

    } else {

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This cancels pending requests so that their callbacks don't touch a destroyed view; a
        // new view adds its own.
        disposable.clear()
    }

    /**
     * Passes a data change on to the current adapter; nothing happens before the first showAdapter
     * call.
     */
    fun changeData() {
        adapter?.let { it.changedData() }
    }
}
