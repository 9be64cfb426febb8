package com.belvetec.ang.vm

import com.belvetec.ang.ui.mobile.main.MainAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

private suspend fun MainViewModel.persistServerOrder(
    scope: CoroutineScope,
    previousPersistenceJob: Job?,
    groupId: String,
    action: MainAction.MoveServer,
) {
    // Wait for this group's earlier save so moves are written in order.
    previousPersistenceJob?.join()
    val saved = withContext(ioDispatcher) {
        saveServerOrder(groupId, action)
    }
    // Only the latest job for the group clears its entry and, on failure, reloads the tabs.
    if (serverOrderPersistenceJobs[groupId] == scope.coroutineContext[Job]) {
        serverOrderPersistenceJobs.remove(groupId)
        if (!saved) {
            setupGroupTab(true)
        }
    }
}
