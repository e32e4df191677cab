package com.altatix.apidoc

/** A socket an extractor found, with the path it is served on when that is known. */
data class ApiSocket(
    /** null when the path is unknown. */
    val path: String?,
    val source: ApiEvidence,
)
