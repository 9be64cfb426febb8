/*
 * Reads the app's own package info once at construction and exposes ready-made texts for the About
 * screen, plus a way to open the source code link through Utils.openUri.
 */
package com.belvetec.ang.vm

import android.app.Application
import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.belvetec.ang.R
import com.belvetec.ang.util.Utils

/** What the About screen shows of the installed package, and its source code link. */
class AboutViewModel(application: Application) : BaseViewModel(application) {
    private val packageInfo = application.packageManager.getPackageInfo(application.packageName, 0)

    /**
     * The long version code folds the major part and the version code into one number, so it works
     * on all API levels.
     */
    val versionText: String = getString(
        R.string.about_version,
        packageInfo.versionName.orEmpty(),
        PackageInfoCompat.getLongVersionCode(packageInfo),
    )

    val appIdText: String = packageInfo.packageName

    fun openSourceCodeUrl(context: Context) {
        Utils.openUri(context, getString(R.string.about_source_code_url))
    }
}
