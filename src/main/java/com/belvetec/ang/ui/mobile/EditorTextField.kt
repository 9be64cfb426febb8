package com.belvetec.ang.ui.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.belvetec.ang.ui.mobile.compose.InputField
import com.belvetec.ang.ui.mobile.compose.LocalEditorFocus
import com.belvetec.ang.ui.mobile.compose.rememberEditorFocus

/**
 * One text field of an editor screen. It registers with the screen's [LocalEditorFocus], so the
 * field that had focus gets it back after recreation. Keyed by label: fields drawn in a loop would
 * otherwise share one focus id.
 */
@Composable
internal fun EditorTextField(
    field: InputField,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    suggestions: List<String> = emptyList(),
) = key(field.label) {
    val focus = LocalEditorFocus.current?.target() ?: Modifier
    var showSuggestions by remember { mutableStateOf(false) }
    Box(modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = field.value,
            onValueChange = onValueChange,
            label = { Text(field.label) },
            singleLine = field.singleLine,
            visualTransformation = field.visualTransformation,
            trailingIcon = if (suggestions.isEmpty()) null else {
                { IconButton(onClick = { showSuggestions = true }) { Text("▾") } }
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag(field.label)
                .then(focus),
        )
        DropdownMenu(expanded = showSuggestions, onDismissRequest = { showSuggestions = false }) {
            suggestions.forEach { suggestion ->
                DropdownMenuItem(
                    text = { Text(suggestion) },
                    onClick = {
                        showSuggestions = false
                        onValueChange(suggestion)
                    },
                )
            }
        }
    }
}

/**
 * The body of an editor screen: its fields in one scrolling column under the screen's
 * [LocalEditorFocus], so the field that had focus gets it back after recreation.
 */
@Composable
internal fun EditorColumn(padding: PaddingValues, content: @Composable ColumnScope.() -> Unit) {
    CompositionLocalProvider(LocalEditorFocus provides rememberEditorFocus()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}
