/*
 * Finds HTTP endpoints in Python sources that import fastapi, in three passes over the accepted
 * files. It first records top-level FastAPI and APIRouter assignments, then include_router calls
 * that link known routers, and last the route decorators on functions. Each route's router is
 * traced through the mounts back to an app to get its full prefixes. The function's parameters,
 * response and status then become an ApiEndpoint, and what cannot be resolved becomes a diagnostic
 * or an unresolved note.
 */
package com.altatix.apidoc.language.python

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.ApiProject
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.FrameworkAdapter
import com.altatix.apidoc.discover.HttpRoutes
import com.altatix.apidoc.discover.SourceTree
import com.altatix.apidoc.discover.call
import com.altatix.apidoc.discover.joinPath
import com.altatix.apidoc.discover.keyword
import com.altatix.apidoc.unknown

class FastApiAdapter : FrameworkAdapter {
    override val framework = "fastapi"

    /**
     * Needs a .py path and an import at any depth that contains fastapi as a whole word;
     * fastapi_utils does not match, because the underscore is a word character.
     */
    override fun accepts(source: SourceTree): Boolean {
        if (!source.source.path.endsWith(".py")) return false
        return source.tree.root.walk().any {
            (it.kind == "import_from_statement" || it.kind == "import_statement") &&
                Regex("\\bfastapi\\b").containsMatchIn(source.text(it))
        }
    }

    override fun extract(project: ApiProject): ApiScan {
        val diagnostics = mutableListOf<ApiDiagnostic>()
        val files = project.sources.filter(::accepts)
        // Only direct children of the module root are read, so routers created inside functions
        // are missed; if a file has duplicate keys, the last assignment wins.
        val routers =
            files.flatMap { source ->
                source.tree.root.children.filter { it.kind == "assignment" }.mapNotNull { assignment ->
                    val call = assignment.field("right")?.let { source.call(it) } ?: return@mapNotNull null
                    if (call.name !in setOf("FastAPI", "APIRouter", "fastapi.FastAPI", "fastapi.APIRouter")) return@mapNotNull null
                    // A missing prefix keyword becomes "", while a prefix that literal returns
                    // null for stays null and later removes the router from prefix resolution.
                    FastApiRouter(source, assignment.field("left")?.let(source::text) ?: return@mapNotNull null, source.keyword(call, "prefix").let { if (it == null) "" else source.literal(it) }, call.name.endsWith("FastAPI"))
                }
            }.associateBy { it.key }
        val mounts =
            files.flatMap { source ->
                source.tree.root.walk().mapNotNull { source.call(it) }.filter { it.name == "include_router" }.mapNotNull { call ->
                    val parent = call.receiver?.let { routerKey(project, source, it) } ?: return@mapNotNull null
                    val child = call.arguments.firstOrNull()?.let { source.text(it) } ?: return@mapNotNull null
                    val resolved = routerKey(project, source, child)
                    if (resolved == null || resolved !in routers) {
                        diagnostics += ApiDiagnostic("IMPORTED_ROUTER", "Router $child could not be resolved from local imports; its endpoints may be missing.", source.evidence(call.node))
                        return@mapNotNull null
                    }
                    FastApiMount(parent, resolved, source.keyword(call, "prefix").let { if (it == null) "" else source.literal(it) })
                }.toList()
            }
        val endpoints =
            files.flatMap { source ->
                source.tree.root.walk().filter { it.kind == "decorated_definition" }.flatMap { decorated ->
                    val function = decorated.field("definition") ?: return@flatMap emptyList()
                    decorated.children.filter { it.kind == "decorator" }.flatMap decorators@{ decorator ->
                        val call = decorator.children.singleOrNull()?.let { source.call(it) } ?: return@decorators emptyList()
                        if (call.name !in HttpRoutes.VERBS) return@decorators emptyList()
                        val receiver = call.receiver ?: return@decorators emptyList()
                        // Uses the first positional argument, or the path keyword when the first
                        // argument is a keyword argument or absent.
                        val path = source.literal(call.arguments.firstOrNull()?.takeIf { it.kind != "keyword_argument" } ?: source.keyword(call, "path"))
                        val receiverKey = routerKey(project, source, receiver)
                        // An unresolved receiver, or a router with no chain up to an app, yields
                        // no prefixes and is reported as UNRESOLVED_ROUTE.
                        val prefixes = receiverKey?.let { prefixes(routers, mounts, it) }.orEmpty()
                        if (path == null || prefixes.isEmpty()) {
                            diagnostics += ApiDiagnostic("UNRESOLVED_ROUTE", "FastAPI path or router mount could not be resolved for $receiver; omitted.", source.evidence(decorator))
                            return@decorators emptyList()
                        }
                        // A router mounted along several paths yields one endpoint per distinct
                        // prefix.
                        prefixes.distinct().mapNotNull routes@{ prefix ->
                            val fullPath = joinPath(listOf(prefix, path))
                            if (!HttpRoutes.supportedPath(fullPath)) {
                                diagnostics += ApiDiagnostic("UNSUPPORTED_PATH", "FastAPI path converters need review: $fullPath", source.evidence(decorator))
                                return@routes null
                            }
                            val parameters = mutableListOf<ApiParameter>()
                            val unresolved = mutableListOf("Authentication, dependencies and error responses are not resolved")
                            val pathNames = HttpRoutes.PATH_PARAM.findAll(fullPath).map { it.groupValues[1] }.toSet()
                            var body: Map<String, Any?>? = null
                            var bodyRequired: Boolean? = null
                            var bodyCount = 0
                            // Checked in order: template names become path parameters, call
                            // defaults such as Depends(...) need review, scalars become query
                            // parameters required only without a default, and object schemas
                            // become the body.
                            function.field("parameters")?.children.orEmpty().forEach { parameter ->
                                val name = (parameter.field("name") ?: parameter.child("identifier"))?.let(source::text) ?: return@forEach
                                val type = parameter.field("type")?.let(source::text).orEmpty()
                                val value = parameter.field("value")
                                val schema = project.schema(type, source.source.path)
                                val scalar = schema["type"] in setOf("string", "integer", "number", "boolean")
                                if (name in pathNames) parameters += ApiParameter(name, "path", true, schema)
                                else if (value?.kind == "call") unresolved += "Explicit binding or dependency for $name needs review"
                                else if (scalar) parameters += ApiParameter(name, "query", value == null, schema)
                                else if (schema["type"] == "object") {
                                    // A second object parameter replaces the body with an unknown
                                    // schema; bodyRequired stays true once any body parameter has
                                    // no default.
                                    bodyCount += 1
                                    body = if (bodyCount == 1) schema else unknown("Multiple body parameters need an enclosing object schema")
                                    bodyRequired = bodyRequired == true || value == null
                                } else unresolved += "Binding of parameter $name is unresolved"
                            }
                            // Template names that have no matching function parameter still get a
                            // required path parameter with an unknown schema.
                            pathNames.filter { name -> parameters.none { it.name == name && it.location == "path" } }.forEach { name ->
                                parameters += ApiParameter(name, "path", true, unknown("Path parameter type is unresolved"))
                            }
                            val responseNode = source.keyword(call, "response_model") ?: function.field("return_type")
                            val response = responseNode?.let(source::text)?.let { project.schema(it, source.source.path) }
                            val statusNode = source.keyword(call, "status_code")
                            // Only a literal code from 100 to 599 is kept: status_code=201 gives
                            // "201", while status.HTTP_201_CREATED gives null; with no keyword the
                            // status is "200".
                            val status = if (statusNode == null) "200" else source.text(statusNode).takeIf { it.matches(Regex("[1-5][0-9]{2}")) }
                            if (response == null) unresolved += "Response schema is unresolved"
                            if (status == null) unresolved += "Response status is unresolved"
                            if (call.arguments.any { it.kind == "keyword_argument" && source.text(it.field("name") ?: return@any false) == "response_class" }) unresolved += "Custom response media type needs review"
                            // The id includes the full path, so one function under two prefixes
                            // gets two distinct ids.
                            ApiEndpoint("${source.source.path}:${decorator.startLine}:${call.name}:$fullPath", call.name.uppercase(), fullPath, framework, source.evidence(decorator), parameters, body, response, status, unresolved = unresolved.distinct(), requestRequired = bodyRequired, context = source.text(decorated))
                        }
                    }
                }
            }
        return ApiScan(endpoints, diagnostics)
    }

    /**
     * Builds the same path:name form as FastApiRouter.key so lookups in routers match; both
     * formats must change together.
     */
    private fun routerKey(project: ApiProject, source: SourceTree, reference: String): String? = pythonReference(project, source, reference)?.let { "${it.first.source.path}:${it.second}" }
    /**
     * Example: app = FastAPI(), api = APIRouter(prefix="/v1") and app.include_router(api,
     * prefix="/api") give api the joinPath of "", "/api" and "/v1".
     */
    private fun prefixes(routers: Map<String, FastApiRouter>, mounts: List<FastApiMount>, name: String, seen: Set<String> = emptySet()): List<String> {
        // Stops on mount cycles and overly deep router chains.
        if (name in seen || seen.size >= 32) return emptyList()
        val router = routers[name] ?: return emptyList()
        val own = router.prefix ?: return emptyList()
        // An app ends the chain and contributes only its own prefix.
        if (router.app) return listOf(own)
        // Mounts whose prefix could not be read are skipped, and the filter keeps the assertion
        // below non-null; a router that is mounted nowhere gets no prefixes.
        val prefixedMounts = mounts.filter { it.child == name && it.prefix != null }
        return prefixedMounts.flatMap { mount -> prefixes(routers, mounts, mount.parent, seen + name).map { joinPath(listOf(it, mount.prefix!!, own)) } }
    }
}
