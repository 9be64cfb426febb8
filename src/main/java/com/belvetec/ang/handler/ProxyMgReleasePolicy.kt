/*
 * Pure checks for accepting a release download: version order, byte-range response header, size
 * limit and timestamp freshness.
 */
package com.belvetec.ang.handler

object ProxyMgReleasePolicy {
    fun accepts(
        code: Long,
        sha: String,
        installed: Long,
        previous: Long,
        previousSha: String?,
    ): Boolean {
        if (code < installed || code < previous) return false
        // A code equal to the previous one passes only when no previous sha is known or the sha
        // matches it.
        return code != previous || previousSha == null || sha == previousSha
    }

    fun validRange(header: String?, offset: Long, size: Long) =
        offset in 0 until size && header == "bytes $offset-${size - 1}/$size"

    fun validSize(size: Long) = size in 1..200_000_000

    fun fresh(timestamp: Long, now: Long, maxAge: Long) =
        timestamp in 1..now && now - timestamp <= maxAge
}
