/*
 * Builds the share and more menus of a server row and turns a picked entry into a MainAction.
 * serverMenuActions decides which entries appear, and dispatch then routes the chosen one, sending
 * delete to a confirmation callback instead of straight to request.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.annotation.StringRes
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.ui.mobile.main.MainAction

/** Entries of a server row's share/more menu. */
enum class ServerMenuAction(@StringRes val labelRes: Int) {
    ShareQRCode(R.string.server_share_qrcode),
    ShareClipboard(R.string.server_share_clipboard),
    Edit(R.string.server_menu_edit),
    Delete(R.string.server_menu_delete),
}

/**
 * Complex profiles (custom, proxy chain) have no share link, so they only offer edit and delete.
 * The share button lists the share entries; the more button adds edit and delete.
 */
fun serverMenuActions(isComplex: Boolean, fromMore: Boolean): List<ServerMenuAction> {
    val share = if (isComplex) emptyList() else listOf(ServerMenuAction.ShareQRCode, ServerMenuAction.ShareClipboard)
    // Example: a complex profile opened from the share button still gets Edit and Delete, because
    // an empty share list would leave nothing to pick. A plain profile opened from share gets just
    // the two share entries.
    return if (fromMore || share.isEmpty()) share + ServerMenuAction.Edit + ServerMenuAction.Delete else share
}

/**
 * Turns a chosen entry into its MainAction; delete goes through confirmDelete(guid, name) first,
 * so no row is removed without the confirmation.
 */
fun dispatch(
    action: ServerMenuAction,
    guid: String,
    profile: ProfileItem,
    request: (MainAction) -> Unit,
    confirmDelete: (String, String) -> Unit,
) {
    when (action) {
        ServerMenuAction.ShareQRCode -> request(MainAction.ShareQRCode(guid))
        ServerMenuAction.ShareClipboard -> request(MainAction.ShareClipboard(guid))
        ServerMenuAction.Edit -> request(MainAction.EditServer(guid, profile))
        ServerMenuAction.Delete -> confirmDelete(guid, profile.remarks)
    }
}
