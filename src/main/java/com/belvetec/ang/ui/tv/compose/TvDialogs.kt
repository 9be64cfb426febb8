/*
 * TV dialogs built on Material3 AlertDialog, each choosing where D-pad focus lands when it opens.
 * A FocusRequester is remembered, attached through dpadFocusOutline to the chosen button, and
 * handed to InitialDialogFocus, which asks for focus once it can be given. Every button carries
 * dpadFocusOutline, so whichever one holds focus is drawn with the outline.
 */
package com.belvetec.ang.ui.tv.compose

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R

/** Requests focus on [requester] once the dialog window is attached. */
@Composable
private fun InitialDialogFocus(requester: FocusRequester) {
    // The key is a remembered requester, so this runs once for each time the dialog is shown.
    LaunchedEffect(requester) { requestFocusWhenReady(requester) }
}

/** A list of choices for the D-pad; the first one takes focus. */
@Composable
fun <T> TvActionDialog(
    actions: List<T>,
    labelOf: @Composable (T) -> String,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
    title: String? = null,
) {
    val first = remember { FocusRequester() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title?.let { { Text(it) } },
        text = {
            Column(Modifier.fillMaxWidth()) {
                // Only the first action gets the requester; the others get the outline alone.
                actions.forEachIndexed { index, action ->
                    TextButton(
                        onClick = { onSelect(action) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .dpadFocusOutline(if (index == 0) first else null),
                    ) {
                        // labelOf is composable, so callers can resolve string resources inside
                        // it.
                        Text(labelOf(action), Modifier.fillMaxWidth())
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.dpadFocusOutline()) {
                Text(stringResource(R.string.act_cancel))
            }
        },
    )
    // With no actions the requester is attached to no button, so no focus request is made.
    if (actions.isNotEmpty()) InitialDialogFocus(first)
}

/** Delete confirmation; focus starts on Cancel so a stray centre press deletes nothing. */
@Composable
fun TvDeleteConfirmDialog(
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    remarks: String? = null,
) {
    val cancel = remember { FocusRequester() }
    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            Column {
                Text(message)
                // The name line is left out when remarks is null or blank.
                if (!remarks.isNullOrBlank()) {
                    Text(
                        remarks,
                        Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.dpadFocusOutline()) {
                Text(stringResource(R.string.tv_delete))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.dpadFocusOutline(cancel)) {
                Text(stringResource(R.string.act_cancel))
            }
        },
    )
    // Focus goes to Cancel, not to the delete button.
    InitialDialogFocus(cancel)
}

@Composable
fun TvQRCodeDialog(bitmap: Bitmap, onDismiss: () -> Unit) {
    val close = remember { FocusRequester() }
    // Converted once per bitmap instance, not on every recomposition.
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Image(image, stringResource(R.string.tv_qrcode), Modifier.size(320.dp))
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.dpadFocusOutline(close)) {
                Text(stringResource(R.string.ok))
            }
        },
    )
    // Focus starts on the only button, so a centre press closes the dialog.
    InitialDialogFocus(close)
}
