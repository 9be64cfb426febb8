/*
 * Shows the main TV screen's confirmation, action-picker and QR dialogs, and gives the caller a
 * TvMainDialogActions so row buttons and bulk menus can open them. Which dialog appears depends on
 * four local state values plus the shareQRCodeBitmap parameter, and content is composed after the
 * dialogs. Chosen actions go to onAction or onEdit. Closing a row-started dialog calls
 * onRestoreFocus with a target built from that row, so D-pad focus returns to the button that
 * opened it. For the QR dialog that call waits until the bitmap becomes null.
 */
package com.belvetec.ang.ui.tv.main

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.ui.mobile.main.MainAction
import com.belvetec.ang.ui.mobile.main.component.dispatch
import com.belvetec.ang.ui.mobile.main.component.serverMenuActions
import com.belvetec.ang.ui.tv.compose.TvActionDialog
import com.belvetec.ang.ui.tv.compose.TvDeleteConfirmDialog
import com.belvetec.ang.ui.tv.compose.TvQRCodeDialog

@Composable
internal fun TvMainDialogs(
    shareQRCodeBitmap: Bitmap?,
    selectedGuid: String,
    onAction: (MainAction) -> Unit,
    onEdit: (MainAction.EditServer, TvMainFocusTarget.Profile) -> Unit,
    onRestoreFocus: (TvMainFocusTarget) -> Unit,
    content: @Composable (TvMainDialogActions) -> Unit,
) {
    // bulkDelete and shareTarget use plain remember, so they reset on recreation, unlike
    // deleteTarget and qrOrigin below.
    var bulkDelete by remember { mutableStateOf<TvBulkDeleteTarget?>(null) }
    var shareTarget by remember { mutableStateOf<TvShareTarget?>(null) }
    // Saveable so the pending delete confirmation survives recreation.
    var deleteTarget by rememberSaveable(stateSaver = TvDeleteTarget.Saver) {
        mutableStateOf<TvDeleteTarget?>(null)
    }
    // Where focus returns when the QR dialog closes.
    var qrOrigin by rememberSaveable(
        stateSaver = TvMainFocusTarget.Profile.Saver,
    ) { mutableStateOf<TvMainFocusTarget.Profile?>(null) }

    // Once the QR bitmap is cleared, focus returns to the row that opened it.
    LaunchedEffect(shareQRCodeBitmap, qrOrigin) {
        if (shareQRCodeBitmap == null) {
            // qrOrigin is cleared before focus is restored, so each recorded origin is restored
            // once even though the effect restarts when qrOrigin changes.
            qrOrigin?.let { origin ->
                qrOrigin = null
                onRestoreFocus(origin)
            }
        }
    }

    // Bulk-delete confirmation.
    bulkDelete?.let { target ->
        TvDeleteConfirmDialog(
            message = stringResource(target.messageRes),
            onConfirm = {
                bulkDelete = null
                onAction(target.action)
            },
            onDismiss = { bulkDelete = null },
        )
    }

    // Action picker for a row's More/Share button.
    shareTarget?.let { target ->
        val actions = serverMenuActions(
            target.profile.configType.isComplexType(),
            target.origin.action == ProfileRowAction.More,
        )
        TvActionDialog(
            actions = actions,
            labelOf = { stringResource(it.labelRes) },
            onSelect = { action ->
                shareTarget = null
                dispatch(
                    action = action,
                    guid = target.origin.guid,
                    profile = target.profile,
                    request = { req ->
                        when (req) {
                            is MainAction.EditServer -> onEdit(req, target.origin)
                            // Remember the row so focus returns there when the QR dialog closes.
                            is MainAction.ShareQRCode -> {
                                qrOrigin = target.origin
                                onAction(req)
                            }
                            else -> {
                                // Other requests finish immediately, so focus goes straight back
                                // to the originating button.
                                onAction(req)
                                onRestoreFocus(target.origin)
                            }
                        }
                    },
                    confirmDelete = { _, name ->
                        deleteTarget =
                            TvDeleteTarget(name, target.origin, target.neighbor)
                    },
                )
            },
            onDismiss = {
                shareTarget = null
                onRestoreFocus(target.origin)
            },
        )
    }

    deleteTarget?.let { target ->
        val isSelected = target.origin.guid == selectedGuid
        // Example: confirming on a row that is not the selected one gives AfterRemoval(origin,
        // neighbor); cancelling, or removing the selected row, gives the origin itself.
        fun close(removed: Boolean) {
            deleteTarget = null
            // Focus moves past the row only when a non-selected row is removed.
            onRestoreFocus(
                when {
                    removed && !isSelected -> TvMainFocusTarget.AfterRemoval(target.origin, target.neighbor)
                    else -> target.origin
                },
            )
            // The focus target is requested before RemoveServer is sent.
            if (removed) onAction(MainAction.RemoveServer(target.origin.guid))
        }
        TvDeleteConfirmDialog(
            message = stringResource(R.string.confirm_delete_profile),
            remarks = target.name,
            onConfirm = { close(true) },
            onDismiss = { close(false) },
        )
    }

    // Only the bitmap parameter controls this dialog; dismissing it asks the owner to clear the
    // bitmap, which then triggers the focus effect above.
    if (shareQRCodeBitmap != null) {
        TvQRCodeDialog(
            bitmap = shareQRCodeBitmap,
            onDismiss = { onAction(MainAction.DismissQRCodeDialog) },
        )
    }

    content(
        TvMainDialogActions(
            bulkDelete = { bulkDelete = it },
            profileAction = { action, row, neighbor ->
                val origin = TvMainFocusTarget.Profile(row.guid, action)
                when (action) {
                    ProfileRowAction.More,
                    ProfileRowAction.Share,
                    -> shareTarget = TvShareTarget(row.profile, origin, neighbor)
                    // Edit opens no dialog here and passes the origin straight to onEdit.
                    ProfileRowAction.Edit -> onEdit(
                        MainAction.EditServer(row.guid, row.profile),
                        origin,
                    )
                    // A row's Delete button skips the picker and uses the row's remarks as the
                    // name shown in the confirmation.
                    ProfileRowAction.Delete -> deleteTarget =
                        TvDeleteTarget(row.remarks, origin, neighbor)
                }
            },
        ),
    )
}
