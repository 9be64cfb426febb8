/*
 * Holds the logical D-pad direction and a per-key cache that hands callers the same focus target
 * for a key for as long as that key stays listed.
 */
package com.belvetec.ang.ui.tv.compose

/** Logical horizontal direction, in reading order, so RTL layouts need no special cases. */
enum class DpadHorizontalDirection { Previous, Next }

/**
 * Keeps one focus target per key. A key that stays across key changes keeps its target, so a
 * requester that a row already holds never goes stale; keys that leave are dropped.
 */
class DpadFocusTargets<K, T> {
    private val targets = HashMap<K, T>()

    /**
     * Example: after [b, c], a call with [a, b] drops c, reuses b's target and creates a new one
     * for a.
     */
    fun snapshot(keys: List<K>, create: () -> T): Map<K, T> {
        targets.keys.retainAll(keys.toSet())
        // A LinkedHashMap keeps the key order for callers that walk the map.
        return keys.associateWithTo(LinkedHashMap()) { key -> targets.getOrPut(key, create) }
    }
}
