package com.belvetec.ang.ui.tv.main

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/** Suspends until the origin profile is no longer among the latest keys. */
internal suspend fun profileRemoved(
    origin: TvMainFocusTarget.Profile,
    latestKeys: State<List<String>>,
): Boolean = snapshotFlow { !latestKeys.value.contains(origin.guid) }
    .first { removed -> profileRemovedCheck(removed) }
