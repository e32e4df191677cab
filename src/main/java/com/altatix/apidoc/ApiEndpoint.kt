/*
 * Describes one detected endpoint by method, path, framework and source evidence, with optional
 * parameters, schemas, status and description.
 */
package com.altatix.apidoc

import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * Jackson sees every field except context; the media type defaults to application/json, and a null
 * requestRequired is a third state apart from false.
 */
data class ApiEndpoint(
    val id: String,
    val method: String,
    val path: String,
    val framework: String,
    val source: ApiEvidence,
    val parameters: List<ApiParameter> = emptyList(),
    val requestSchema: Map<String, Any?>? = null,
    val responseSchema: Map<String, Any?>? = null,
    val status: String? = null,
    val description: String? = null,
    val unresolved: List<String> = emptyList(),
    val responseMediaType: String = "application/json",
    val requestRequired: Boolean? = null,
    /**
     * The enclosing controller/class source, kept internally. Never serialized into the spec.
     */
    @get:JsonIgnore
    val context: String = "",
)
