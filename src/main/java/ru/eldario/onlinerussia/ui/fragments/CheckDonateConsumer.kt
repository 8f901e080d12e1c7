/*
 * Handles a successful donate check on the main thread. It first puts the replenish button back
 * and hides the progress bar, then either opens WebViewActivity on the returned URL or shows an
 * alert. It reaches the fragment through the ReplenishClickListener that created it.
 */
package ru.eldario.onlinerussia.ui.fragments

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import io.reactivex.functions.Consumer
import ru.eldario.onlinerussia.R
import ru.eldario.onlinerussia.models.CheckDonate
import ru.eldario.onlinerussia.ui.WebViewActivity

class CheckDonateConsumer(private val listener: ReplenishClickListener) : Consumer<CheckDonate> {
    override fun accept(it: CheckDonate) {
        listener.fragment.requireView().findViewById<Button>(R.id.btnReplenish).visibility = View.VISIBLE
        listener.fragment.requireView().findViewById<ProgressBar>(R.id.pbReplenish).visibility = View.GONE

        // A status other than "error" is not enough by itself; a null url also leads to the alert,
        // which uses the server's message when present and a fixed fallback text otherwise.
        if (it.status != "error" && it.url != null) {
            listener.fragment.startActivity(
                Intent(listener.fragment.activity, WebViewActivity::class.java)
                    .putExtra(WebViewActivity.EXTRA_WEB_VIEW_URL, it.url)
            )
        } else {
            if (it.message != null) {
                listener.fragment.showAlertMessage(it.message!!)
            } else listener.fragment.showAlertMessage("Ошибка проверьте ваши данные!")
        }
    }
}
