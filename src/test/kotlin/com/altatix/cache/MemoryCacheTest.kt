/*
 * Checks that MemoryCache evicts the least recently read entry past its size cap, drops entries
 * whose key matches a predicate, and reloads entries left unread longer than the idle time, by
 * recording each key its loader runs for.
 */
package com.altatix.cache

import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MemoryCacheTest {
    private val loads = mutableListOf<String>()
    private fun cache(maxEntries: Long, idle: Duration) = MemoryCache<String, String>(CoroutineScope(Dispatchers.Default), MemoryPolicy(maxEntries, idle))
    private suspend fun MemoryCache<String, String>.read(key: String) = get(key) { loads += key; key.uppercase() }

    @Test
    fun `the least recently read entry goes past the cap, and invalidateIf drops matching keys`() = runBlocking {
        val cache = cache(2, Duration.ofMinutes(5))
        cache.read("a"); cache.read("b"); cache.read("a"); cache.read("c")
        assertEquals("A", cache.read("a"))
        cache.read("b")
        cache.invalidateIf { it == "a" }
        cache.read("a")
        // With a cap of 2: a and b load; a hits; c loads and evicts b; a hits; b reloads and
        // evicts c; then a is invalidated and reloads.
        assertEquals(listOf("a", "b", "c", "b", "a"), loads)
    }

    @Test
    fun `an entry unread for the idle time is loaded again`() = runBlocking {
        val cache = cache(8, Duration.ofMillis(500))
        cache.read("a"); cache.read("a")
        Thread.sleep(800)
        cache.read("a")
        assertEquals(listOf("a", "a"), loads)
    }
}
