/*
 * Holds what the TV delete dialogs need: a bulk removal, given as its confirmation message and the
 * action to send, and a single-profile delete with its origin row and neighbour, which also has a
 * Saver so rememberSaveable can keep it across recreation.
 */
package com.belvetec.ang.ui.tv.main

import androidx.annotation.StringRes
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import com.belvetec.ang.ui.mobile.main.MainAction

/** A confirmed bulk removal: the message to confirm and the action it sends. */
data class TvBulkDeleteTarget(
    @StringRes val messageRes: Int,
    val action: MainAction,
)

/** A pending single-profile delete: the name shown, the row and the row to focus afterwards. */
data class TvDeleteTarget(
    val name: String,
    val origin: TvMainFocusTarget.Profile,
    val neighbor: String?,
) {
    /**
     * Values are read back by position and cast, so save and restore must keep the same four-slot
     * order. The action name goes back through ProfileRowAction.valueOf.
     */
    companion object {
        /** Saved as [name, guid, actionName, neighbor]; "" stands for no action or no neighbor. */
        val Saver: Saver<TvDeleteTarget?, Any> = listSaver(
            save = {
                if (it == null) emptyList() else listOf(
                    it.name,
                    it.origin.guid,
                    it.origin.action?.name.orEmpty(),
                    it.neighbor.orEmpty(),
                )
            },
            restore = {
                TvDeleteTarget(
                    name = it[0] as String,
                    origin = TvMainFocusTarget.Profile(
                        guid = it[1] as String,
                        action = (it[2] as String).takeIf(String::isNotEmpty)?.let(ProfileRowAction::valueOf),
                    ),
                    neighbor = (it[3] as String).takeIf(String::isNotEmpty),
                )
            },
        )
    }
}
