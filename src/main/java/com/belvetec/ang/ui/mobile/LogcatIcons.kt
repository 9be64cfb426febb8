/*
 * Holds composable lambdas that each draw one Material 3 icon from a drawable resource, paired
 * with a localized content description for screen readers. The drawable and string are resolved
 * only when a lambda runs inside a composition.
 */
package com.belvetec.ang.ui.mobile

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R

// Toolbar icons of the log screen
object LogcatIcons {
    /**
     * Typed as a composable lambda value rather than a function, so it can be passed straight into
     * a slot parameter such as an icon button's content.
     */
    internal val searchIcon: @Composable (() -> Unit) = {
        Icon(painterResource(R.drawable.ic_search_24dp),
        stringResource(R.string.acc_search))
    }

    internal val copyIcon: @Composable (() -> Unit) = {
        Icon(painterResource(R.drawable.ic_copy),
        stringResource(R.string.acc_copy_log))
    }

    internal val shareIcon: @Composable (() -> Unit) = {
        Icon(painterResource(R.drawable.ic_share_24dp),
        stringResource(R.string.acc_share_log))
    }

    internal val clearIcon: @Composable (() -> Unit) = {
        Icon(painterResource(R.drawable.ic_delete_24dp),
        stringResource(R.string.acc_clear_log))
    }

    internal val refreshIcon: @Composable (() -> Unit) = {
        Icon(painterResource(R.drawable.ic_restore_24dp),
        stringResource(R.string.acc_refresh))
    }
}
