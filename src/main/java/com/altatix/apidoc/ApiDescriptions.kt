package com.altatix.apidoc

/**
 * Implementations suspend, so callers must run inside a coroutine; this interface does not say how
 * the returned keys relate to the endpoints.
 */
interface ApiDescriptions {
    suspend fun describe(endpoints: List<ApiEndpoint>): Map<String, String>
}
