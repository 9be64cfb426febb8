package com.belvetec.ang.dto

/** A GET through the local HTTP proxy; [httpPort] 0 goes direct. */
data class UrlContentRequest(
    val url: String,
    val timeout: Int,
    val httpPort: Int,
    val username: String?,
    val password: String?,
)
