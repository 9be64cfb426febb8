/*
 * Renders one profile row of a lazy list as a full-width outlined card. ProfileItemContent holds
 * the profile list and the screen state. Its invoke picks the profile by index and passes that
 * profile and every state field unchanged to ProxyMgLocationsCardContent, which draws the card
 * body. The MutableState holders are passed as the same instances, so a write made inside one card
 * reaches the caller and every other row that reads it. testing, running, selectedGuid, close and
 * onAction are plain values fixed when this object is built, so a change to any of them needs a
 * new instance. The scope parameter is not used.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.belvetec.ang.ui.mobile.main.MainAction
import org.json.JSONObject

class ProfileItemContent(
    private val items: List<PmProfile>,
    private val dense: MutableState<Boolean>,
    private val testing: Boolean,
    private val selectionMode: MutableState<Boolean>,
    private val marked: MutableState<Set<String>>,
    private val detail: MutableState<PmProfile?>,
    private val profileFavorites: MutableState<Set<String>>,
    private val requested: MutableState<Set<String?>>,
    private val measured: MutableState<Set<String?>>,
    private val pins: MutableState<Set<String?>>,
    private val labels: MutableState<JSONObject>,
    private val now: MutableLongState,
    private val onAction: (MainAction) -> Unit,
    private val running: Boolean,
    private val selectedGuid: String?,
    private val close: () -> Unit,
    private val allowPublic: MutableState<Boolean>,
    private val completedQueue: MutableState<Set<String?>>,
    private val maxBatch: MutableIntState,
    private val queuedIds: MutableState<List<String?>>,
    private val queueResults: MutableState<Map<String?, Long?>>,
    private val queuePaused: MutableState<Boolean>,
    private val activeToken: MutableState<String?>,
    private val smartConnect: MutableState<Boolean>,
    private val batchStart: MutableLongState,
    private val completedCount: MutableIntState,
    private val totalCount: MutableIntState,
    private val lastResults: MutableState<Map<String?, Long?>>,
    private val testNotice: MutableState<String?>,
    private val pending: MutableState<PmProfile?>,
    private val recent: MutableState<List<String?>>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing throws if index is outside items, so the row count must come from this same
        // list.
        val profile = items[index]
        // fillMaxWidth makes every card span the row, so card widths do not depend on their
        // content.
        OutlinedCard(Modifier.fillMaxWidth()) {
            // The receiver passed to invoke is the ColumnScope of the card content, so the card
            // body lays out as column children inside the card.
            ProxyMgLocationsCardContent(
                profile = profile,
                dense = dense,
                testing = testing,
                selectionMode = selectionMode,
                marked = marked,
                detail = detail,
                profileFavorites = profileFavorites,
                requested = requested,
                measured = measured,
                pins = pins,
                labels = labels,
                now = now,
                onAction = onAction,
                running = running,
                selectedGuid = selectedGuid,
                close = close,
                allowPublic = allowPublic,
                completedQueue = completedQueue,
                maxBatch = maxBatch,
                queuedIds = queuedIds,
                queueResults = queueResults,
                queuePaused = queuePaused,
                activeToken = activeToken,
                smartConnect = smartConnect,
                batchStart = batchStart,
                completedCount = completedCount,
                totalCount = totalCount,
                lastResults = lastResults,
                testNotice = testNotice,
                pending = pending,
                recent = recent,
            ).invoke(this)
        }
    }
}
