/*
 * Declares one accounting mode, Skip, which probe callers pass explicitly.
 */
package com.belvetec.ang.ui.mobile.main.component

/**
 * How a probe's own requests are booked in the session traffic. Diagnostics probes pass [Skip]:
 * their few requests are a check, not usage.
 */
enum class TrafficAccounting {
    Skip,
}
