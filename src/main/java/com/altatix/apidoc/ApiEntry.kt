package com.altatix.apidoc

/** A typed registry/catalog entry pointing back at its source. */
data class ApiEntry(
    val kind: String,
    val name: String,
    val detail: String?,
    val source: ApiEvidence,
)
