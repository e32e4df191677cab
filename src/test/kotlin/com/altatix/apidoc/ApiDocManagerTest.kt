/*
 * Checks ApiDocManager.generate against a sample Spring controller: the draft's OpenAPI version, a
 * typed path parameter, a POST whose only response is 201, and the request body's object schema.
 * It also checks the statuses given for a bad request and for a missing folder.
 */
package com.altatix.apidoc

import com.altatix.client.request.ApiDocRequest
import com.altatix.workspace.CodeIndex
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ApiDocManagerTest {
    @Test
    fun `a Spring controller becomes an OpenAPI draft`() = runBlocking {
        val result = manager(USER_CONTROLLER).generate()
        assertEquals("3.0.3", result.document["openapi"])
        val get = result.operation("/api/users/{id}", "get")
        assertEquals(listOf(mapOf("name" to "id", "in" to "path", "required" to true, "schema" to mapOf("type" to "string"))), get["parameters"])
        val post = result.operation("/api/users", "post")
        // The POST's responses must hold exactly the key 201 and nothing else.
        assertEquals(setOf("201"), (post["responses"] as Map<*, *>).keys)
        val body = ((post["requestBody"] as Map<*, *>)["content"] as Map<*, *>)["application/json"] as Map<*, *>
        val schema = body["schema"] as Map<*, *>
        assertEquals("object", schema["type"])
        assertEquals(setOf("id", "name"), (schema["properties"] as Map<*, *>).keys)
    }

    @Test
    fun `a blank title gives 400 and a folderless index 409`() = runBlocking {
        // A title of only whitespace counts as blank and is rejected with 400.
        val blank = failure { manager(USER_CONTROLLER).generate(ApiDocRequest(title = " ")) }
        assertEquals(400, blank.status)
        // A CodeIndex with a null root means no open folder, which generate reports as 409.
        val folderless = failure { ApiDocManager(CodeIndex(null)).generate() }
        assertEquals(409, folderless.status)
    }
}
