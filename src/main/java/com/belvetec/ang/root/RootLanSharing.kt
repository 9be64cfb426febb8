/*
 * Shared holder for the root LAN-sharing coroutine job.
 */
package com.belvetec.ang.root

import kotlinx.coroutines.Job

/** Holds the running root LAN-sharing job so stopping the client can end it. */
object RootLanSharing {
    @Volatile
    var lanShareJob: Job? = null
}
