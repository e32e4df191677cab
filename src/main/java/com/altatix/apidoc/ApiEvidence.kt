/*
 * Holds a file path and the first and last lines of a span within it.
 */
package com.altatix.apidoc

data class ApiEvidence(
    val file: String,
    val startLine: Int,
    val endLine: Int,
)
