/*
 * Base for dialog wrappers: a subclass supplies the view and the builder. create() applies the
 * cancelable flag, builds the dialog, optionally clears the window background and keeps the result
 * in dialog so subclasses can dismiss it later.
 */
package ru.eldario.onlinerussia.ui.view

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

import androidx.appcompat.app.AlertDialog

abstract class BaseDialogHelper {

    abstract val dialogView: View

    open var dialog: AlertDialog? = null

    open var cancelable = true
        set(value) {
            field  = value
        }

    open var isBackGroundTransparent = true
        set(value){
            field = value
        }

    /**
     * Flags are read here, so set them before calling create.
     */
    open fun create(): AlertDialog {
        dialog = builder.setCancelable(cancelable).create()

        if(isBackGroundTransparent){
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        }
        return dialog!!
    }

    /**
     * Attaches to the builder, so it takes effect only if called before create.
     */
    open fun onCancelListener(func: () -> Unit) = builder.setOnCancelListener { func() }

    abstract val builder: AlertDialog.Builder
}
