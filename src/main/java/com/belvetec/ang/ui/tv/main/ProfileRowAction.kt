/*
 * Describes a profile row's action buttons and the focus requesters a row holds. ProfileRowFocus
 * builds one requester for the row and one for each given action. ProfileReveal records a reveal
 * already done, so it can be compared with the current generation, guid and layout.
 */
package com.belvetec.ang.ui.tv.main

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.ui.focus.FocusRequester
import com.belvetec.ang.R

/**
 * Buttons of a profile row. The names are saved with focus targets (see TvMainFocusTarget), so
 * renaming one breaks restoring saved state.
 */
enum class ProfileRowAction(
    @DrawableRes val icon: Int,
    @StringRes val label: Int,
    @StringRes val description: Int,
) {
    /**
     * Each entry holds an icon, a short label and a longer description.
     */
    More(R.drawable.ic_more_vert_24dp, R.string.acc_more, R.string.tv_action_more_description),
    Share(R.drawable.ic_share_24dp, R.string.tv_action_share, R.string.tv_action_share_description),
    Edit(R.drawable.ic_edit_24dp, R.string.acc_edit, R.string.tv_action_edit_description),
    Delete(R.drawable.ic_delete_24dp, R.string.acc_delete, R.string.tv_action_delete_description),
}

/**
 * Focus requesters of one profile row: the row itself, then one per action button. [order] is
 * the left-to-right reading order, row first.
 */
class ProfileRowFocus(actions: List<ProfileRowAction>) {
    val row = FocusRequester()
    /**
     * associateWith keeps the order of actions, so the button requesters follow the list passed
     * in.
     */
    val buttons: Map<ProfileRowAction, FocusRequester> = actions.associateWith { FocusRequester() }
    /**
     * Example: [Share, Edit] gives [row, Share's requester, Edit's requester].
     */
    val order: List<FocusRequester> = listOf(row) + buttons.values
}

/** A reveal of the selected profile already done for this generation and layout. */
data class ProfileReveal(
    val generation: Int,
    val guid: String,
    val doubleColumn: Boolean,
)
