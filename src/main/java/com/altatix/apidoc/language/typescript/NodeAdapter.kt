/*
 * Finds Express and Fastify routes in TypeScript, TSX and JavaScript files and turns them into
 * endpoints. `accepts` only lets through files of those grammars that import or require one of the
 * two frameworks. `extract` then works in stages: it learns which names create apps, collects the
 * router variables and the `use` mounts between them, and builds each route's full path by walking
 * those mounts up to a root app. Fastify options objects supply the HTTP methods and a request
 * body schema. Routes that cannot be resolved are reported as diagnostics instead of becoming
 * endpoints.
 */
package com.altatix.apidoc.language.typescript

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiProject
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.ApiScanner
import com.altatix.apidoc.discover.FrameworkAdapter
import com.altatix.apidoc.discover.HttpRoutes
import com.altatix.apidoc.discover.SourceTree
import com.altatix.apidoc.discover.call
import com.altatix.apidoc.discover.colonPath
import com.altatix.apidoc.discover.endpoint
import com.altatix.apidoc.discover.joinPath
import com.altatix.apidoc.unknown
import com.altatix.sourceparser.SyntaxNode

class NodeAdapter : FrameworkAdapter {
    override val framework = "node"

    override fun accepts(source: SourceTree): Boolean {
        // The cheap grammar check runs first, so files of other languages never reach the two tree
        // walks below.
        if (ApiScanner.grammar(source.source.path) !in setOf("typescript", "tsx", "javascript")) return false
        val importsFramework = source.tree.root.walk().any {
            it.kind == "import_statement" &&
                source.literal(it.field("source")) in setOf("express", "fastify")
        }
        if (importsFramework) return true
        // This is the CommonJS fallback. A call counts only if it is `require` with exactly one
        // argument whose literal value is a framework name, so `require(name)` or a two-argument
        // call is ignored.
        return source.tree.root.walk().any { node ->
            if (node.kind != "call_expression") return@any false
            val site = source.call(node) ?: return@any false
            site.name == "require" && site.arguments.singleOrNull()?.let(source::literal) in setOf("express", "fastify")
        }
    }

    override fun extract(project: ApiProject): ApiScan = project.extractFiles(::accepts) { source ->
        val factories = linkedMapOf("express" to "express", "fastify" to "fastify", "Fastify" to "fastify")
        for (declaration in source.tree.root.children.filter { it.kind == "import_statement" }) {
            val module = source.literal(declaration.field("source"))
            if (module !in setOf("express", "fastify")) continue
            // Only a default import binding is captured here. Named imports inside braces never
            // reach `factories`.
            val name = declaration.child("import_clause")?.child("identifier")?.let(source::text)
            if (name != null) factories[name] = module!!
        }
        val routers = linkedMapOf<String, Router>()
        val calls = source.tree.root.walk().mapNotNull { source.call(it) }.toList()
        val diagnostics = mutableListOf<ApiDiagnostic>()
        val endpoints = mutableListOf<ApiEndpoint>()
        // Declarators are handled in walk order. For `const ex = require("express"); const app =
        // ex();` the first adds `ex` to `factories`, and only then does the second become a root
        // router.
        for (declaration in source.tree.root.walk().filter { it.kind == "variable_declarator" }) {
            val initializer = declaration.field("value") ?: continue
            val site = source.call(initializer) ?: continue
            val variable = declaration.field("name")?.let(source::text) ?: continue
            // The factory is found by callee name or by receiver, so `express()` matches by name
            // while `express.Router()` matches through its receiver.
            val factory = factories[site.name] ?: factories[site.receiver]
            // Only a bare factory call with no receiver creates a root app. Root apps are the only
            // places where prefix walks end with a result.
            if (site.receiver == null && factory != null) routers[variable] = Router(variable, factory, root = true)
            else if (site.name == "Router" && (site.receiver in factories ||
                    source.tree.root.walk().any { it.kind == "import_specifier" && source.text(it) == "Router" })) {
                routers[variable] = Router(variable, "express", root = false)
            } else if (site.name == "require") {
                val module = site.arguments.singleOrNull()?.let(source::literal)
                if (module in setOf("express", "fastify")) {
                    factories[variable] = module!!
                }
            }
        }
        data class Mount(val parent: String, val child: String, val prefix: String?)
        val mounts = calls.filter { it.name == "use" && it.receiver in routers }.flatMap { call ->
            val firstLiteral = source.literal(call.arguments.firstOrNull())
            // For `app.use("/api", users)` the prefix is "/api" and the first argument is dropped.
            // For `app.use(users)` the prefix is "" and every argument is a candidate. Any other
            // first argument gives a null prefix, and that mount is later ignored by `prefixes`.
            val path = firstLiteral ?: if (call.arguments.firstOrNull()?.kind == "identifier") "" else null
            val candidates = if (firstLiteral == null && path != null) call.arguments else call.arguments.drop(1)
            candidates.mapNotNull { argument ->
                val name = source.text(argument)
                if (name in routers) Mount(call.receiver!!, name, path) else {
                    // Only bare identifiers that are not known routers are reported. Inline
                    // handlers and other expressions are skipped silently.
                    if (argument.kind == "identifier") {
                        diagnostics += ApiDiagnostic(
                            "IMPORTED_ROUTER",
                            "Express middleware/router $name is not resolved across files.",
                            source.evidence(call.node),
                        )
                    }
                    null
                }
            }
        }
        // Walks mounts up to a root router; guarded against cycles and deep chains.
        fun prefixes(name: String, seen: Set<String> = emptySet()): List<String> {
            // The `seen` set stops cycles such as a→b→a, and the size cap ends chains after 32
            // hops.
            if (name in seen || seen.size >= 32) return emptyList()
            val router = routers[name] ?: return emptyList()
            if (router.root) return listOf("")
            // Returns one prefix per mount path. A router mounted under two parents, or twice
            // under one, therefore yields several prefixes, and its routes are emitted once for
            // each.
            return mounts.filter { it.child == name && it.prefix != null }.flatMap { mount ->
                prefixes(mount.parent, seen + name).map { parent -> joinPath(listOf(parent, mount.prefix!!)) }
            }
        }
        fun property(node: SyntaxNode, name: String): SyntaxNode? = node.children.firstOrNull { pair ->
            pair.kind == "pair" && pair.field("key")?.let { key -> source.literal(key) ?: source.text(key) } == name
        }?.field("value")

        // Converts literal syntax into Kotlin values, trying numbers as Long before Double. It
        // throws on computed keys and non-literal nodes, and the only caller wraps it in
        // `runCatching`.
        fun jsonValue(node: SyntaxNode): Any? = when (node.kind) {
            "string", "template_string" -> source.literal(node)
            "number" -> source.text(node).toLongOrNull() ?: source.text(node).toDoubleOrNull()
            "true" -> true
            "false" -> false
            "null" -> null
            "array" -> node.children.map { jsonValue(it) }
            "object" -> node.children.filterNot { it.isComment }.also { children ->
                require(children.all { it.kind == "pair" && it.field("key")?.kind in setOf("property_identifier", "string", "number") })
            }.associate { pair ->
                val key = pair.field("key")!!
                (source.literal(key) ?: source.text(key)) to pair.field("value")?.let(::jsonValue)
            }
            else -> throw IllegalArgumentException("Schema is not a JSON literal")
        }

        for (site in calls) {
            val method = site.name.lowercase()
            // Verb calls such as `get` are matched case-insensitively, and `route` is also let
            // through. For Express, `route` calls are skipped at the framework check below.
            if (method !in HttpRoutes.VERBS && site.name != "route") continue
            var receiver = site.receiver
            var path = site.arguments.firstOrNull()
            var methods = listOf(method.uppercase())
            var schema: SyntaxNode? = null
            val callee = site.node.field("function")
            // For `app.route("/x").get(h)` the callee object is the `route` call, so the receiver
            // and path are taken from it rather than from `get`.
            val chained = callee?.field("object")?.let { chain ->
                source.call(chain)?.takeIf { it.name == "route" }
            }
            if (chained != null) {
                receiver = chained.receiver
                path = chained.arguments.firstOrNull()
            }
            val router = routers[receiver] ?: continue
            if (site.name == "route") {
                if (router.framework != "fastify") continue
                // Fastify's `route` needs a literal options object as its first argument. `url`
                // gives the path and `method` may be a single string or an array of strings.
                val options = site.arguments.firstOrNull()?.takeIf { it.kind == "object" } ?: continue
                path = property(options, "url")
                val methodNode = property(options, "method")
                methods = if (methodNode?.kind == "array") methodNode.children.mapNotNull(source::literal)
                    else listOfNotNull(source.literal(methodNode))
                schema = property(options, "schema")
            } else if (router.framework == "fastify") {
                // Handles the shorthand `fastify.post(url, { schema }, handler)`, where the schema
                // sits in the second argument.
                schema = site.arguments.getOrNull(1)?.takeIf { it.kind == "object" }?.let { property(it, "schema") }
            }
            val route = source.literal(path)
            val prefixes = prefixes(router.name)
            if (route == null || prefixes.isEmpty() || methods.isEmpty()) {
                diagnostics += ApiDiagnostic(
                    "UNRESOLVED_ROUTE",
                    "${router.framework} path, router mount or HTTP method is unresolved; omitted.",
                    source.evidence(site.node),
                )
                continue
            }
            // Any enclosing `register` call means the route lives in a plugin whose prefix is not
            // known here, so the route is dropped.
            if (site.node.ancestors().mapNotNull { source.call(it) }.any { it.name == "register" }) {
                diagnostics += ApiDiagnostic(
                    "PLUGIN_PREFIX",
                    "Fastify plugin scope needs prefix resolution; omitted.",
                    source.evidence(site.node),
                )
                continue
            }
            // Emits one endpoint for each pair of prefix and method. Options-derived methods
            // outside `HttpRoutes.VERBS` are skipped without a diagnostic.
            for (prefix in prefixes) for (verb in methods) {
                if (verb.lowercase() !in HttpRoutes.VERBS) continue
                val normalized = colonPath(joinPath(listOf(prefix, route)))
                if (!HttpRoutes.supportedPath(normalized)) {
                    diagnostics += ApiDiagnostic(
                        "UNSUPPORTED_PATH",
                        "Optional/wildcard Node route needs review: $normalized",
                        source.evidence(site.node),
                    )
                    continue
                }
                val body = schema?.let { property(it, "body") }
                // A `$ref` key anywhere in the body wins first and gives the `unknown` marker.
                // Next comes a static JSON object. If the body is an array or has non-literal
                // parts, the cast or the parse yields null, and the last branch gives a second
                // `unknown` marker.
                val requestBody = body?.takeIf { node ->
                    node.walk().any {
                        it.kind == "pair" &&
                            it.field("key")?.let { key -> source.literal(key) ?: source.text(key) } == "\$ref"
                    }
                }?.let { unknown("Fastify schema references require resolution") }
                    ?: body?.let { runCatching { jsonValue(it) as? Map<String, Any?> }.getOrNull() }
                    ?: body?.let {
                        unknown("Fastify body schema is not a static JSON object")
                    }
                // The shared `endpoint` builder leaves the schema alone, so `copy` attaches the
                // request body afterwards.
                endpoints += endpoint(
                    source,
                    site.node,
                    router.framework,
                    verb,
                    normalized,
                    listOf("Imported routers/plugins and application-level prefixes can leave gaps"),
                ).copy(requestSchema = requestBody)
            }
        }
        // One diagnostic is added for each `register` call on a known router, because routes
        // inside the plugin are not extracted.
        for (site in calls.filter { it.name == "register" && it.receiver in routers }) diagnostics += ApiDiagnostic(
            "PLUGIN_ROUTES",
            "Fastify plugin registrations need cross-file/prefix resolution; their endpoints may be missing.",
            source.evidence(site.node),
        )
        ApiScan(endpoints, diagnostics)
    }

    /**
     * `root` marks apps created directly by a factory call. Prefix resolution ends at these apps.
     */
    private data class Router(val name: String, val framework: String, val root: Boolean)
}
