package com.belvetec.ang.dto

/** Where the selected server sits: its group tab and its guid. */
data class LocateTarget(val groupId: String, val serverGuid: String)
