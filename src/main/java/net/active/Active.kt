package net.active

import com.belvetec.ang.handler.ProxyMgProbe
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private val active = MutableStateFlow(false)

/** True while a tunnel is up; the service sets it when it starts and stops. */
val hasActive: StateFlow<Boolean> = active.asStateFlow()

fun setActive(v: Boolean) {
    // Each start and stop begins a new probe generation, so results of a probe that was
    // running across the change are dropped.
    if (active.value != v) ProxyMgProbe.onServiceStateChanged()
    active.value = v
}
