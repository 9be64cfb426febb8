/*
 * Backs the subscription editor. A subscription is loaded by id or created empty, and edits are
 * checked and stored with trimmed remarks and URL. Deletion removes the subscription by id.
 * Successful saves and deletes are reported to the screen as one-shot events on the base class's
 * event channel.
 */
package com.belvetec.ang.vm

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.launch

class SubEditViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Remarks of the stored profiles, offered for the previous and next profile fields, which
     * name a profile by its remarks.
     */
    val profileSuggestions: List<String> by lazy {
        // Computed once on first access from every stored profile; profiles changed later are not
        // reflected for this view model.
        MmkvManager.decodeAllServerList()
            .mapNotNull { MmkvManager.decodeServerConfig(it)?.remarks }
            .filter { it.isNotBlank() }
            .distinct()
    }

    // An empty or unknown id gives a fresh item, so the screen creates a new subscription.
    fun loadSubscription(subId: String): SubscriptionItem =
        subId.takeIf { it.isNotEmpty() }?.let { MmkvManager.decodeSubscription(it) } ?: SubscriptionItem()

    fun saveSubscription(subId: String, item: SubscriptionItem) {
        // Blank remarks are rejected before the URL is checked, and nothing is stored.
        if (item.remarks.isBlank()) {
            toastError(R.string.sub_remarks_required)
            return
        }
        // An empty URL keeps a local group; anything else must be a plain http(s) address.
        if (item.url.isNotBlank() && !isSafeSubscriptionUrl(item.url)) {
            toastError(R.string.sub_url_unsafe)
            return
        }
        // The trimmed values are stored, so a URL with surrounding spaces that passed the check is
        // saved without them.
        MmkvManager.encodeSubscription(subId, item.copy(remarks = item.remarks.trim(), url = item.url.trim()))
        toastSuccess(R.string.toast_success)
        // The event is sent after the store write and the toast.
        viewModelScope.launch { _viewModelEvent.send(SubEditViewModelEvent.SaveSuccess) }
    }

    fun deleteSubscription(subId: String) {
        // An empty id belongs to an item that was never saved, so there is nothing to remove.
        if (subId.isEmpty()) return
        // The store removes the subscription's profiles with it.
        MmkvManager.removeSubscription(subId)
        viewModelScope.launch { _viewModelEvent.send(SubEditViewModelEvent.DeleteSuccess) }
    }

    sealed interface SubEditViewModelEvent : ViewModelEvent {
        object SaveSuccess : SubEditViewModelEvent
        object DeleteSuccess : SubEditViewModelEvent
    }
}
