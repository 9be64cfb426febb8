package com.belvetec.ang.ui.mobile.main

import android.graphics.Bitmap
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.LocateTarget

data class MainUiState(
    val groups: List<GroupMapItem> = emptyList(),
    // "" is the all-servers group.
    val selectedGroupId: String = "",
    val searchQuery: String = "",
    val doubleColumnDisplay: Boolean = false,
    // Set by LocateSelectedServer; the list that shows the server scrolls to it and answers with
    // LocateHandled.
    val locateTarget: LocateTarget? = null,
    val selectedGuid: String? = null,
    val isRunning: Boolean = false,
    val isTesting: Boolean = false,
    // Connection status line; the test line below it is empty until a test runs.
    val displayText: String = "",
    val testDisplayText: String = "",
    // Non-null while the QR dialog of a shared profile is open.
    val shareQRCodeBitmap: Bitmap? = null,
)
