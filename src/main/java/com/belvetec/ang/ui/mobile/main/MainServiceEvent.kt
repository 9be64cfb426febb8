package com.belvetec.ang.ui.mobile.main

/** What the service reports to MainViewModel through ServiceManager.events. */
sealed interface MainServiceEvent {
    data object Started : MainServiceEvent
    data object Stopped : MainServiceEvent
    data class StartFailed(val message: String) : MainServiceEvent
    // delayMs < 0 is a failed test.
    data class DelayResult(val guid: String, val delayMs: Long) : MainServiceEvent
    data class CurrentDelay(val text: String) : MainServiceEvent
}
