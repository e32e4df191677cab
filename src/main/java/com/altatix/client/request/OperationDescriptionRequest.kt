package com.altatix.client.request

/** Describe one operation and save the description into [sourceFile] (by default api/openapi.json). */
data class OperationDescriptionRequest(
    val method: String,
    val path: String,
    val sourceFile: String? = null,
)
