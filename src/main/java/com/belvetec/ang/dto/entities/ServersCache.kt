package com.belvetec.ang.dto.entities

/** A profile together with the guid it is stored under. */
data class ServersCache(val guid: String, val profile: ProfileItem)
