/*
 * Supplies composable lambdas that draw Material 3 icons with localized accessibility
 * descriptions, for use as slot content inside a composition.
 */
package com.belvetec.ang.ui.mobile

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R

// Icons of the per-app proxy screen
object PerAppProxyIcons {
    internal val searchIcon: @Composable (() -> Unit) = {
        Icon(painterResource(R.drawable.ic_search_24dp),
        stringResource(R.string.acc_search))
    }

    internal val moreIcon: @Composable (() -> Unit) = {
        Icon(painterResource(R.drawable.ic_more_vert_24dp),
        stringResource(R.string.acc_more))
    }

    /**
     * Unlike the other icons here, this one overrides the default tint with the current theme's
     * onSurfaceVariant color.
     */
    internal val infoIcon: @Composable (() -> Unit) = {
        Icon(painterResource(R.drawable.ic_about_24dp),
        stringResource(R.string.acc_per_app_proxy_information), tint = MaterialTheme
                .colorScheme.onSurfaceVariant)
    }
}
