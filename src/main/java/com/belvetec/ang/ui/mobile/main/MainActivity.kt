/*
 * Hosts the phone main screen and routes its actions and navigation. handleAction starts other
 * activities, such as the editors, the scanner and VPN consent, and sends every other action to
 * MainViewModel. navigate maps each MainDestination to an activity class name. Every launch runs
 * through launchSafely, so a failed start is logged instead of crashing. Result launchers send
 * scanner text and granted consent back into the same action flow.
 */
package com.belvetec.ang.ui.mobile.main

import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.service.ServiceManager
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.ui.mobile.main.component.MainDestination
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.vm.MainViewModel

/**
 * Phone entry: the main screen. Actions that open another activity (editor, scanner, VPN consent)
 * are handled here; all others go to MainViewModel. TvMainActivity replaces [MainContent].
 */
open class MainActivity : BaseComponentActivity() {
    /**
     * Public and open to subclasses, so a subclass's MainContent can use the same view model.
     */
    val mainViewModel: MainViewModel by viewModels()

    /**
     * Registered as a field so it exists before the activity starts, as the Activity Result API
     * requires. A cancel or a missing SCAN_RESULT extra is ignored.
     */
    private val scanLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            result.data?.getStringExtra("SCAN_RESULT")?.let { mainViewModel.onAction(MainAction.ImportBatchConfig(it)) }
        }
    }

    // Android asks the user once before the first VPN connection; a granted consent continues the start.
    private val vpnConsentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) mainViewModel.onAction(MainAction.ToggleService)
    }

    /**
     * The list is reloaded on every return to this screen, including the first display.
     */
    override fun onResume() {
        super.onResume()
        // Editors, subscriptions and backups change the stored lists while this screen is hidden.
        mainViewModel.reloadServerList()
    }

    @Composable
    override fun ScreenContent() {
        // remember keeps the same lambda instances across recompositions, so children that receive
        // them are not redrawn just because a new lambda was created.
        val onAction = remember { { action: MainAction -> handleAction(action) } }
        val onNavigate = remember { { destination: MainDestination -> navigate(destination) } }
        MainContent(mainViewModel, onAction, onNavigate)
    }

    /**
     * A subclass can override this to replace the phone MainScreen while keeping the same view
     * model and routing.
     */
    @Composable
    open fun MainContent(
        mainViewModel: MainViewModel,
        onAction: (MainAction) -> Unit,
        onNavigate: (MainDestination) -> Unit,
    ) {
        MainScreen(mainViewModel, onAction, onNavigate)
    }

    private fun handleAction(action: MainAction) {
        when (action) {
            is MainAction.EditServer -> launchSafely {
                startActivity(
                    activityIntent(if (action.profile.configType == EConfigType.PROXY_CHAIN) SERVER_PROXY_CHAIN else SERVER)
                        .putExtra("guid", action.guid)
                )
            }
            MainAction.ImportQRcode -> launchSafely { scanLauncher.launch(activityIntent(SCANNER)) }
            MainAction.NewProxyChain -> launchSafely {
                // The chain is created in the group currently selected on screen, passed as the
                // "subscriptionId" extra.
                startActivity(activityIntent(SERVER_PROXY_CHAIN).putExtra("subscriptionId", mainViewModel.uiState.value.selectedGroupId))
            }
            MainAction.ToggleService -> {
                // Consent is checked only when starting. A null intent sends the action straight
                // to the view model, and otherwise the consent screen runs first.
                val consent = if (mainViewModel.uiState.value.isRunning) null else ServiceManager.vpnPrepareIntent(this)
                if (consent != null) launchSafely { vpnConsentLauncher.launch(consent) } else mainViewModel.onAction(action)
            }
            else -> mainViewModel.onAction(action)
        }
    }

    private fun navigate(destination: MainDestination) {
        // The when covers every destination, so adding one without a name here fails to compile.
        val name = when (destination) {
            MainDestination.Subscriptions -> "SubSettingActivity"
            MainDestination.PerAppProxy -> "PerAppProxyActivity"
            MainDestination.Routing -> "RoutingSettingActivity"
            MainDestination.UserAssets -> "UserAssetActivity"
            MainDestination.Settings -> "SettingsActivity"
            MainDestination.CheckUpdate -> "CheckUpdateActivity"
            MainDestination.Logcat -> "LogcatActivity"
            MainDestination.BackupRestore -> "BackupActivity"
            MainDestination.About -> "AboutActivity"
        }
        launchSafely { startActivity(activityIntent("$MOBILE.$name")) }
    }

    /**
     * The class is set by name, so a name with no matching activity fails only when the activity
     * is started. launchSafely catches that failure.
     */
    private fun activityIntent(className: String) = Intent().setClassName(this, className)

    /**
     * Any exception from the block is logged and dropped, so a screen that fails to open leaves
     * the user on this screen.
     */
    private fun launchSafely(block: () -> Unit) {
        runCatching(block).onFailure { LogUtil.e("mg.proxy.client", "Failed to open screen", it) }
    }

    private companion object {
        /**
         * The package prefix shared by the activity class names used in navigate and below.
         */
        const val MOBILE = "com.belvetec.ang.ui.mobile"
        const val SERVER = "$MOBILE.server.ServerActivity"
        const val SERVER_PROXY_CHAIN = "$MOBILE.server.ServerProxyChainActivity"
        const val SCANNER = "$MOBILE.ScannerActivity"
    }
}
