package com.belvetec.ang.vm

import com.belvetec.ang.ui.mobile.main.MainServiceEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each collected service event to the view model in order.
 */
private class MainServiceEventCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<MainServiceEvent> {
    override suspend fun emit(value: MainServiceEvent) {
        viewModel.handleServiceEvent(value)
    }
}
