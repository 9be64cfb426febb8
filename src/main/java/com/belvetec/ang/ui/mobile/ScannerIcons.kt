/*
 * Provides one composable icon slot that draws an image drawable with a localized accessibility
 * label, resolved each time it is composed.
 */
package com.belvetec.ang.ui.mobile

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

internal val scannerSelectImageIcon: @Composable (() -> Unit) = {
    Icon(
        painter = painterResource(id = R.drawable.ic_image_24dp),
        contentDescription = stringResource(id = R.string.acc_select_image)
    )
}
