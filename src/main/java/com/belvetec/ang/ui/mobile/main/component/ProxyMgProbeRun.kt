/*
 * Runs a probe over the targets picked by two toggles and writes the outcome into Compose state
 * holders owned by the caller. Results and a timestamp are written only after a recheck once the
 * probe returns, errors go to a separate string, and the probing flag is cleared on every exit.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ProxyMgProbe
import java.util.concurrent.CancellationException

/**
 * Probes the selected targets and stores the results only while the connection is still
 * running on [activeProfile]. A failure is reported by its exception class name.
 */
internal suspend fun runProxyMgProbe(
    activeProfile: String,
    useKropp: MutableState<Boolean>,
    useCf: MutableState<Boolean>,
    latestRunning: State<Boolean>,
    results: MutableState<List<ProxyMgProbe.Result>>,
    probeTime: MutableLongState,
    probeError: MutableState<String>,
    probing: MutableState<Boolean>,
) {
    try {
        val probeResults = ProxyMgProbe.run(
            buildSet {
                // With both toggles off the set is empty and is still passed to run.
                if (useKropp.value) {
                    add(ProxyMgProbe.KROPP)
                }
                if (useCf.value) {
                    add(ProxyMgProbe.CLOUDFLARE)
                }
            }
        )

        // Checked after the suspending probe, because the connection or selected server may change
        // while it runs and stale results would otherwise be stored.
        if (
            latestRunning.value &&
            MmkvManager.getSelectServer() == activeProfile
        ) {
            results.value = probeResults
            probeTime.longValue = System.currentTimeMillis()
        }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being recorded as a probe
        // error; it must come before the generic Exception catch.
        throw error
    } catch (error: Exception) {
        probeError.value = error::class.java.simpleName
    } finally {
        // Runs on success, failure and cancellation alike, so the probing indicator cannot stay
        // on.
        probing.value = false
    }
}
