/*
 * Immutable state of one delay-test batch: record and finish return updated copies and never
 * mutate the current one.
 */
package com.belvetec.ang.handler

data class ProxyMgTestRun(val token: String, val requestId: String, val targets: Set<String>, val results: Map<String, Long> = emptyMap(), val outcome: String = "running") {
    fun record(id: String, guid: String, delay: Long): ProxyMgTestRun {
        // A result counts once per target, only while running and only for the same request id;
        // later duplicates and zero delays leave the run unchanged.
        val known = outcome == "running" && id == requestId && guid in targets && guid !in results
        return if (!known || delay == 0L) this else copy(results = results + (guid to delay))
    }
    fun finish(id: String, cancelled: Boolean = false): ProxyMgTestRun =
        if (outcome != "running" || id != requestId) this
        else copy(outcome = if (cancelled) "cancelled" else "finished")
    val missing get() = targets - results.keys
    val successes get() = results.values.count { it > 0 }
    val failures get() = results.values.count { it < 0 }
}
