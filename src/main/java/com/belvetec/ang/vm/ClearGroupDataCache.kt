package com.belvetec.ang.vm

import kotlinx.coroutines.sync.withLock

private suspend fun MainViewModel.clearGroupDataCache() {
    // Uses the lock that guards re-caching in saveServerOrder, so the two never interleave.
    cacheMutex.withLock {
        groupDataCache.clear()
    }
}
