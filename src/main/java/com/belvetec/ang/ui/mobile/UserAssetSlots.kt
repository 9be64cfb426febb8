/*
 * Composable lambdas for asset screens: four icon slots, each pairing a drawable with a localized
 * description, and one text row whose LazyItemScope receiver ties it to lazy list content. No
 * state is shared between them, and each reads its resources during composition.
 */
package com.belvetec.ang.ui.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.belvetec.ang.R

val addAssetIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_add_24dp),
        contentDescription = stringResource(R.string.acc_add_asset)
    )
}

val downloadFileIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_cloud_download_24dp),
        contentDescription = stringResource(R.string.acc_download_file)
    )
}

/**
 * Its type matches a lazy list item's content parameter, so it can be passed straight to
 * item(content = ...) but cannot be invoked outside a LazyItemScope.
 */
val userAssetSettingItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.title_user_asset_setting),
        modifier = Modifier.padding(16.dp),
        style = MaterialTheme.typography.bodyLarge
    )
}

/**
 * Modifier.size pins the icon to 24 dp whatever the drawable's intrinsic size;
 * editSubscriptionIcon uses the same drawable and description without it.
 */
val editAssetIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_edit_24dp),
        contentDescription = stringResource(R.string.acc_edit),
        modifier = Modifier.size(24.dp)
    )
}

/**
 * Same drawable and description as deleteSubscriptionIcon, with an explicit 24 dp size.
 */
val deleteAssetIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_delete_24dp),
        contentDescription = stringResource(R.string.acc_delete),
        modifier = Modifier.size(24.dp)
    )
}
