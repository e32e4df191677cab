package com.altatix.apidoc

/** Build an unresolved-schema placeholder that records *why* a schema could not be derived. */
internal fun unknown(reason: String): Map<String, Any> = mapOf("x-unresolved" to reason)
