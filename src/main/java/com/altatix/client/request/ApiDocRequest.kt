package com.altatix.client.request

/** A request for an API document: a draft from the code, or [sourceFile], an existing document. */
data class ApiDocRequest(
    val title: String = "API",
    val version: String = "1.0.0",
    val sourceFile: String? = null,
    val enrich: Boolean = false,
)
