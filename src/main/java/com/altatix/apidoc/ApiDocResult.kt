/*
 * Bundles a generated document with its endpoints, diagnostics and existing specs.
 */
package com.altatix.apidoc

data class ApiDocResult(
    val document: Map<String, Any?>,
    val endpoints: List<ApiEndpoint>,
    val diagnostics: List<ApiDiagnostic>,
    val existingSpecs: List<String>,
)
