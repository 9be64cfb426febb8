package com.belvetec.ang.ui.mobile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.belvetec.ang.R

/** The licences of the libraries the app is built with, kept in res/raw/licenses.txt. */
object LicenseProvider {
    // Composable so that it can read the resources where the licence dialog draws it, without a
    // context kept in this object.
    @Composable
    fun getLicenseText(): String {
        val resources = LocalContext.current.resources
        return remember(resources) {
            resources.openRawResource(R.raw.licenses).bufferedReader().use { it.readText() }
        }
    }
}
