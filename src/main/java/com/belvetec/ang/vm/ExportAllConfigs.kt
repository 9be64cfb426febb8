package com.belvetec.ang.vm

import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException

private suspend fun MainViewModel.exportAllConfigs() {
    try {
        // With no group or search filter, every stored server is exported; otherwise only the
        // servers currently listed.
        val targetGuids = if (
            uiState.value.selectedGroupId.isEmpty() &&
            uiState.value.searchQuery.isEmpty()
        ) {
            getServerGuidList("")
        } else {
            currentServers().map { it.guid }
        }
        val exportedCount = shareNonCustomConfigsToClipboard(targetGuids)
        // Zero exported configs is reported as a failure.
        if (exportedCount > 0) {
            toast(getString(R.string.title_export_config_count, exportedCount))
        } else {
            toastError(R.string.toast_failure)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LogUtil.e("mg.proxy.client", "Export failed", e)
        toastError(R.string.toast_failure)
    }
}
