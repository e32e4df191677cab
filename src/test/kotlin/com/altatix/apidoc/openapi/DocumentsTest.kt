/*
 * Tests that an API doc manager built over a small project folder lists the OpenAPI and Swagger
 * documents in it, reads a 3.x document, converts a Swagger 2.0 one, exports drafts generated from
 * code, and refuses bad input with HTTP-like status codes. Each test builds its own manager from
 * path-to-content pairs through the shared helpers, so no state passes between tests.
 */
package com.altatix.apidoc.openapi

import com.altatix.apidoc.ApiDocManager
import com.altatix.apidoc.USER_CONTROLLER
import com.altatix.apidoc.failure
import com.altatix.apidoc.folder
import com.altatix.apidoc.manager
import com.altatix.cache.CacheRegistry
import com.altatix.client.request.ApiDocRequest
import com.altatix.workspace.CodeIndex
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DocumentsTest {
    /**
     * The ${'$'} escape writes a literal $, so the $ref key reaches the YAML instead of starting a
     * Kotlin string template; the reference points at a schema defined in this same document.
     */
    private val pets = "docs/openapi.yaml" to """
        openapi: "3.0"
        info: {title: Pets, version: "1"}
        paths:
          /pets:
            get:
              responses:
                "200":
                  description: ok
                  content:
                    application/json:
                      schema: {${'$'}ref: "#/components/schemas/Pet"}
        components:
          schemas:
            Pet: {type: object, properties: {name: {type: string}}}
    """
    /**
     * A one-line Swagger 2.0 JSON document with a single path, used to check conversion to OpenAPI
     * 3.
     */
    private val swagger = "legacy/swagger.json" to """
        {"swagger": "2.0", "info": {"title": "Old", "version": "1"}, "paths": {"/old": {"get": {"responses": {"200": {"description": "ok"}}}}}}
    """

    @Test
    fun `the folder's API documents are listed, sorted`() = runBlocking {
        // The files are passed out of order, yet the expected list is sorted by path;
        // my-openapi.json holds only an empty object and must be left out despite its name.
        assertEquals(listOf("docs/openapi.yaml", "legacy/swagger.json"), manager(swagger, pets, "my-openapi.json" to "{}").specs())
    }

    @Test
    fun `an existing 3_0 document is read, and a Swagger 2 one converted`() = runBlocking {
        val manager = manager(pets, swagger)
        val pets = manager.generate(ApiDocRequest(sourceFile = "docs/openapi.yaml")).document
        // The document declares version "3.0" but is expected back as "3.0.0".
        assertEquals("3.0.0", pets["openapi"])
        assertEquals(setOf("/pets"), (pets["paths"] as Map<*, *>).keys)
        val converted = manager.export(ApiDocRequest(sourceFile = "legacy/swagger.json"), "yaml")
        assertTrue(converted.startsWith("openapi: 3.0"), converted)
        assertTrue("x-converted-from: Swagger 2.0" in converted, converted)
        assertTrue("/old:" in converted, converted)
    }

    @Test
    fun `a draft exports as YAML and names the documents already there`() = runBlocking {
        val yaml = manager(USER_CONTROLLER, pets, swagger).export(format = "yaml")
        assertTrue("/api/users/{id}:" in yaml, yaml)
        assertTrue("code: EXISTING_SPECS" in yaml, yaml)
        assertTrue("docs/openapi.yaml, legacy/swagger.json" in yaml, yaml)
    }

    @Test
    fun `a draft is kept until the folder's fingerprint changes`() = runBlocking {
        val root = folder(USER_CONTROLLER)
        val manager = ApiDocManager(CodeIndex(root))
        // Registering caches should add exactly one named cache, the one holding drafts.
        assertEquals(listOf("API docs · drafts from the code"), CacheRegistry().also(manager::registerCaches).names)
        val first = manager.generate()
        val print = manager.fingerprint()
        assertEquals(64, print.length)
        // The same instance, not just an equal copy, shows that the second call was served from
        // the cache.
        assertSame(first, manager.generate())
        assertEquals(print, manager.fingerprint())
        // Appending only a comment line still changes the fingerprint, so any change to the file's
        // text counts, not just changes to code.
        root.resolve(USER_CONTROLLER.first).toFile().appendText("\n// edited\n")
        assertNotEquals(print, manager.fingerprint())
        assertNotSame(first, manager.generate())
    }

    @Test
    fun `missing documents, outside references and unknown formats are refused`() {
        val external = "api/openapi.json" to """{"openapi": "3.1.0", "info": {"title": "x", "version": "1"}, "paths": {"/a": {"get": {"responses": {"200": {"description": "ok", "content": {"application/json": {"schema": {"${'$'}ref": "other.yaml#/Pet"}}}}}}}}}"""
        val dangling = "b/openapi.json" to """{"openapi": "3.0.3", "info": {"title": "x", "version": "1"}, "paths": {"/a": {"get": {"responses": {"200": {"description": "ok", "content": {"application/json": {"schema": {"${'$'}ref": "#/components/schemas/Gone"}}}}}}}}}"""
        val manager = manager(pets, external, dangling)
        assertEquals(404, failure { manager.generate(ApiDocRequest(sourceFile = "docs/none.yaml")) }.status)
        val outside = failure { manager.generate(ApiDocRequest(sourceFile = "api/openapi.json")) }
        // A reference into another file is refused with 422 rather than followed.
        assertEquals(422, outside.status)
        assertTrue("external references are not read" in outside.message, outside.message)
        // A local reference to a schema missing from components is also a 422, and the message
        // names that reference.
        val gone = failure { manager.generate(ApiDocRequest(sourceFile = "b/openapi.json")) }
        assertEquals(422, gone.status)
        assertTrue("#/components/schemas/Gone" in gone.message, gone.message)
        assertEquals(400, failure { manager.export(format = "xml") }.status)
    }
}
