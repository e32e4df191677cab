/*
 * Builds, imports, checks and renders OpenAPI documents held as nested maps. generate turns an
 * ApiScan into an OpenAPI 3.0.3 map keyed by path and then by method. existing parses JSON or YAML
 * text: OpenAPI 3.0 and 3.1 pass through, and Swagger 2 is sent through converted. Both end in
 * validate, which checks `$ref` targets and nesting depth in the map, then re-parses the
 * serialized map with the swagger parser. Every failure is an ApiDocException carrying 400 or 422.
 */
package com.altatix.apidoc.openapi

import com.altatix.apidoc.ApiDocException
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.unknown
import com.altatix.client.Json
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.swagger.parser.OpenAPIParser
import io.swagger.v3.core.util.Yaml
import io.swagger.v3.parser.OpenAPIV3Parser
import io.swagger.v3.parser.core.models.ParseOptions
import java.security.MessageDigest

object OpenApiDocuments {
    /**
     * Needs a full match: "3.0", "3.1" and "3.1.0" match, while "3.2" and "3.10" do not.
     */
    private val OPENAPI_3 = Regex("3\\.[01](\\..*)?")

    /**
     * groupBy keeps the order in which paths are first seen. If two endpoints share a path and
     * method, associate keeps the later one.
     */
    fun generate(title: String, version: String, scan: ApiScan): Map<String, Any?> {
        val root = linkedMapOf<String, Any?>(
            "openapi" to "3.0.3",
            "info" to mapOf("title" to title, "version" to version),
            "paths" to scan.endpoints.groupBy { it.path }.mapValues { (_, entries) ->
                entries.associate { endpoint ->
                    val response = linkedMapOf<String, Any?>(
                        "description" to if (endpoint.status == null) "Response status is unresolved; review the handler and error policy." else "Declared response"
                    )
                    // Status 204 and 304 responses get no content. A null status still gets
                    // content.
                    if (endpoint.status != "204" && endpoint.status != "304") {
                        // If the endpoint has no response schema, unknown(...) supplies the schema
                        // instead.
                        response["content"] = mapOf(endpoint.responseMediaType to mapOf("schema" to (endpoint.responseSchema ?: unknown("Response type is unresolved"))))
                    }
                    // Keys are filled into a linked map, so the emitted order follows these steps.
                    val operation = linkedMapOf<String, Any?>()
                    // Stable operation id: first 10 bytes of the SHA-256 of the endpoint id, in hex.
                    operation["operationId"] = "operation_" + MessageDigest.getInstance("SHA-256").digest(endpoint.id.toByteArray()).take(10).joinToString("") { "%02x".format(it) }
                    endpoint.description?.let { operation["description"] = it }
                    operation["tags"] = listOf(endpoint.framework)
                    // The parameters key is left out entirely when there are none.
                    if (endpoint.parameters.isNotEmpty()) operation["parameters"] = endpoint.parameters.map { mapOf("name" to it.name, "in" to it.location, "required" to it.required, "schema" to it.schema) }
                    endpoint.requestSchema?.let { schema ->
                        operation["requestBody"] = linkedMapOf<String, Any?>().apply {
                            // required is written only when the scan knows it. The request media
                            // type is always application/json.
                            endpoint.requestRequired?.let { put("required", it) }
                            put("content", mapOf("application/json" to mapOf("schema" to schema)))
                        }
                    }
                    // An unresolved status becomes the OpenAPI "default" response.
                    operation["responses"] = mapOf((endpoint.status ?: "default") to response)
                    operation["x-source"] = endpoint.source
                    operation["x-unresolved"] = endpoint.unresolved
                    // The lowercased method becomes the operation key, as in "get" or "post".
                    endpoint.method.lowercase() to operation
                }
            },
            "x-generated-from" to "source",
            "x-diagnostics" to scan.diagnostics,
        )
        // Generated output must pass the same checks as imported documents.
        validate(root)
        return root
    }

    fun existing(text: String): Map<String, Any?> {
        val node: JsonNode? = try {
            // One YAML reader handles both input forms.
            Yaml.mapper().readTree(text)
        } catch (e: Exception) {
            throw ApiDocException(422, "The existing API document is not readable JSON or YAML.")
        }
        // A missing field reads as "", so the checks below compare against empty strings.
        val version = node?.get("openapi")?.asText().orEmpty()
        val swagger = node?.get("swagger")?.asText().orEmpty()
        val read = if (OPENAPI_3.matches(version)) {
            // A two-part version such as "3.0" gets a patch part so the parser accepts it.
            if (version.count { it == '.' } == 1) (node as ObjectNode).put("openapi", "$version.0") else node
        } else {
            if (!swagger.startsWith("2.")) {
                val detail = when {
                    // This branch covers text that is empty or whose top level is not an object.
                    node == null || !node.isObject -> "This is not one."
                    // "swaggerVersion" marks a Swagger 1.x document, which falls through to the
                    // "older" message.
                    swagger.isEmpty() && node["swaggerVersion"] == null -> if (version.isNotEmpty()) "This one says it is OpenAPI $version." else "This one does not say which it is (its `openapi` or `swagger` field)."
                    else -> "This one is Swagger ${swagger.ifEmpty { node["swaggerVersion"].asText() }}, which is older than that: convert it to OpenAPI 3 to read it here."
                }
                throw ApiDocException(422, "OpenAPI 3.0 and 3.1 and Swagger 2.0 documents are read. $detail")
            }
            // A swagger value starting with "2." can only come from a non-null object, so node is
            // present here.
            converted(node!!, swagger)
        }
        @Suppress("UNCHECKED_CAST")
        val document = Yaml.mapper().convertValue(read, LinkedHashMap::class.java) as Map<String, Any?>
        validate(document)
        return document
    }

    fun validate(document: Map<String, Any?>) {
        fun inspect(value: Any?, depth: Int) {
            // The depth cap bounds recursion on deeply nested input.
            if (depth > 100) throw ApiDocException(422, "The API document is nested too deeply.")
            when (value) {
                is Map<*, *> -> {
                    value["\$ref"]?.let { ref ->
                        if (ref !is String || !ref.startsWith("#/components/")) throw ApiDocException(422, "Only local #/components/ references are supported; external references are not read.")
                        var target: Any? = document
                        // Walk the JSON pointer, unescaping "~1" and "~0" in each segment.
                        ref.removePrefix("#/").split('/').forEach { target = (target as? Map<*, *>)?.get(it.replace("~1", "/").replace("~0", "~")) }
                        if (target == null) throw ApiDocException(422, "The API document contains an unresolved component reference: $ref")
                    }
                    value.values.forEach { inspect(it, depth + 1) }
                }
                is Iterable<*> -> value.forEach { inspect(it, depth + 1) }
            }
        }
        inspect(document, 0)
        // Resolution is off, so the parser does not follow references and reports only structural
        // problems.
        val options = ParseOptions().apply { isResolve = false; isResolveFully = false }
        val parsed = OpenAPIV3Parser().readContents(Json.write(document), null, options)
        // Any parser message at all fails validation, and the joined text is cut to 1,000
        // characters.
        if (parsed.openAPI == null || !parsed.messages.isNullOrEmpty()) throw ApiDocException(422, "OpenAPI validation failed: ${parsed.messages.orEmpty().joinToString("; ").take(1_000)}")
    }

    private fun converted(node: JsonNode, version: String): JsonNode {
        // External references are rejected before the parser sees the tree.
        checkLocalRefs(node, 0)
        val options = ParseOptions().apply { isResolve = false; isResolveFully = false }
        // A parser exception becomes null, and the method then fails with the generic message
        // below.
        val parsed = runCatching {
            OpenAPIParser().readContents(io.swagger.v3.core.util.Json.mapper().writeValueAsString(node), null, options)
        }.getOrNull()
        // The converted OpenAPI 3 model is serialized and read back as a tree, tagged with its
        // Swagger version.
        parsed?.openAPI?.let { return Yaml.mapper().readTree(io.swagger.v3.core.util.Json.mapper().writeValueAsString(it)).also { tree -> (tree as ObjectNode).put("x-converted-from", "Swagger $version") } }
        throw ApiDocException(422, "The Swagger $version document could not be converted to OpenAPI 3: ${
            (parsed?.messages.orEmpty().joinToString("; ").ifEmpty { "it is not a valid Swagger document" }).take(1_000)
        }")
    }

    fun export(document: Map<String, Any?>, format: String): String = when (format) {
        "json" -> Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(document)
        "yaml" -> Yaml.mapper().writeValueAsString(Json.mapper.readValue(Json.write(document), Map::class.java))
        else -> throw ApiDocException(400, "API document format must be json or yaml.")
    }

    private fun checkLocalRefs(value: JsonNode, depth: Int) {
        if (depth > 100) throw ApiDocException(422, "The API document is nested too deeply.")
        if (value.isObject) {
            // Any "#/" pointer passes here; validate narrows this to #/components/ after
            // conversion.
            value["\$ref"]?.let { ref -> if (!ref.isTextual || !ref.asText().startsWith("#/")) throw ApiDocException(422, "Only references inside the document are supported; external references are not read.") }
            value.forEach { checkLocalRefs(it, depth + 1) }
        } else if (value.isArray) {
            value.forEach { checkLocalRefs(it, depth + 1) }
        }
    }
}
