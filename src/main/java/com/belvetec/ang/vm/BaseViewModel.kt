/*
 * Gives view-models string lookup through the application context, user notices routed to
 * AppNotificationManager at three levels, and a channel of one-off events exposed as a flow for
 * the screen to collect.
 */
package com.belvetec.ang.vm

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import com.belvetec.ang.handler.AppNotificationManager
import com.belvetec.ang.handler.AppNotificationType
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

/** View-model base: notices through AppNotificationManager and one-off events to the screen. */
open class BaseViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A buffered channel lets subclasses send events while no screen is collecting; through
     * receiveAsFlow each event is delivered once, to a single collector.
     */
    protected val _viewModelEvent = Channel<ViewModelEvent>(Channel.BUFFERED)
    val viewModelEvent = _viewModelEvent.receiveAsFlow()

    /**
     * With no arguments the plain getString is used; otherwise the arguments are spread into the
     * format overload.
     */
    fun getString(@StringRes resId: Int, vararg args: Any): String =
        if (args.isEmpty()) getApplication<Application>().getString(resId)
        else getApplication<Application>().getString(resId, *args)

    /**
     * Resource overloads resolve the text here, then reuse the String versions, so every notice
     * reaches AppNotificationManager the same way.
     */
    fun toast(@StringRes resId: Int) {
        toast(getString(resId))
    }

    fun toast(message: String) {
        AppNotificationManager.show(message, AppNotificationType.NORMAL)
    }

    fun toastSuccess(@StringRes resId: Int) {
        toastSuccess(getString(resId))
    }

    fun toastError(@StringRes resId: Int) {
        toastError(getString(resId))
    }

    fun toastSuccess(message: String) {
        AppNotificationManager.show(message, AppNotificationType.SUCCESS)
    }

    fun toastError(message: String) {
        AppNotificationManager.show(message, AppNotificationType.ERROR)
    }
}
