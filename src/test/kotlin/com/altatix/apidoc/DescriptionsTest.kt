/*
 * Exercises model-written operation descriptions from end to end with a ChatModel that answers
 * each request by echoing the ids it was sent. The tests cover enrichment of a generated draft,
 * and saving one description into a new JSON document or an existing YAML one. They also cover
 * batch sizes and reply validation in ModelApiDescriptions, the text edit made by
 * OperationDescriptionEdit, handler lookup by route, and the version checks in CodeWriter.
 */
package com.altatix.apidoc

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.client.Json
import com.altatix.client.request.ApiDocRequest
import com.altatix.client.request.OperationDescriptionRequest
import com.altatix.codewriter.Author
import com.altatix.codewriter.CodeWriter
import com.altatix.workspace.CodeIndex
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DescriptionsTest {
    /** Answers with [reply] of the ids in each request, and keeps the batch sizes it saw. */
    private class Model(val reply: (List<String>) -> String = { ids -> Json.write(ids.map { mapOf("id" to it, "description" to "Does $it.") }) }) : ChatModel {
        val batches = mutableListOf<Int>()
        override fun doChat(request: ChatRequest): ChatResponse {
            // The last message is parsed as JSON, so the code under test must send the endpoints
            // as a JSON array of objects that each carry an id.
            val ids = Json.mapper.readTree((request.messages().last() as UserMessage).singleText()).toList().map { it.get("id").asString() }
            // Recording batch sizes lets a test see how many endpoints went into each model call.
            batches += ids.size
            return ChatResponse.builder().aiMessage(AiMessage.from(reply(ids))).build()
        }
    }

    /**
     * Returns the folder path together with a manager whose enricher uses model, so tests can read
     * the files the manager wrote.
     */
    private fun described(model: Model, vararg files: Pair<String, String>) =
        folder(*files).let { it to ApiDocManager(CodeIndex(it), enricher = ModelApiDescriptions(AiModels(model)), writer = CodeWriter()) }

    /**
     * Spring GET endpoints e1 to eN, each on its own line of A.java, feed the describer without
     * parsing any source.
     */
    private fun endpoints(count: Int) = (1..count).map { ApiEndpoint("e$it", "GET", "/e$it", "spring", ApiEvidence("A.java", it, it)) }

    @Test
    fun `an enriched draft describes each operation`() = runBlocking {
        val (_, manager) = described(Model(), USER_CONTROLLER)
        val result = manager.generate(ApiDocRequest(enrich = true))
        // Each endpoint's operation carries the model's text for its id, found at its path under
        // the lowercase method.
        result.endpoints.forEach { assertEquals("Does ${it.id}.", result.operation(it.path, it.method.lowercase())["description"]) }
        assertEquals(2, result.endpoints.size)
        // A manager made by the manager helper, not by described, answers an enrich request with
        // 503.
        assertEquals(503, failure { manager(USER_CONTROLLER).generate(ApiDocRequest(enrich = true)) }.status)
    }

    @Test
    fun `a route written with another parameter name finds its handler`() = runBlocking {
        val manager = manager(USER_CONTROLLER)
        // The route is matched by shape, so `{userId}` finds the handler declared with `{id}` and
        // a lowercase method still matches; the evidence is the file and the line range 6 to 7.
        assertEquals(listOf(ApiEvidence("src/main/java/demo/UserController.java", 6, 7)), manager.handler("get", "/api/users/{userId}"))
        // An unknown route gives an empty list, not an error.
        assertEquals(emptyList<ApiEvidence>(), manager.handler("GET", "/nowhere"))
    }

    @Test
    fun `a description is saved into a new document, then refused once it has one`() = runBlocking {
        val (root, manager) = described(Model(), USER_CONTROLLER)
        // Without a sourceFile, the description goes into api/openapi.json, which is created
        // because the folder has none yet.
        val saved = manager.describe(OperationDescriptionRequest("GET", "/api/users/{id}"))
        assertEquals("api/openapi.json", saved["sourceFile"])
        val document = Json.mapper.readTree(root.resolve("api/openapi.json").toFile())
        assertEquals(saved["description"], document.get("paths").get("/api/users/{id}").get("get").get("description").asString())
        // Describing the same operation again gives 409 because it now has a description. A method
        // the document lacks gives 422, and a named file that does not exist gives 404.
        assertEquals(409, failure { manager.describe(OperationDescriptionRequest("GET", "/api/users/{id}")) }.status)
        assertEquals(422, failure { manager.describe(OperationDescriptionRequest("DELETE", "/api/users/{id}")) }.status)
        assertEquals(404, failure { manager.describe(OperationDescriptionRequest("GET", "/api/users/{id}", "docs/none.yaml")) }.status)
    }

    @Test
    fun `a description added to a YAML document changes nothing else`() = runBlocking {
        // The YAML holds a trailing comment and a quoted version, so the comparison below shows
        // that the edit keeps every other byte.
        val yaml = "openapi: 3.0.3\ninfo:\n  title: Users   # the users API\n  version: \"1\"\npaths:\n  /api/users:\n    post:\n      responses:\n        \"201\":\n          description: created\n"
        val (root, manager) = described(Model(), USER_CONTROLLER, "docs/openapi.yaml" to yaml)
        val before = Files.readString(root.resolve("docs/openapi.yaml"))
        val saved = manager.describe(OperationDescriptionRequest("POST", "/api/users", "docs/openapi.yaml"))
        // The expected text is the original with one line inserted at index 7, directly under
        // `post:` at its child indent, and with the description written as a JSON string.
        val lines = before.lines().toMutableList().apply { add(7, "      description: ${Json.write(saved["description"])}") }
        assertEquals(lines.joinToString("\n"), Files.readString(root.resolve("docs/openapi.yaml")))
    }

    @Test
    fun `the model is asked in batches of 12, and its reply is checked`() = runBlocking {
        // The reply comes wrapped in a json fence, with each description padded by spaces, so the
        // result shows both are removed: e30 comes back as e30.
        val model = Model { ids -> "```json\n" + Json.write(ids.map { mapOf("id" to it, "description" to " $it ") }) + "\n```" }
        val described = ModelApiDescriptions(AiModels(model)).describe(endpoints(30))
        // Thirty endpoints split into batches of at most 12, giving 12, 12 and 6 in that order.
        assertEquals(listOf(12, 12, 6), model.batches)
        assertEquals("e30", described["e30"])
        val strange = Model { Json.write(listOf(mapOf("id" to "other", "description" to "x"))) }
        // A reply naming an id that was not asked for gives 502.
        assertEquals(502, failure { ModelApiDescriptions(AiModels(strange)).describe(endpoints(1)) }.status)
        val twice = Model { ids -> Json.write(List(2) { mapOf("id" to ids[0], "description" to "x") }) }
        // The same id answered twice also gives 502.
        assertEquals(502, failure { ModelApiDescriptions(AiModels(twice)).describe(endpoints(1)) }.status)
        // With no model, describe fails with AI_OFF even for an empty list.
        val off = assertThrows<AiFailure> { runBlocking { ModelApiDescriptions(AiModels(null)).describe(emptyList()) } }
        assertEquals("AI_OFF", off.code)
    }

    @Test
    fun `the edit writes into JSON flow mappings and refuses a shared YAML anchor`() {
        val json = """{"paths": {"/a": {"get": {"responses": {}}}}}"""
        // In a JSON flow mapping, the description becomes the operation's first key, followed by a
        // comma and a space, and the rest of the text is unchanged; prepare returns the function
        // that takes the description.
        assertEquals("""{"paths": {"/a": {"get": {"description": "Reads a.", "responses": {}}}}}""", OperationDescriptionEdit.prepare(json, "get", "/a")("Reads a."))
        val anchored = "paths:\n  /a:\n    get: &op\n      responses: {}\n  /b:\n    get: *op\n"
        // The operation under /a is an anchor that /b reuses through an alias, so editing it would
        // change both; prepare refuses with 422 before any description is given.
        assertEquals(422, assertThrows<ApiDocException> { OperationDescriptionEdit.prepare(anchored, "get", "/a") }.status)
    }

    @Test
    fun `the writer creates only new files and refuses a stale version`() {
        val file = folder().resolve("api/openapi.json").toString()
        val writer = CodeWriter()
        // A null version creates the file, including the missing api folder.
        writer.save(file, "one", null, Author.ASSISTANT)
        assertThrows<java.nio.file.FileAlreadyExistsException> { writer.save(file, "two", null, Author.ASSISTANT) }
        val read = writer.read(file)
        writer.save(file, "two", read.version, Author.ASSISTANT)
        // After the second save, the version read earlier no longer matches the file's hash, so
        // the third save throws and the text stays two.
        assertThrows<IllegalStateException> { writer.save(file, "three", read.version, Author.ASSISTANT) }
        assertEquals("two", writer.read(file).text)
    }
}
