/*
 * Lists the screens the drawer and options sheet can open, pairing each with a string resource for
 * its label and a drawable for its icon, so a menu can be built by walking the entries.
 * Declaration order is the order `entries` and `values()` return them in.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.belvetec.ang.R

/** The screens the drawer and the options sheet open; MainActivity maps each to its activity. */
enum class MainDestination(@StringRes val labelRes: Int, @DrawableRes val iconRes: Int) {
    Subscriptions(R.string.drawer_subscriptions, R.drawable.ic_subscriptions_24dp),
    PerAppProxy(R.string.drawer_per_app_proxy, R.drawable.ic_per_apps_24dp),
    Routing(R.string.drawer_routing, R.drawable.ic_routing_24dp),
    UserAssets(R.string.drawer_user_assets, R.drawable.ic_cloud_download_24dp),
    Settings(R.string.drawer_settings, R.drawable.ic_settings_24dp),
    CheckUpdate(R.string.drawer_check_update, R.drawable.ic_check_update_24dp),
    Logcat(R.string.drawer_logcat, R.drawable.ic_logcat_24dp),
    BackupRestore(R.string.drawer_backup_restore, R.drawable.ic_restore_24dp),
    About(R.string.drawer_about, R.drawable.ic_about_24dp),
}
