/*
 * Keeps named MemoryCache instances in registration order under a lock; registering a name again
 * replaces the earlier cache but keeps its original position.
 */
package com.altatix.cache

/** The program's caches by name, so it can show and clear them. */
class CacheRegistry {
    private val caches = linkedMapOf<String, MemoryCache<*, *>>()

    val names: List<String> get() = synchronized(caches) { caches.keys.toList() }

    fun register(name: String, cache: MemoryCache<*, *>) {
        synchronized(caches) { caches[name] = cache }
    }
}
