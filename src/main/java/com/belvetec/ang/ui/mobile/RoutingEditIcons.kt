/*
 * Holds composable icon lambdas that the routing edit screen passes as button content. Each one
 * draws a drawable resource and reads a localized string as its content description.
 */
package com.belvetec.ang.ui.mobile

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R

// Icons of the routing edit screen
object RoutingEditIcons {
    /**
     * Each icon has a content description, so screen readers announce the button. A null
     * description would mark it as decorative.
     */
    internal val deleteIcon: @Composable (() -> Unit) = {
        Icon(painterResource(R.drawable.ic_delete_24dp),
        stringResource(R.string.acc_delete))
    }

    internal val saveIcon: @Composable (() -> Unit) = {
        Icon(painterResource(R.drawable.ic_fab_check),
        stringResource(R.string.acc_save))
    }

    /**
     * The search drawable stands for the file chooser, and its description reuses the chooser's
     * title string rather than an acc_ string.
     */
    internal val chooseFileIcon: @Composable (() -> Unit) = {
        Icon(painterResource(R.drawable.ic_search_24dp),
        stringResource(R.string.title_file_chooser))
    }
}
