/*
 * Shows help entries in a RecyclerView. They come first from a JSON list cached in SharedPref,
 * then from a network request whose URL is also read from SharedPref. onViewCreated sets up the
 * toolbar and fills the adapter from the cache. It then runs Api.instance.getHelp on the io
 * scheduler and handles the result on the main thread. A success rewrites the cache and replaces
 * the list if it is non-empty, while a failure only hides the spinner and shows a toast. The
 * disposable links the request to the current view, and onDestroyView clears it.
 */
package ru.eldario.onlinerussia.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import ru.eldario.onlinerussia.Api
import ru.eldario.onlinerussia.R
import ru.eldario.onlinerussia.SharedPref
import ru.eldario.onlinerussia.models.Help
import ru.eldario.onlinerussia.ui.adapter.HelpAdapter

class HelpFragment : Fragment() {

    /**
     * Created once per fragment instance, so a recreated view reattaches this same adapter with
     * whatever data it last held.
     */
    val adapter = HelpAdapter(ArrayList())
    val disposable = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_help, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        requireView().findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.help_title)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
        }
        // activity!! throws if the fragment is not attached to an activity.
        val sp = SharedPref.getInstance(activity!!)
        var help: ArrayList<Help> = ArrayList()

        requireView().findViewById<ProgressBar>(R.id.pbHelpFragment).visibility = View.VISIBLE

        Log.i("mainLogs", "HelpFragment: HELP_LIST: ${SharedPref.getInstance(activity!!).loadString(SharedPref.HELP_LIST)}")
        // Show the cached help list until the fresh one arrives
        if (sp.loadString(SharedPref.HELP_LIST).isNotEmpty()) {
            // The TypeToken keeps the Help element type that erasure would otherwise lose, so Gson
            // builds Help objects rather than generic maps.
            help = Gson().fromJson<ArrayList<Help>>(
                SharedPref.getInstance(activity!!).loadString(SharedPref.HELP_LIST),
                object : TypeToken<ArrayList<Help>>() {}.type
            )
            if (help != null) {
                adapter.updateData(help)
                // With cached data on screen the spinner hides at once, and the request below then
                // refreshes the list silently.
                requireView().findViewById<ProgressBar>(R.id.pbHelpFragment).visibility = View.GONE
            }
        }

        requireView().findViewById<RecyclerView>(R.id.rvHelpFragment).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rvHelpFragment).adapter = adapter
        disposable.add(
            Api.instance.getHelp(sp.loadString(SharedPref.URL_HELP_JSON))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        Log.i("mainLogs", "HelpFragment: getHelp(): SUCCESS - $it")
                        // The response is cached even when empty, so an empty reply clears the
                        // cache for the next visit but leaves the current list untouched by the
                        // check below.
                        if (activity != null) SharedPref.getInstance(activity!!)
                            .saveString(SharedPref.HELP_LIST, Gson().toJson(it))
                        requireView().findViewById<ProgressBar>(R.id.pbHelpFragment).visibility = View.GONE
                        if (it != null && it.isNotEmpty()) {
                            adapter.updateData(it as ArrayList<Help>)
                        }
                    },
                    {
                        // The cached list, if any, stays on screen.
                        Log.i("mainLogs", "HelpFragment: getServers(): ERROR - $it")
                        requireView().findViewById<ProgressBar>(R.id.pbHelpFragment).visibility = View.GONE
                        // Shown on every failure, even when cached entries are already visible.
                        Toast.makeText(activity, getString(R.string.check_internet), Toast.LENGTH_LONG).show()
                    }
                )
        )

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing drops the pending request so its callbacks no longer reach this view; a new
        // view adds its own.
        disposable.clear()
    }

}
