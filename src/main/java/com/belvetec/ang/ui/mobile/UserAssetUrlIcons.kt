/*
 * Delete and save icon slots as composable lambdas, each resolving its drawable and localized
 * description during composition.
 */
package com.belvetec.ang.ui.mobile

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

val deleteUrlIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_delete_24dp),
        contentDescription = stringResource(R.string.acc_delete)
    )
}

/**
 * Draws the ic_fab_check drawable, labelled with the save description.
 */
val saveUrlIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_fab_check),
        contentDescription = stringResource(R.string.acc_save)
    )
}
