package com.belvetec.ang.vm

import com.belvetec.ang.ui.mobile.main.MainTestRequests
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

private suspend fun MainViewModel.finishTestRequest(
    scheduledFlush: Job?,
    request: MainTestRequests.Bulk,
) {
    // Stop any scheduled flush first so results are not flushed concurrently.
    scheduledFlush?.cancelAndJoin()
    // A newer bulk request replaced this one; leave its state alone.
    if (testRequests.bulk?.id != request.id) {
        return
    }

    flushPendingTestResults(request)
    onTestsFinished(request.id)
}
