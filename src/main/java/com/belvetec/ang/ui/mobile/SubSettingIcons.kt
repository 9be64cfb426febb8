/*
 * Six composable lambdas, each drawing one Material 3 icon from a drawable resource with a
 * localized content description, usable wherever a @Composable () -> Unit slot is expected. They
 * share no state and need no call order, but each resolves its painter and string during
 * composition, so it can only run inside a composable scope.
 */
package com.belvetec.ang.ui.mobile

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

val addSubscriptionIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_add_24dp),
        contentDescription = stringResource(R.string.acc_add_subscription)
    )
}

/**
 * Uses the restore drawable, while refreshSubscriptionIcon below uses the refresh drawable.
 */
val updateSubscriptionsIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_restore_24dp),
        contentDescription = stringResource(R.string.acc_update_subscriptions)
    )
}

/**
 * The description comes from a title string instead of an acc_ string like its neighbours.
 */
val refreshSubscriptionIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_refresh_24dp),
        contentDescription = stringResource(R.string.title_sub_update)
    )
}

val shareSubscriptionIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_share_24dp),
        contentDescription = stringResource(R.string.acc_share_subscription)
    )
}

val editSubscriptionIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_edit_24dp),
        contentDescription = stringResource(R.string.acc_edit)
    )
}

/**
 * Shares its drawable and description with deleteAssetIcon and deleteUrlIcon.
 */
val deleteSubscriptionIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_delete_24dp),
        contentDescription = stringResource(R.string.acc_delete)
    )
}
