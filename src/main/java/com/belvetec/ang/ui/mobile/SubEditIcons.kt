/*
 * Provides two composable icon slots, a delete icon and a check-mark save icon. Each resolves its
 * drawable and localized accessibility label during composition, so both follow the current
 * locale.
 */
package com.belvetec.ang.ui.mobile

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

internal val subEditDeleteIcon: @Composable (() -> Unit) = {
    Icon(
        painter = painterResource(id = R.drawable.ic_delete_24dp),
        contentDescription = stringResource(id = R.string.acc_delete)
    )
}

internal val subEditSaveIcon: @Composable (() -> Unit) = {
    Icon(
        painter = painterResource(id = R.drawable.ic_fab_check),
        contentDescription = stringResource(id = R.string.acc_save)
    )
}
