/*
 * Pairs a diagnostic code and message with optional source evidence.
 */
package com.altatix.apidoc

data class ApiDiagnostic(
    val code: String,
    val message: String,
    val source: ApiEvidence? = null,
)
