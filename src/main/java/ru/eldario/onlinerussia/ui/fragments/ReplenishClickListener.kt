/*
 * Starts a donate check when the replenish button is tapped. It swaps the button for a progress
 * bar and reads account, sum, e-mail and the chosen server from the fragment's views. From these
 * it builds a request URL on the stored donate API base with URL-encoded values, and writes the
 * server id through HomeActivity.putIni. The request runs on an IO thread, and its result goes on
 * the main thread to CheckDonateConsumer or CheckDonateErrorConsumer, which both restore the
 * button.
 */
package ru.eldario.onlinerussia.ui.fragments

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.URLEncoder
import kotlin.jvm.internal.Ref
import ru.eldario.onlinerussia.Api
import ru.eldario.onlinerussia.R
import ru.eldario.onlinerussia.SharedPref
import ru.eldario.onlinerussia.models.Server
import ru.eldario.onlinerussia.ui.HomeActivity

/**
 * servers is the same Ref the fragment updates, so a list refreshed after this listener was built
 * is still seen here.
 */
class ReplenishClickListener(
    val fragment: ShoppingFragment,
    private val servers: Ref.ObjectRef<List<Server>?>,
    private val sharedPref: SharedPref
) :
        View.OnClickListener {
    override fun onClick(it: View) {
        fragment.requireView().findViewById<Button>(R.id.btnReplenish).visibility = View.GONE
        fragment.requireView().findViewById<ProgressBar>(R.id.pbReplenish).visibility = View.VISIBLE
        val account = fragment.requireView().findViewById<EditText>(R.id.etAccount).text.toString()
        val summa = fragment.requireView().findViewById<EditText>(R.id.etSum).text.toString()
        val email = fragment.requireView().findViewById<EditText>(R.id.etEmail).text.toString()
        val title = fragment.requireView().findViewById<Spinner>(R.id.spDesc).selectedItem.toString()
        // Matches the spinner's selected text against each server name; with no match the
        // safe-call chain yields the string "null".
        val server = servers.element!!.find { e -> e.name == title }?.serverid.toString()
        val urlDonateApi = sharedPref.loadString(SharedPref.URL_DONATE_API) + "?server=$server" +
                "&nickname=${URLEncoder.encode(account, "UTF-8")}" +
                "&sum=${URLEncoder.encode(summa, "UTF-8")}" +
                "&email=${URLEncoder.encode(email, "UTF-8")}"
        try {
            // For a "null" or non-numeric server, parseInt throws and the catch only logs, so the
            // request below still goes out.
            if (fragment.activity != null) {
                (fragment.activity as HomeActivity?)?.putIni(
                    "samp",
                    "serverid",
                    Integer.parseInt(server)
                )
            }
        } catch (e: Exception) {
            Log.i("mainLogs", "SF: checkDonate(): error: $e")
        }
        // Adding to the fragment's disposable lets onDestroyView cancel the request before the
        // consumers touch a destroyed view.
        fragment.disposable.add(
            Api.instance.checkDonate(
                urlDonateApi
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CheckDonateConsumer(this), CheckDonateErrorConsumer(this))
        )
    }
}
