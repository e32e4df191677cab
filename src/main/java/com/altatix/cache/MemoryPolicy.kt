package com.altatix.cache

import java.time.Duration

/** At most [maxEntries] entries; an entry unread for [idleTimeToLive] is dropped. */
data class MemoryPolicy(val maxEntries: Long, val idleTimeToLive: Duration)
