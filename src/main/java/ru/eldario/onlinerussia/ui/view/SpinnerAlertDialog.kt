/*
 * Wraps a dialog offering graphics levels (off, normal, high, ultra) and vegetation on or off.
 * Each public registration method binds one option view to a callback. A click first dismisses the
 * dialog stored by create() and then runs that callback. showVegetation switches the layout
 * between the vegetation block and the update-launcher block.
 */
package ru.eldario.onlinerussia.ui.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import ru.eldario.onlinerussia.R

class SpinnerAlertDialog(val context: Context): BaseDialogHelper(){

    /**
     * Inflated with no parent. The builder initializer below reads it during construction, so it
     * must stay declared above builder, or its lazy delegate would still be null at that point.
     */
    override val dialogView: View by lazy {
        LayoutInflater.from(context).inflate(R.layout.alert_dialog_spinner, null)
    }

    override val builder: AlertDialog.Builder = AlertDialog.Builder(context).setView(dialogView)

    private val tvGraphicOff: TextView by lazy { dialogView.findViewById(R.id.tvGraphicOff) }
    private val tvGraphicNormal: TextView by lazy { dialogView.findViewById(R.id.tvGraphicNormal) }
    private val tvGraphicHigh: TextView by lazy { dialogView.findViewById(R.id.tvGraphicHigh) }
    private val tvGraphicUltra: TextView by lazy { dialogView.findViewById(R.id.tvGraphicUltra) }
    /**
     * Nullable so that showVegetation skips the change when the layout has no view with this id.
     */
    private val llUpdateLauncher: LinearLayout? by lazy { dialogView.findViewById(R.id.llUpdateLauncher) }
    private val llVegetation: LinearLayout? by lazy { dialogView.findViewById(R.id.llVegetation) }
    private val tvVegetationOn: TextView by lazy { dialogView.findViewById(R.id.tvVegetationOn) }
    private val tvVegetationOff: TextView by lazy { dialogView.findViewById(R.id.tvVegetationOff) }


    /**
     * Passing no callback still wires the click, so the option then only dismisses the dialog.
     */
    fun graphicOff(func: (() -> Unit)? = null)  = setClickListenerToDialogIcon(tvGraphicOff, func)

    fun graphicNormal(func: (() -> Unit)? = null) = setClickListenerToDialogIcon(tvGraphicNormal, func)

    fun graphicHigh(func: (() -> Unit)? = null)  = setClickListenerToDialogIcon(tvGraphicHigh, func)

    fun graphicUltra(func: (() -> Unit)? = null) = setClickListenerToDialogIcon(tvGraphicUltra, func)

    fun vegetationOn(func: (() -> Unit)? = null) = setClickListenerToDialogIcon(tvVegetationOn, func)

    fun vegetationOff(func: (() -> Unit)? = null) = setClickListenerToDialogIcon(tvVegetationOff, func)

    /**
     * true shows vegetation and hides update-launcher; false does the reverse, so at most one of
     * the two is visible.
     */
    fun showVegetation(show: Boolean = true) {
        llVegetation?.visibility = when (show) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        llUpdateLauncher?.visibility = when (show) {
            true -> View.GONE
            false -> View.VISIBLE
        }
    }

    /**
     * Replaces any earlier listener on the view, so only the last registration for an option
     * counts.
     */
    private fun setClickListenerToDialogIcon(imageView: View, func: (() -> Unit)?){

        imageView.setOnClickListener {
            dialog?.dismiss()
            func?.let { it() }
        }
    }
}
