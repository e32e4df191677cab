/*
 * get first drops entries that have been idle past the policy's time to live. It then returns the
 * running or finished load for the key, or starts one with scope.async and trims the map to
 * maxEntries. Waiting happens outside the lock. A failure removes the entry only if it is still
 * the same, completed load, so a newer entry under that key survives.
 */
package com.altatix.cache

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Values kept in memory under [policy]. A load runs once in [scope] and callers asking for the same key
 * meanwhile wait for it; a failed load keeps nothing.
 */
class MemoryCache<K : Any, V>(private val scope: CoroutineScope, private val policy: MemoryPolicy) {
    private class Entry<V>(val value: Deferred<V>, var readAt: Long)

    private val entries = LinkedHashMap<K, Entry<V>>()

    suspend fun get(key: K, load: suspend () -> V): V {
        val entry = synchronized(entries) {
            val now = System.nanoTime()
            // Expiry is checked only when get is called, and each call scans every entry.
            entries.values.removeIf { now - it.readAt > policy.idleTimeToLive.toNanos() }
            entries[key]?.also { it.readAt = now } ?: Entry(scope.async { load() }, now).also { created ->
                entries[key] = created
                // The least recently read entries go first once the cap is passed.
                while (entries.size > policy.maxEntries) {
                    // Eviction drops only the map entry; a load in progress still finishes for
                    // callers already holding its Deferred.
                    entries.remove(entries.entries.minBy { it.value.readAt }.key)
                }
            }
        }
        return try {
            entry.value.await()
        } catch (error: Throwable) {
            // A caller cancelled while waiting gets its own exception while the load is still
            // running, so the isCompleted test keeps the entry for other callers.
            synchronized(entries) { if (entries[key] === entry && entry.value.isCompleted) entries.remove(key) }
            throw error
        }
    }

    fun invalidateIf(predicate: (K) -> Boolean) {
        synchronized(entries) { entries.keys.removeIf(predicate) }
    }
}
