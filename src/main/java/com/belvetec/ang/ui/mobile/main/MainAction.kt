/*
 * The sealed set of user requests from the main screens, so every when over it must cover every
 * case. MainActivity routes them: actions that open another activity are handled there, and the
 * rest go to MainViewModel.onAction. Data classes carry the ids or text the handler needs, and
 * data objects carry nothing.
 */
package com.belvetec.ang.ui.mobile.main

import com.belvetec.ang.dto.LocateTarget
import com.belvetec.ang.dto.entities.ProfileItem

/**
 * Everything the main screens (phone and TV) ask of MainViewModel. EditServer, NewProxyChain and
 * ImportQRcode open other activities, so MainActivity handles them itself.
 */
sealed interface MainAction {
    /**
     * Before starting the service, MainActivity first checks whether VPN consent is needed.
     * Stopping it skips that check.
     */
    data object ToggleService : MainAction
    data object RestartService : MainAction
    data object TestCurrentServer : MainAction
    data object TestRealAllServers : MainAction
    data object SortByTestResults : MainAction
    data object ImportClipboard : MainAction
    data object ImportQRcode : MainAction
    // Opens the proxy chain editor with no guid, for a new chain in the group on screen.
    data object NewProxyChain : MainAction
    /**
     * Holds config text to import. The scanner result arrives this way too.
     */
    data class ImportBatchConfig(val text: String) : MainAction
    data object ExportAll : MainAction
    data object LocateSelectedServer : MainAction
    data class LocateHandled(val target: LocateTarget) : MainAction
    data class SelectGroup(val groupId: String) : MainAction
    data class Search(val query: String) : MainAction
    data class SelectServer(val guid: String) : MainAction
    data class RemoveServer(val guid: String) : MainAction
    /**
     * The profile comes with the guid so MainActivity can pick the editor by config type without
     * looking the entry up.
     */
    data class EditServer(val guid: String, val profile: ProfileItem) : MainAction
    data class ShareQRCode(val guid: String) : MainAction
    data class ShareClipboard(val guid: String) : MainAction
    data object DismissQRCodeDialog : MainAction
    /**
     * Both guids belong to the group given by groupId.
     */
    data class MoveServer(val groupId: String, val fromGuid: String, val toGuid: String) : MainAction
    // Removes every listed server of the shown group (the TV's More menu).
    data object RemoveAllServers : MainAction
}
