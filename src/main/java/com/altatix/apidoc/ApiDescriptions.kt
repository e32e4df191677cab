package com.altatix.apidoc

/**
 * Describes endpoints: the result maps an endpoint's id to its description, and leaves out those it
 * cannot describe. Implementations suspend, so callers must run inside a coroutine.
 */
interface ApiDescriptions {
    suspend fun describe(endpoints: List<ApiEndpoint>): Map<String, String>
}
