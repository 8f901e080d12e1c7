/*
 * No-op positive-button callback for the fragment's alert dialogs; pressing OK runs nothing extra.
 */
package ru.eldario.onlinerussia.ui.fragments

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

object AlertDismissCallback : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {

    }
}
