/*
 * Draws a full-width TV status strip under a divider, with a main status line and an optional
 * test-result line below it. Each line is cut to one line with an ellipsis. The inner column also
 * carries one content description that joins the non-blank texts for accessibility.
 */
package com.belvetec.ang.ui.tv.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvetec.ang.ui.mobile.compose.AppDivider

/**
 * The TV status bar: the main status line and, when there is one, the test result.
 *
 * @param displayText main status text, shown on one line.
 * @param testDisplayText test result text, not shown when blank.
 */
@Composable
internal fun MainTvStatusBar(
    displayText: String,
    testDisplayText: String,
) {
    // Keeps only non-blank texts. For example, "Connected" and "" give "Connected", "Connected"
    // and "Test ok" give "Connected. Test ok", and two blanks give an empty string.
    val statusDescription = listOf(displayText, testDisplayText)
        .filter { it.isNotBlank() }
        .joinToString(". ")
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        AppDivider()
        // The navigation-bar inset is added as padding outside the 64dp height, so the content
        // area stays 64dp tall above that inset.
        Surface(
            modifier = Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.navigationBars).height(64.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
        ) {
            // Centering keeps either one or two lines in the middle of the 64dp area.
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 48.dp)
                    .semantics { contentDescription = statusDescription },
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = displayText,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Blank means empty or whitespace only, so a test text made only of spaces adds
                // neither a second line nor a description part.
                if (testDisplayText.isNotBlank()) {
                    Text(
                        text = testDisplayText,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
