package com.belvetec.ang.vm

import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.ui.mobile.main.MainAction
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

/**
 * True when the move was stored; the cache outcome does not change the result.
 */
private suspend fun MainViewModel.saveServerOrder(
    groupId: String,
    action: MainAction.MoveServer,
): Boolean = try {
    val reorderedGuids = moveServerInGroup(
        groupId,
        action.fromGuid,
        action.toGuid
    )
    cacheMutex.withLock {
        // Re-cache the group in the new order only when it covers exactly the cached servers.
        val expectedServers = groupDataCache.remove(groupId)
            ?.associateBy(ServersCache::guid)
        if (reorderedGuids != null &&
            expectedServers != null &&
            reorderedGuids.size == expectedServers.size &&
            reorderedGuids.all(expectedServers::containsKey)
        ) {
            // getValue cannot throw here because every guid was checked against the map.
            groupDataCache[groupId] =
                reorderedGuids.map(expectedServers::getValue)
        }
    }
    reorderedGuids != null
} catch (cancellation: CancellationException) {
    throw cancellation
} catch (exception: Exception) {
    LogUtil.e(
        "mg.proxy.client",
        "Failed to save profile order for group: $groupId",
        exception
    )
    false
}
