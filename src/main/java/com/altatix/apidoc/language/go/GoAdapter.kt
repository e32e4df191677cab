/*
 * Finds HTTP routes in Go sources that import net/http, gin, echo or chi, and turns each into an
 * endpoint or a diagnostic. extractFile first maps import aliases to frameworks. It then checks
 * every call whose receiver findRouter can trace, through declarations, Group/With chains and
 * function parameters, back to a framework constructor. Each route path is joined with the
 * resolved prefix. The handler body is then searched for one JSON response call and one JSON bind
 * call, which give the status and the request and response schema types.
 */
package com.altatix.apidoc.language.go

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiProject
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.FrameworkAdapter
import com.altatix.apidoc.discover.HttpRoutes
import com.altatix.apidoc.discover.SourceTree
import com.altatix.apidoc.discover.call
import com.altatix.apidoc.discover.colonPath
import com.altatix.apidoc.discover.endpoint
import com.altatix.apidoc.discover.joinPath
import com.altatix.sourceparser.SyntaxNode

class GoAdapter : FrameworkAdapter {
    override val framework = "go"

    /**
     * A file qualifies only if its path ends in .go and at least one import spec has a literal
     * path naming a supported framework; echo and chi are matched by path prefix rather than exact
     * text.
     */
    override fun accepts(source: SourceTree): Boolean =
        source.source.path.endsWith(".go") && source.tree.root.walk().any {
            it.kind == "import_spec" && when (val path = source.literal(it.field("path") ?: return@any false)) {
                "net/http", "github.com/gin-gonic/gin" -> true
                else -> path != null &&
                    (path.startsWith("github.com/labstack/echo/") || path.startsWith("github.com/go-chi/chi"))
            }
        }

    /**
     * Hands accepts as the file filter and extractFile as the per-file step to the project's
     * extractFiles.
     */
    override fun extract(project: ApiProject): ApiScan = project.extractFiles(::accepts) { extractFile(it, project) }

    /**
     * Each call is handled on its own; a call that is not a route is skipped silently, an unusable
     * route becomes a diagnostic, and neither stops the loop.
     */
    private fun extractFile(source: SourceTree, project: ApiProject): ApiScan {
        // Maps each import alias to the framework it refers to.
        val imports = source.tree.root.walk().filter { it.kind == "import_spec" }.mapNotNull {
            val path = source.literal(it.field("path") ?: return@mapNotNull null) ?: return@mapNotNull null
            // An explicit import name wins; otherwise the package's default identifier is used,
            // and any other package is dropped, so only supported frameworks appear in the map.
            val alias = it.field("name")?.let(source::text) ?: when {
                path == "net/http" -> "http"
                path.contains("gin-gonic") -> "gin"
                path.contains("labstack/echo") -> "echo"
                path.contains("go-chi/chi") -> "chi"
                else -> return@mapNotNull null
            }
            alias to when {
                path == "net/http" -> "net/http"
                path.contains("gin-gonic") -> "gin"
                path.contains("echo") -> "echo"
                path.contains("go-chi/chi") -> "chi"
                else -> return@mapNotNull null
            }
        }.toMap()
        val endpoints = mutableListOf<ApiEndpoint>()
        val diagnostics = mutableListOf<ApiDiagnostic>()
        val calls = source.tree.root.walk().mapNotNull { source.call(it) }.toList()
        for (call in calls) {
            val receiver = call.receiver ?: continue
            // Package-level http.HandleFunc/Handle calls need no prefix; every other receiver must
            // trace back to a router, or the call is ignored.
            val router = if (imports[receiver] == "net/http" && call.name in setOf("HandleFunc", "Handle")) Router("net/http", "")
            else findRouter(source, imports, receiver, call.node) ?: continue
            var method = call.name.uppercase()
            var path = call.arguments.firstOrNull()?.let(source::literal)
            if (router.framework == "net/http") {
                if (call.name !in setOf("Handle", "HandleFunc")) continue
                // net/http patterns carry the method as "METHOD /path".
                method = path?.substringBefore(' ').orEmpty()
                path = path?.substringAfter(' ', "")
                if (method.lowercase() !in HttpRoutes.VERBS || path.isNullOrEmpty()) {
                    diagnostics += ApiDiagnostic(
                        "UNRESOLVED_METHOD",
                        "net/http patterns need an explicit HTTP method; handler-level dispatch is not inferred.",
                        source.evidence(call.node),
                    )
                    continue
                }
            } else if (call.name in setOf("Method", "MethodFunc")) {
                method = call.arguments.firstOrNull()?.let(source::literal).orEmpty()
                path = call.arguments.getOrNull(1)?.let(source::literal)
            } else if (call.name.lowercase() !in HttpRoutes.VERBS) continue
            if (path == null) {
                diagnostics += ApiDiagnostic("DYNAMIC_ROUTE", "Go route path is dynamic; omitted.", source.evidence(call.node)); continue
            }
            val joined = colonPath(joinPath(listOf(router.prefix, path)))
            if (!HttpRoutes.supportedPath(joined)) {
                diagnostics += ApiDiagnostic("UNSUPPORTED_PATH", "Go wildcard or constrained path needs review: $joined", source.evidence(call.node))
                continue
            }
            val warnings = if (router.callerPrefix) listOf("Router parameter may be mounted under an unresolved caller prefix") else emptyList()
            val base = endpoint(source, call.node, router.framework, method, joined, warnings)
            // The handler is either an inline func literal or a top-level function referenced by name.
            val handlerNode = call.arguments.lastOrNull()
            // A named handler matches only a top-level function in this file whose name equals the
            // argument's full text, so a qualified reference such as pkg.Handler finds nothing.
            val handler = handlerNode
                ?.takeIf { it.kind == "func_literal" }
                ?: source.tree.root.children.firstOrNull { it.kind == "function_declaration" && it.field("name")?.let(source::text) == handlerNode?.let(source::text) }
            val operations = handler?.walk()?.mapNotNull { source.call(it) }?.toList().orEmpty()
            // singleOrNull leaves response null when the handler has zero or several JSON calls,
            // so neither a response type nor a status is taken from it.
            val response = operations.filter { it.name == "JSON" }.singleOrNull()
            val responseType = response?.arguments?.getOrNull(1)?.takeIf { it.kind == "composite_literal" }?.field("type")?.let(source::text)
            val statusText = response?.arguments?.firstOrNull()?.let(source::text)
            // A three-digit literal like 201 is used as is; otherwise the text after the last dot
            // is looked up, so http.StatusCreated gives 201 and an unlisted constant gives no
            // status.
            val statusCode = statusText?.takeIf { it.matches(Regex("[1-5][0-9]{2}")) } ?: GO_STATUSES[statusText?.substringAfterLast('.')]
            val bind = operations.filter { it.name in setOf("BindJSON", "ShouldBindJSON") }.singleOrNull()
            val variable = bind?.arguments?.firstOrNull()?.let(source::text)?.removePrefix("&")
            // Only a var declaration inside the handler whose name matches the bound variable
            // supplies the request type; a short declaration such as req := T{} is not matched.
            val request = handler?.walk()?.firstOrNull {
                it.kind == "var_spec" && it.field("name")?.let(source::text) == variable
            }
            val requestType = request?.field("type")?.let(source::text)
            endpoints += base.copy(
                requestSchema = requestType?.let { project.schema(it, source.source.path) },
                responseSchema = responseType?.let { project.schema(it, source.source.path) },
                status = statusCode,
            )
        }
        return ApiScan(endpoints, diagnostics)
    }

    /**
     * callerPrefix marks a router received as a function parameter outside any Route or Group
     * callback, whose mount prefix cannot be resolved here.
     */
    private data class Router(val framework: String, val prefix: String, val callerPrefix: Boolean = false)

    /**
     * Returns the nearest enclosing function or func literal, or null at file level, so
     * declarations are compared only within the same scope.
     */
    private fun scopeOf(node: SyntaxNode): SyntaxNode? = node.ancestors().firstOrNull { it.kind in setOf("function_declaration", "func_literal") }

    // Resolves the router a variable refers to, following Group/With/Route chains and function parameters.
    private fun findRouter(
        source: SourceTree,
        imports: Map<String, String>,
        name: String,
        before: SyntaxNode,
        seen: Set<String> = emptySet(),
    ): Router? {
        // Keying on name and position lets a name like r, shadowed inside a Route callback, be
        // resolved separately at each site.
        val key = "$name@${before.startByte}"
        // Guards against cyclic or overly deep resolution.
        if (key in seen || seen.size > 32) return null
        val scope = scopeOf(before) ?: source.tree.root
        // lastOrNull picks the closest declaration before the use; the scopeOf check excludes
        // declarations nested in inner func literals.
        val declaration = scope.walk().filter {
            it.kind in setOf("short_var_declaration", "var_spec") && it.startByte < before.startByte && scopeOf(it) == scopeOf(before)
        }.filter {
            (it.field("left") ?: it.field("name"))?.let(source::text) == name
        }.lastOrNull()
        val call = declaration?.let { decl ->
            val value = decl.field("right") ?: decl.field("value")
            val target = if (value?.kind == "expression_list") value.children.singleOrNull() else value
            target?.let(source::call)
        }
        if (call != null) {
            val module = imports[call.receiver]
            // Constructor calls end the chain, e.g. r := gin.Default() gives Router("gin", "").
            if (module != null && call.name in setOf("New", "Default", "NewRouter", "NewServeMux"))
                return Router(module, "")
            if (call.name in setOf("Group", "With")) {
                val receiver = call.receiver ?: return null
                // The parent is resolved from the Group/With call's own position, so it finds the
                // declaration preceding that call; for api := r.Group("/api") then v1 :=
                // api.Group("/v1"), v1's prefix joins /api and /v1, and a non-literal prefix
                // yields no router.
                val parent = findRouter(source, imports, receiver, call.node, seen + key) ?: return null
                // With adds no path segment, so the parent's prefix carries over unchanged.
                if (call.name == "With") return parent
                val prefix = call.arguments.firstOrNull()?.let(source::literal) ?: return null
                return parent.copy(prefix = joinPath(listOf(parent.prefix, prefix)))
            }
        }
        // Falls back to a parameter of the enclosing function whose type, after a leading pointer
        // star is dropped, is qualified by a framework alias, such as *gin.RouterGroup or
        // chi.Router.
        val parameter = scope.field("parameters")?.children
            ?.firstOrNull { parameter -> parameter.fields("name").any { source.text(it) == name } }
        val type = parameter?.field("type")?.let(source::text).orEmpty().removePrefix("*")
        val module = imports[type.substringBefore('.')]
        if (parameter != null && module != null) {
            // Inside r.Route("/users", func(r chi.Router) {...}) the inner router takes the outer
            // prefix plus /users, while a Group callback keeps the parent prefix.
            val route = scope.ancestors().mapNotNull { source.call(it) }.firstOrNull { it.name == "Route" || it.name == "Group" }
            if (route != null) {
                val receiver = route.receiver ?: return null
                val parent = findRouter(source, imports, receiver, route.node, seen + key) ?: return null
                if (route.name == "Group") return parent
                val prefix = route.arguments.firstOrNull()?.let(source::literal) ?: return null
                return parent.copy(prefix = joinPath(listOf(parent.prefix, prefix)))
            }
            return Router(module, "", callerPrefix = true)
        }
        return null
    }

    private companion object {
        /**
         * Keys are net/http status constant names without their package qualifier.
         */
        val GO_STATUSES = mapOf(
            "StatusOK" to "200",
            "StatusCreated" to "201",
            "StatusAccepted" to "202",
            "StatusNoContent" to "204",
            "StatusBadRequest" to "400",
            "StatusNotFound" to "404",
        )
    }
}
