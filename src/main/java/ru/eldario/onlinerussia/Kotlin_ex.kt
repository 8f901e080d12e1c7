/*
 * Extension helpers that build custom dialogs from a configuration lambda, and one that checks
 * whether a service class is running.
 */
package ru.eldario.onlinerussia

import android.app.ActivityManager
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import ru.eldario.onlinerussia.ui.view.SpinnerAlertDialog
import ru.eldario.onlinerussia.ui.view.UpdateAlertDialog

/**
 * Runs the lambda on the dialog builder, then returns the created dialog without showing it;
 * throws if the fragment is detached, because context is then null.
 */
fun Fragment.AlertDialogUpdate(func: UpdateAlertDialog.() -> Unit): AlertDialog = UpdateAlertDialog(context!!).run {
    func()
    create()
}

/**
 * Same as the fragment version, but uses the activity itself as the context, so it cannot fail on
 * null.
 */
fun AppCompatActivity.AlertDialogUpdate(func: UpdateAlertDialog.() -> Unit): AlertDialog = UpdateAlertDialog(this).run {
    func()
    create()
}

fun Fragment.AlertDialogSpinner(func: SpinnerAlertDialog.() -> Unit): AlertDialog = SpinnerAlertDialog(context!!).run {
    func()
    create()
}

/**
 * Extension-метод проверяет, запущен ли сервис
 * @param serviceClass класс сервиса
 * @return результат проверки
 * */
fun Context.isMyServiceRunning(serviceClass: Class<*>): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Int.MAX_VALUE requests every listed service, and matching is by fully qualified class name;
    // on newer Android versions the list holds only the app's own services.
    return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
}
