package com.belvetec.ang.dto

/** A server group tab: a subscription id, or "" for the all-servers group. */
data class GroupMapItem(val id: String, val remarks: String)
