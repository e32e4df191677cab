/*
 * A dispatcher that shares Dispatchers.Default's threads but runs at most as many tasks at once as
 * there are processors.
 */
package com.altatix.sourceparser

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Where parsing runs: native parsers are CPU-bound, so at most one per core at a time. */
object ParseLimit {
    val dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(Runtime.getRuntime().availableProcessors())
}
