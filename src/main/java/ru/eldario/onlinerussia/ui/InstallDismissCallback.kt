/*
 * A stateless single instance used as a dialog button callback; it only dismisses the dialog whose
 * button was pressed.
 */
package ru.eldario.onlinerussia.ui

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

internal object InstallDismissCallback : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
    }
}
