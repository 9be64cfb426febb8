/*
 * A Material 3 TopAppBar with a back button, a one-line title, and a row of caller-supplied
 * actions. An optional spinner appears ahead of those actions. The caller handles back through
 * onBackClick, and the busy flag adds no other behavior.
 */
package com.belvetec.ang.ui.mobile.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R

/**
 * Top bar of the secondary screens. busy shows a small spinner before the actions, so a screen can
 * say that a check or download is running without its own indicator.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(
    title: String,
    onBackClick: () -> Unit,
    busy: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // A long title is cut to one line with an ellipsis, so it never pushes the actions off the
    // bar.
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            IconButton(onClick = onBackClick) {
                // The content description lets screen readers announce the back button.
                Icon(painterResource(R.drawable.ic_arrow_back_24dp), stringResource(R.string.acc_navigate_back))
            }
        },
        actions = {
            if (busy) {
                // The spinner sits in the same row as the actions, before them. The actions shift
                // to make room for it while busy is true.
                CircularProgressIndicator(Modifier.padding(horizontal = 12.dp).size(20.dp), strokeWidth = 2.dp)
            }
            actions()
        },
    )
}
