/*
 * Handles a failed donate request: it restores the button and progress bar to their state before
 * the tap, then shows "ERROR - " plus the throwable's string in an alert.
 */
package ru.eldario.onlinerussia.ui.fragments

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import io.reactivex.functions.Consumer
import ru.eldario.onlinerussia.R

class CheckDonateErrorConsumer(val listener: ReplenishClickListener) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        listener.fragment.requireView().findViewById<Button>(R.id.btnReplenish).visibility = View.VISIBLE
        listener.fragment.requireView().findViewById<ProgressBar>(R.id.pbReplenish).visibility = View.GONE

        listener.fragment.showAlertMessage("ERROR - $it")
    }
}
