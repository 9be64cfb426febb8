package com.belvetec.ang.dto.entities

/** A user asset (geo file) download: its file name in [remarks] and where it comes from. */
class AssetUrlItem(
    var remarks: String = "",
    var url: String = "",
    var addedTime: Long = System.currentTimeMillis(),
    var lastUpdated: Long = -1,
)

/** A stored asset URL and the guid it is kept under. */
data class AssetItem(val guid: String, val assetUrl: AssetUrlItem)
