package com.altatix.apidoc

/** The endpoints an extractor found plus the diagnostics it emitted, kept together with their evidence. */
data class ApiScan(
    val endpoints: List<ApiEndpoint>,
    val diagnostics: List<ApiDiagnostic>,
    val sockets: List<ApiSocket> = emptyList(),
    /** The structured document entries the extractor found. */
    val entries: List<ApiEntry> = emptyList(),
)
