/*
 * Handles server-list request failures only by printing the stack trace.
 */
package ru.eldario.onlinerussia.ui.fragments

import io.reactivex.functions.Consumer

object ShoppingErrorConsumer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        it.printStackTrace()
    }
}
