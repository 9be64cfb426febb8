/*
 * Keeps the subscription list and updates subscriptions from their URLs. updateSubscription
 * fetches a URL that passed isSafeSubscriptionUrl and imports its links into the subscription's
 * group. It then replaces the old profiles only when new ones arrived, applies the optional
 * remarks filter, and stores usage headers and the update time. The view model runs one update
 * batch at a time on IO, counts imports and failures, and reloads the list when done.
 */
package com.belvetec.ang.vm

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ShareLinks
import com.belvetec.ang.handler.SubscriptionInfoParser
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Passed to HttpUtil as the fetch timeout (15 seconds).
 */
private const val SUBSCRIPTION_TIMEOUT_MS = 15_000

// Only http(s) with a host: a subscription body is fetched and imported without asking again.
internal fun isSafeSubscriptionUrl(url: String): Boolean {
    val trimmed = url.trim()
    // A string that URI cannot parse is rejected at once.
    val uri = runCatching { URI(trimmed) }.getOrNull() ?: return false
    return Utils.isValidUrl(trimmed) && uri.scheme?.lowercase() in setOf("http", "https") && !uri.host.isNullOrEmpty()
}

/**
 * Fetches one subscription, imports its links into its group as the import dialog does and keeps
 * the usage headers on the item. Returns the number of imported profiles, or -1 when nothing
 * could be fetched; the old profiles stay until a fetch brings new ones.
 */
internal fun updateSubscription(subId: String): Int {
    // Both a missing item and an unusable URL return -1; an empty URL also fails the check.
    val item = MmkvManager.decodeSubscription(subId) ?: return -1
    val url = item.url.trim()
    if (!isSafeSubscriptionUrl(url)) return -1
    // When the fetch gives null, the subscription and its profiles stay unchanged, lastUpdated
    // included.
    val (body, headers) = HttpUtil.getUrlContentWithHeaders(url, SUBSCRIPTION_TIMEOUT_MS, 0, item.userAgent)
        ?: return -1
    // Header names arrive in whatever case the server wrote them.
    fun header(name: String) = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
    // Copied before the import, so the snapshot holds only the profiles that existed before.
    val old = MmkvManager.decodeServerList(subId).toList()
    val (count, _) = ShareLinks.importText(body, subId)
    // The old profiles are removed only when the import brought at least one; with none, they
    // stay, but usage and lastUpdated are still updated.
    if (count > 0) {
        old.forEach { MmkvManager.removeServer(it) }
        // An empty or invalid regex means no filter. Profiles whose remarks contain no match are
        // removed, so with "US|DE", "US 1" stays and "JP 2" goes; a guid without a profile is
        // removed as well.
        val filter = item.filter.trim().takeIf { it.isNotEmpty() }
            ?.let { runCatching { Regex(it) }.getOrNull() }
        if (filter != null) {
            MmkvManager.decodeServerList(subId)
                .filter { guid -> MmkvManager.decodeServerConfig(guid)?.remarks?.contains(filter) != true }
                .forEach { MmkvManager.removeServer(it) }
        }
    }
    // The usage is replaced on every successful fetch, and set to null when the parser returns
    // null.
    item.usage = SubscriptionInfoParser.parse(
        header("subscription-userinfo"),
        header("profile-title"),
        header("subscription-support-url"),
        header("profile-web-page-url"),
    )?.let { SubscriptionInfoParser.withWebPageFallback(it, url) }
    item.lastUpdated = System.currentTimeMillis()
    MmkvManager.encodeSubscription(subId, item)
    return count
}

class SubscriptionsViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Read once at construction; reload reads it again after changes.
     */
    private val _subscriptions = MutableStateFlow(MmkvManager.decodeSubscriptions())
    val subscriptions: StateFlow<List<Pair<String, SubscriptionItem>>> = _subscriptions.asStateFlow()
    private val _updating = MutableStateFlow(false)
    val updating: StateFlow<Boolean> = _updating.asStateFlow()

    fun reload() {
        _subscriptions.value = MmkvManager.decodeSubscriptions()
    }

    // Disabled subscriptions and local groups (no URL) are left out of "update all".
    fun updateAll() = update(_subscriptions.value.filter { it.second.enabled && it.second.url.isNotBlank() }.map { it.first })

    fun updateOne(subId: String) = update(listOf(subId))

    fun deleteSubscription(subId: String) {
        // The store removes the subscription's profiles with it.
        MmkvManager.removeSubscription(subId)
        reload()
    }

    /**
     * The flag is checked and set on the main thread before the launch, so a second call during a
     * run returns at once.
     */
    private fun update(ids: List<String>) {
        // One run at a time: a second tap would import the same links twice.
        if (_updating.value) return
        _updating.value = true
        viewModelScope.launch {
            var imported = 0
            var failed = 0
            try {
                for (id in ids) {
                    // Subscriptions update one after another on IO; an error is logged and counted
                    // as a failure for that id only.
                    val count = withContext(Dispatchers.IO) {
                        try {
                            updateSubscription(id)
                        } catch (cancellation: CancellationException) {
                            throw cancellation
                        } catch (e: Exception) {
                            LogUtil.e("mg.proxy.client", "Failed to update subscription $id", e)
                            -1
                        }
                    }
                    // Counts from successful updates add up; each -1 counts as one failure.
                    if (count < 0) failed++ else imported += count
                }
            } finally {
                // Runs even on cancellation, so the flag never stays set and the list shows what
                // was stored.
                _updating.value = false
                reload()
            }
            // A single failure shows only the failure toast, even if other subscriptions imported
            // profiles.
            if (failed > 0) toastError(R.string.toast_failure)
            else toast(getString(R.string.title_import_config_count, imported))
        }
    }
}
