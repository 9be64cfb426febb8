/*
 * Renders the form for one subscription. Every field is kept as local saveable state, and results
 * go back only through callbacks: onSave gets a rebuilt item, onDelete fires after the user
 * confirms, and onBack leaves. The caller supplies the stored item and its id; an empty id hides
 * the delete button. The prev and next profile fields offer the caller's suggestions.
 */
package com.belvetec.ang.ui.mobile

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.ui.mobile.compose.AppTopBar
import com.belvetec.ang.ui.mobile.compose.InputField
import com.belvetec.ang.ui.mobile.compose.NavigationBarsSpacer

/**
 * The fields take their values from subscription only on first composition. rememberSaveable has
 * no keys here, so passing a different item later does not reset what is shown.
 */
@Composable
fun SubEditScreen(
    subId: String,
    subscription: SubscriptionItem,
    suggestions: List<String>,
    onBack: () -> Unit,
    onSave: (SubscriptionItem) -> Unit,
    onDelete: () -> Unit,
) {
    // Saveable, so typed text survives rotation; the item itself is rebuilt only on save.
    var remarks by rememberSaveable { mutableStateOf(subscription.remarks) }
    var url by rememberSaveable { mutableStateOf(subscription.url) }
    var enabled by rememberSaveable { mutableStateOf(subscription.enabled) }
    var userAgent by rememberSaveable { mutableStateOf(subscription.userAgent) }
    var filter by rememberSaveable { mutableStateOf(subscription.filter) }
    var prevProfile by rememberSaveable { mutableStateOf(subscription.prevProfile) }
    var nextProfile by rememberSaveable { mutableStateOf(subscription.nextProfile) }
    // Dialog visibility is saveable too, so an open confirmation survives rotation.
    var confirmDelete by rememberSaveable { mutableStateOf(false) }

    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.title_sub_edit),
                onBackClick = onBack,
                actions = {
                    // Only a stored subscription can be deleted.
                    if (subId.isNotEmpty()) {
                        // Tapping only opens the confirmation; onDelete runs from the dialog.
                        IconButton(onClick = { confirmDelete = true }, content = subEditDeleteIcon)
                    }
                    IconButton(
                        onClick = {
                            // copy keeps the usage and last update the editor does not show.
                            onSave(
                                subscription.copy(
                                    remarks = remarks, url = url, enabled = enabled,
                                    userAgent = userAgent, filter = filter,
                                    prevProfile = prevProfile, nextProfile = nextProfile,
                                )
                            )
                        },
                        content = subEditSaveIcon,
                    )
                },
            )
        },
    ) { padding ->
        EditorColumn(padding) {
            // Each field is rebuilt with its current value on every recomposition, and the lambda
            // writes each edit back into state.
            EditorTextField(InputField(stringResource(R.string.sub_remarks), remarks), { remarks = it })
            // The URL field is the only one allowed to span several lines.
            EditorTextField(InputField(stringResource(R.string.sub_url), url, singleLine = false), { url = it })
            // The switch changes only local state; nothing is stored until save.
            SubEditSwitch(stringResource(R.string.sub_enabled), enabled) { enabled = it }
            EditorTextField(InputField(stringResource(R.string.sub_user_agent), userAgent), { userAgent = it })
            EditorTextField(InputField(stringResource(R.string.sub_filter), filter), { filter = it })
            // Both profile fields take the same suggestion list.
            EditorTextField(
                InputField(stringResource(R.string.sub_prev_profile), prevProfile),
                { prevProfile = it },
                suggestions = suggestions,
            )
            EditorTextField(
                InputField(stringResource(R.string.sub_next_profile), nextProfile),
                { nextProfile = it },
                suggestions = suggestions,
            )
            // The spacer keeps the last field clear of the navigation bar.
            NavigationBarsSpacer()
        }
    }

    // The dialog names the subscription by the remarks being edited, which may differ from the
    // stored ones.
    if (confirmDelete) {
        // Confirming closes the dialog before calling onDelete, so it is not left open if the
        // screen stays.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            text = { Text(stringResource(R.string.sub_delete_confirm, remarks)) },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; onDelete() }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/**
 * The label takes the remaining width through weight, which pushes the switch to the end. Only the
 * switch reacts to taps, unlike SwitchRow's clickable row.
 */
@Composable
private fun SubEditSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked, onChange)
    }
}
