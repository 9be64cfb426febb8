package com.belvetec.ang.vm

import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException

private suspend fun MainViewModel.importBatchConfigAsync(configText: String) {
    try {
        val (count, countSub) = importBatchConfigFromText(
            configText,
            uiState.value.selectedGroupId,
            true
        )
        // Servers imported: show the count and reload the tabs.
        if (count > 0) {
            toast(getString(R.string.title_import_config_count, count))
            setupGroupTab(true)
        } else if (countSub > 0) {
            setupGroupTab(true)
        } else {
            toastError(R.string.toast_failure)
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (exception: Exception) {
        LogUtil.e("mg.proxy.client", "Failed to import batch config", exception)
        toastError(R.string.toast_failure)
    }
}
