/*
 * Renders one proxy profile's card in the Locations view and handles its two buttons: queueing a
 * delay test and connecting. ProxyMgLocationsCardContent receives the view's state as Compose
 * state holders and reads them to build a title row, a status line, optional label and quality
 * lines, and an action row. The two click handlers, onTestClicked and connectProfile, write back
 * into those same holders. A test click only updates queue and batch state and runs no test
 * itself. Connecting also saves the guid to a recent list in MMKV settings, which loadRecent reads
 * back.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ProxyMgReleasePolicy
import com.belvetec.ang.ui.mobile.main.MainAction
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The plain values (profile, testing, running, selectedGuid) are fixed for this instance. The
 * MutableState holders are read during composition, so writes made by the click handlers show up
 * on the next recomposition.
 */
internal class ProxyMgLocationsCardContent(
    private val dense: MutableState<Boolean>,
    private val profile: PmProfile,
    private val testing: Boolean,
    private val selectionMode: MutableState<Boolean>,
    private val marked: MutableState<Set<String>>,
    private val detail: MutableState<PmProfile?>,
    private val profileFavorites: MutableState<Set<String>>,
    private val requested: MutableState<Set<String?>>,
    private val measured: MutableState<Set<String?>>,
    private val pins: MutableState<Set<String?>>,
    private val labels: MutableState<JSONObject>,
    private val now: MutableLongState,
    private val onAction: (MainAction) -> Unit,
    private val running: Boolean,
    private val selectedGuid: String?,
    private val close: (() -> Unit),
    private val allowPublic: MutableState<Boolean>,
    private val completedQueue: MutableState<Set<String?>>,
    private val maxBatch: MutableIntState,
    private val queuedIds: MutableState<List<String?>>,
    private val queueResults: MutableState<Map<String?, Long?>>,
    private val queuePaused: MutableState<Boolean>,
    private val activeToken: MutableState<String?>,
    private val smartConnect: MutableState<Boolean>,
    private val batchStart: MutableLongState,
    private val completedCount: MutableIntState,
    private val totalCount: MutableIntState,
    private val lastResults: MutableState<Map<String?, Long?>>,
    private val testNotice: MutableState<String?>,
    private val pending: MutableState<PmProfile?>,
    private val recent: MutableState<List<String?>>
) {
    @Composable
    fun invoke(cardScope: ColumnScope) {

            // Dense mode reduces only the vertical padding, from 7 dp to 3 dp, and hides the More
            // button and the quality line further down.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .padding(
                        horizontal = 10.dp,
                        vertical = if (dense.value) 3.dp else 7.dp,
                    )
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The checkbox appears only in selection mode. It is checked when marked
                    // contains this guid, and ProxyMgProfileCheckedChange updates that set.
                    if (selectionMode.value) Checkbox(
                        checked = marked.value.contains(profile.guid),
                        onCheckedChange = ProxyMgProfileCheckedChange(profile = profile, marked = marked),
                        modifier = Modifier.size(38.dp),
                    )
                    // The flag and its trailing space are added only when code is non-blank. The
                    // "PROXY.MG " prefix is then removed from the name, so a blank code with the
                    // name "PROXY.MG Berlin 1" shows "Berlin 1".
                    Text(
                        text = profile.code.takeIf(String::isNotBlank)?.let { "${ProxyMgGeo.flag(it)} " }.orEmpty() + profile.name.removePrefix("PROXY.MG "),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.weight(1f),
                    )
                    if (!dense.value) TextButton(
                        onClick = ProxyMgOpenDetailAction(profile = profile, detail = detail),
                        contentPadding = PaddingValues(2.dp),
                    ) { Text(stringResource(R.string.pmg_more)) }
                    // The star toggles this guid in profileFavorites, and FavoriteButtonLabel
                    // redraws from that same set.
                    TextButton(
                        onClick = ProxyMgSaveFavoriteAction(profile = profile, favorites = profileFavorites),
                        contentPadding = PaddingValues(2.dp),
                    ) { FavoriteButtonLabel(profile = profile, profileFavorites = profileFavorites) }
                }
                Text(
                    text = buildString {
                        // Cases are checked in order, so an in-flight request hides the stored
                        // delay. For example, ms 120 with the guid absent from measured gives "120
                        // ms (previous)", while a negative ms gives "Test failed" and 0 gives "Not
                        // tested".
                        append(profile.protocol, " · ", when {
                        // "Testing…" requires both the testing flag and this guid being in
                        // requested. If either is missing, the card falls back to its stored ms.
                        testing&&profile.guid in requested.value -> "Testing\u2026"
                        profile.ms>0 -> "${profile.ms} ms ${if (profile.guid in measured.value) "(Xray)" else "(previous)"}"
                        profile.ms<0 -> "Test failed"
                        else -> "Not tested"
                    }, " · ", if (profile.public) "Public · untrusted" else "Local profile")
                    },
                    color = when {
                        // The colour depends only on the sign of ms, not on testing, so a card
                        // shows "Testing…" in the colour of its previous result.
                        profile.ms > 0 -> Color(0xFF45E078)
                        profile.ms < 0 -> MaterialTheme.colorScheme.error
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                // The extra line shows only when the guid is pinned or has a non-blank label. A
                // pinned card without a label shows just "Pinned · ".
                if (profile.guid in pins.value || proxyMgLabel(
                        labels,
                        profile
                    ).isNotBlank()
                ) Text(
                    text = buildString {
                        if (profile.guid in pins.value) append("Pinned · ")
                        append(proxyMgLabel(labels, profile))
                    },
                    style = MaterialTheme.typography.labelSmall,
                )
                // The line is hidden in dense mode and when there are no quality samples, so a
                // profile that has never been tested gets no percent or median line.
                if (!dense.value && profile.quality.samples.isNotEmpty()) Text(
                    text = buildString {
                        append("Last ${profile.quality.samples.size} checks: ${profile.quality.percent}% OK · median ${profile.quality.median} ms")
                        if (isFresh(now, profile)) append(" · Fresh")
                    },
                    style = MaterialTheme.typography.labelSmall,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The test button is enabled only when the profile is not public or public
                    // profiles are allowed, no test is running, and no guid is in requested. While
                    // any request is outstanding, this button stays disabled.
                    OutlinedButton(
                        onClick = { onTestClicked(profile = profile, testing = testing, onAction = onAction, completedQueue = completedQueue, maxBatch = maxBatch, requested = requested, queuedIds = queuedIds, queueResults = queueResults, queuePaused = queuePaused, activeToken = activeToken, smartConnect = smartConnect, batchStart = batchStart, completedCount = completedCount, totalCount = totalCount, lastResults = lastResults, testNotice = testNotice, measured = measured) },
                        enabled = (!profile.public||allowPublic.value)&&!testing&&requested.value.isEmpty(),
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 3.dp),
                        modifier = Modifier.weight(1f),
                    ) { Text(stringResource(R.string.pmg_test_again)) }
                    // The connect button uses the same public and testing gates. It is also
                    // disabled only for the profile that is already running, so other cards can
                    // still switch.
                    Button(
                        onClick = { connectProfile(profile = profile, close = close, onAction = onAction, pending = pending, recent = recent) },
                        enabled = (!profile.public||allowPublic.value)&&!testing&&(!running || selectedGuid != profile.guid),
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 3.dp),
                        modifier = Modifier.weight(1f),
                    ) { ProfileActionLabel(running = running, selectedGuid = selectedGuid, profile = profile) }
                }
            }

    }
}

// A test result counts as fresh for this long: the card's "Fresh" tag and a country's online state.
internal const val PM_FRESH_MS = 15L * 60 * 1000
/**
 * Settings key holding the recent guids as a JSON array string, written by connectProfile and read
 * by loadRecent.
 */
private const val RECENT_KEY = "pm_recent_profiles"

/**
 * Shows a filled star for a favourite and an empty star otherwise. The contentDescription gives
 * screen readers the add or remove wording instead of the glyph.
 */
@Composable
private fun FavoriteButtonLabel(profile: PmProfile, profileFavorites: MutableState<Set<String>>) {
    val on = profile.guid in profileFavorites.value
    val description = stringResource(if (on) R.string.pm_loc_favorite_remove else R.string.pm_loc_favorite_add)
    Text(
        text = if (on) "\u2605" else "\u2606",
        modifier = Modifier.semantics { contentDescription = description },
    )
}

// The geo label (provider and network) that the Locations view keeps per guid; "" when none.
private fun proxyMgLabel(labels: MutableState<JSONObject>, profile: PmProfile): String =
    labels.value.optString(profile.guid)

/**
 * Returns false when there is no latest sample. Otherwise it passes the sample time and the
 * current value of now to ProxyMgReleasePolicy.fresh with the 15-minute window.
 */
private fun isFresh(now: MutableLongState, profile: PmProfile): Boolean =
    profile.quality.latest?.let { ProxyMgReleasePolicy.fresh(it.time, now.longValue, PM_FRESH_MS) } == true

/**
 * Queues the profile's delay test. The Locations view drains queuedIds through the view model one
 * at a time; a click after a finished batch starts a new one, whose results replace lastResults.
 */
@Suppress("UNUSED_PARAMETER")
internal fun onTestClicked(
    profile: PmProfile,
    testing: Boolean,
    onAction: (MainAction) -> Unit,
    completedQueue: MutableState<Set<String?>>,
    maxBatch: MutableIntState,
    requested: MutableState<Set<String?>>,
    queuedIds: MutableState<List<String?>>,
    queueResults: MutableState<Map<String?, Long?>>,
    queuePaused: MutableState<Boolean>,
    activeToken: MutableState<String?>,
    smartConnect: MutableState<Boolean>,
    batchStart: MutableLongState,
    completedCount: MutableIntState,
    totalCount: MutableIntState,
    lastResults: MutableState<Map<String?, Long?>>,
    testNotice: MutableState<String?>,
    measured: MutableState<Set<String?>>,
) {
    // The click is ignored while testing, for a guid already requested, or when the queue is full.
    // For example, with maxBatch 3 and three guids queued, a fourth click does nothing.
    if (testing || profile.guid in requested.value || queuedIds.value.size >= maxBatch.intValue) return
    // A null token means no batch is active, so this click opens a new batch with zeroed counters
    // and a fresh start time. The old queueResults are saved to lastResults only if they are
    // non-empty, so an empty batch does not wipe the previous figures.
    if (activeToken.value == null) {
        if (queueResults.value.isNotEmpty()) lastResults.value = queueResults.value
        queueResults.value = emptyMap()
        completedQueue.value = emptySet()
        completedCount.intValue = 0
        totalCount.intValue = 0
        batchStart.longValue = System.currentTimeMillis()
        queuePaused.value = false
        // The random token marks the batch as active, so later clicks join it without resetting
        // anything.
        activeToken.value = UUID.randomUUID().toString()
    }
    testNotice.value = null
    // Until its new result arrives, the card shows "Testing…" rather than an older Xray figure.
    measured.value = measured.value - profile.guid
    requested.value = requested.value + profile.guid
    queuedIds.value = queuedIds.value + profile.guid
    // totalCount grows with each accepted click. Three clicks in one batch give a total of 3.
    totalCount.intValue += 1
}

/**
 * Connects the card's profile: it becomes the pending one and close hands it to the view model
 * while the view closes. It also leads the recent list, which picks the country shown at the next
 * opening.
 */
@Suppress("UNUSED_PARAMETER")
private fun connectProfile(
    profile: PmProfile,
    close: () -> Unit,
    onAction: (MainAction) -> Unit,
    pending: MutableState<PmProfile?>,
    recent: MutableState<List<String?>>,
) {
    // Moves the guid to the front, removes its older entry, and keeps at most five entries. For
    // example, recent [a, b, c] and connecting b gives [b, a, c].
    recent.value = (listOf(profile.guid) + (recent.value - profile.guid)).take(5)
    // The list is saved again on every connect, so it survives the view closing.
    MmkvManager.encodeSettings(RECENT_KEY, JSONArray(recent.value).toString())
    // pending is set before close runs, so the hand-off on close already sees this profile.
    pending.value = profile
    close()
}

/**
 * A missing setting is read as "[]", which gives an empty list. Any exception while parsing also
 * yields an empty list through runCatching.
 */
internal fun loadRecent(): List<String?> = runCatching {
    val array = JSONArray(MmkvManager.decodeSettingsString(RECENT_KEY) ?: "[]")
    (0 until array.length()).map(array::getString)
}.getOrDefault(emptyList())

/**
 * Shows Connected for the running selected profile, Switch for any other card while a connection
 * runs, and Connect when nothing is running.
 */
@Composable
private fun ProfileActionLabel(running: Boolean, selectedGuid: String?, profile: PmProfile) {
    Text(
        stringResource(
            when {
                running && selectedGuid == profile.guid -> R.string.pm_loc_connected
                running -> R.string.pm_loc_switch
                else -> R.string.pm_loc_connect
            }
        )
    )
}
