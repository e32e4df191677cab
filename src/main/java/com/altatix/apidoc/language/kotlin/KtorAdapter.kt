package com.altatix.apidoc.language.kotlin

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.ApiProject
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.discover.FrameworkAdapter
import com.altatix.apidoc.discover.HTTP_STATUSES
import com.altatix.apidoc.discover.HttpRoutes
import com.altatix.apidoc.discover.SourceTree
import com.altatix.apidoc.discover.argument
import com.altatix.apidoc.discover.call
import com.altatix.apidoc.discover.joinPath
import com.altatix.apidoc.schema.PropertyNaming
import com.altatix.sourceparser.SyntaxNode

/** Reads concrete annotation-free Ktor `routing`/`route` declarations. */
class KtorAdapter : FrameworkAdapter {
    override val framework = "ktor"

    override fun accepts(source: SourceTree): Boolean {
        // Only Kotlin files that import Ktor.
        return source.source.path.endsWith(".kt") && source.tree.root.walk()
            .filter { it.kind == "import_header" }
            .any { source.text(it).startsWith("import io.ktor.") }
    }

    override fun extract(project: ApiProject): ApiScan = project.extractFiles(::accepts) { extractFile(it, project) }

    private fun extractFile(source: SourceTree, project: ApiProject): ApiScan {
        val endpoints = mutableListOf<ApiEndpoint>()
        val diagnostics = mutableListOf<ApiDiagnostic>()
        // Names a registration may be called on: parameters declared as `Route`,
        // and `this`.
        val routeReceivers = source.tree.root.walk()
            .filter { it.kind == "parameter" }
            .mapNotNull { Regex("""^(\w+)\s*:\s*Route$""").matchEntire(source.text(it))?.groupValues?.get(1) }
            .toSet() + "this"
        // Only the outermost call of a chain registers; a call nested directly in
        // another call is a subexpression.
        val registrations = source.tree.root.walk()
            .mapNotNull { source.call(it) }
            .filter { candidate ->
                candidate.node.parent?.let { source.call(it)?.node } != candidate.node.parent
            }.toList()

        registrations.filter { it.name in HttpRoutes.VERBS }.forEach candidate@{ call ->
            val node = call.node
            val ancestors = node.ancestors().mapNotNull(source::call).toList()
            // A function declared with receiver `Route` counts as routing context even without an
            // enclosing `routing` call.
            val inRouteDsl = ancestors.any { it.name == "routing" || it.name == "route" } ||
                node.ancestors().any { ancestor ->
                    ancestor.kind == "function_declaration" &&
                        ancestor.field("receiver")?.let(source::text) == "Route"
                }
            // A call on an explicit receiver registers only when that receiver is a
            // known Route name; a bare call only inside the routing DSL or a Route
            // extension function.
            val explicitReceiver = call.receiver
            if (!(if (explicitReceiver != null) explicitReceiver in routeReceivers else inRouteDsl)) return@candidate

            // Prefixes are reversed before joining so enclosing `route` paths precede inner ones
            // in the final path.
            val nestedRoutes = ancestors.filter { it.name == "route" }
                .asReversed()
                .map { route -> route.arguments.firstOrNull()?.let(source::argument)?.let(source::literal) }
            // With a literal first argument that literal is the segment. With no arguments (`get {
            // }`) the segment is empty. Any other first argument gives null, which is reported
            // below.
            val ownPath = call.arguments.firstOrNull()?.let(source::argument)?.let(source::literal)
                ?: if (call.arguments.isEmpty()) "" else null
            val segments = nestedRoutes + ownPath
            // A dynamic parent prefix is not resolved; never drop it and emit a wrong path.
            if (nestedRoutes.any { it == null } || ownPath == null ||
                ancestors.any { it.name == "route" && it.arguments.size != 1 }
            ) {
                diagnostics += ApiDiagnostic(
                    code = "DYNAMIC_ROUTE",
                    message = "Ktor route has an unresolved path or method selector; omitted.",
                    source = source.evidence(node)
                )
                return@candidate
            }
            val path = joinPath(segments.filterNotNull())
            if (!HttpRoutes.supportedPath(path)) {
                diagnostics += ApiDiagnostic(
                    code = "UNSUPPORTED_PATH",
                    message = "Optional, wildcard or constrained Ktor path requires review: $path",
                    source = source.evidence(node)
                )
                return@candidate
            }
            // Each placeholder found in the path becomes a required string parameter.
            val parameters = HttpRoutes.PATH_PARAM.findAll(path)
                .map {
                    ApiParameter(
                        it.groupValues[1],
                        "path",
                        true,
                        mapOf("type" to "string")
                    )
                }.toMutableList()
            // Only lookups with a single literal key on the listed request collections are
            // recorded, as optional strings. Lookups with computed keys are ignored.
            node.walk().filter { it.kind == "indexing_expression" }.forEach { indexing ->
                val collection = indexing.firstNamed()?.let(source::text).orEmpty()
                val location = when (collection) {
                    "call.request.queryParameters", "call.queryParameters" -> "query"
                    "call.request.headers" -> "header"
                    "call.request.cookies" -> "cookie"
                    else -> null
                }
                val name = indexing.child("indexing_suffix")
                    ?.children?.singleOrNull()?.let(source::literal)
                if (location != null && name != null) {
                    parameters += ApiParameter(name, location, false,
                        mapOf("type" to "string"))
                }
            }

            // `drop(1)` excludes the registration call itself, leaving only calls inside its body.
            val innerCalls = node.walk().drop(1).mapNotNull(source::call).toList()
            val received = innerCalls.filter {
                it.receiver == "call" && it.name in setOf("receive", "body")
            }
            // The decoded type is the `receive<T>()` type argument, or the single
            // argument when it names a type.
            fun bodyType(read: CallSite): String? {
                read.node.child("call_suffix")?.child("type_arguments")?.children?.singleOrNull()
                    ?.let { return source.text(it) }
                val argument = read.arguments.singleOrNull()?.let(source::argument) ?: return null
                // A class reference (`User::class.java`) names the model.
                return source.text(argument).removeSuffix("::class.java")
                    .takeIf { Regex("""[A-Za-z_]\w*""").matches(it) }
            }
            val bodyTypes = received
                .mapNotNull { bodyType(it) }
                .distinct()
            // A request model is set only when all body reads agree on one type. Differing types
            // leave it null, which is flagged as a limitation.
            val requestModel = bodyTypes.singleOrNull()
            val request = requestModel?.let { project.schema(it, source.source.path) }
            val replies = innerCalls.filter {
                it.receiver == "call" && it.name in setOf("respond", "respondText", "json")
            }.map { reply -> reply to replyStatus(source, reply) }
            // Only 2xx replies count, deduplicated by status, so several replies sharing one
            // status still resolve. Two different 2xx statuses, e.g.
            // `respond(HttpStatusCode.Created, x)` and `respond(x)` giving "201" and "200", leave
            // status and response null.
            val successful = replies.filter { (_, status) -> status.startsWith("2") }
                .distinctBy { (_, status) -> status }
            val status = successful.singleOrNull()?.second
            val reply = successful.singleOrNull()?.first
            // A 204 reply carries no body, so no response schema is sought, and the limitations
            // below do not flag it as unresolved.
            val response = reply?.takeIf { status != "204" }?.let { spoken ->
                // The response type is the explicit type argument, else inferred from
                // the last argument that is not a status.
                val typeArgument = spoken.node.child("call_suffix")?.child("type_arguments")
                    ?.children?.firstOrNull { it.kind == "type_projection" }?.let(source::text)
                // For `respond(HttpStatusCode.OK, user)` the status is skipped and `user` supplies
                // the type.
                val spokenValue = spoken.arguments
                    .filterNot { isStatus(source, source.argument(it)) }
                    .lastOrNull()
                    ?.let { source.argument(it) }
                when {
                    typeArgument != null -> project.schema(typeArgument, source.source.path)
                    spokenValue == null -> null
                    // `respondText` always sends text.
                    spoken.name == "respondText" -> mapOf("type" to "string")
                    else -> source.valueType(spokenValue, node, 0)?.let { project.schema(it, source.source.path) }
                }
            }
            val limitations = buildList {
                add("Authentication and middleware are not resolved")
                add("Error replies and handlers need review")
                if (status == null) add("Response status is unresolved")
                if (response == null && status != "204") add("Response schema is unresolved")
                if (innerCalls.any { it.name == "receive" || it.name == "body" } &&
                    request == null
                ) add("Request body schema is unresolved")
                // Any enclosing `if` or `for` marks the endpoint as possibly absent at runtime.
                if (node.ancestors().any { it.kind == "if_expression" || it.kind == "for_statement" }) {
                    add("Route registration is conditional")
                }
                add("Route extension functions and caller prefixes are not resolved")
            }
            endpoints += ApiEndpoint(
                id = "${source.source.path}:${node.startLine}:${call.name}:$path",
                method = call.name.uppercase(), path = path, framework = framework,
                source = source.evidence(node), parameters = parameters.distinctBy { it.location to it.name },
                requestSchema = request,
                responseSchema = response, status = status,
                responseMediaType = if (reply?.name == "respondText") "text/plain" else "application/json",
                unresolved = limitations, context = source.text(node),
                requestRequired = if (request != null) true else null
            )
        }
        return ApiScan(endpoints, diagnostics)
    }

    private fun replyStatus(source: SourceTree, reply: CallSite): String {
        val status = reply.arguments.map { source.argument(it) }.firstOrNull { isStatus(source, it) }
            ?: return "200"
        val text = source.text(status)
        Regex("""HttpStatusCode\s*\(\s*(\d{3})""").find(text)?.let { return it.groupValues[1] }
        // A constant such as `HttpStatusCode.NotFound` becomes "NOT_FOUND" before the table
        // lookup.
        val constant = PropertyNaming.UPPER_SNAKE_CASE.apply(text.substringAfterLast('.'))
        // An unmatched constant yields "unknown". It does not start with "2", so that reply never
        // counts as a success.
        return HTTP_STATUSES[constant] ?: "unknown"
    }

    private fun isStatus(source: SourceTree, node: SyntaxNode): Boolean =
        source.text(node).trim().startsWith("HttpStatusCode")

    // Infers the Kotlin type of a response value, following local bindings up to a
    // fixed depth.
    private fun SourceTree.valueType(expression: SyntaxNode, handler: SyntaxNode, depth: Int): String? {
        // The depth cap stops self-referencing bindings such as `val a = b; val b = a` from
        // recursing forever.
        if (depth > 6) return null
        // Any string literal is a `String`.
        if (literal(expression) != null) return "String"
        return when (expression.kind) {
            "string_literal", "line_string_literal" -> "String"
            "integer_literal" -> "Int"
            "long_literal" -> "Long"
            "real_literal" -> "Double"
            "boolean_literal" -> "Boolean"
            // Resolve a local binding to its declared type: the annotation, else the
            // initializer.
            "simple_identifier" -> {
                val name = text(expression)
                // Search the enclosing handler first, then the whole file; only a
                // property declaration resolves.
                val declaration = (handler.walk() + tree.root.walk())
                    .filter { it.kind == "property_declaration" }
                    .firstOrNull {
                        it.child("variable_declaration")?.child("simple_identifier")?.let { id -> text(id) } == name
                    } ?: return null
                // The annotation text is returned as written, so a nullable type keeps its `?`.
                declaration.child("variable_declaration")?.child("user_type", "nullable_type")
                    ?.let { return text(it) }
                // Skip comments, the declared name, the modifiers and the binding
                // keyword; the last remaining child is the initializer.
                val initializer = declaration.children.lastOrNull {
                    !it.isComment && it.kind != "variable_declaration" &&
                        it.kind != "modifiers" && it.kind != "binding_pattern_kind"
                }
                return initializer?.let { valueType(it, handler, depth + 1) }
            }
            // A parenthesized expression is transparent; resolve the wrapped value.
            "parenthesized_expression" ->
                expression.children.firstOrNull { !it.isComment }?.let { valueType(it, handler, depth + 1) }
            else -> {
                val call = this.call(expression) ?: return null
                if (call.name in LISTS) {
                    // A list-building call takes the type of its first element.
                    val elements = call.arguments.firstOrNull()?.let { argument(it) }
                    // An empty `listOf()` gives null. `setOf(1, 2)` also yields "List<Int>", since
                    // every call in LISTS maps to `List`.
                    return elements?.let { valueType(it, handler, depth + 1) }?.let { "List<$it>" }
                }
                // A `copy` keeps its receiver's type; only a dotted `copy` qualifies.
                if (call.name == "copy" && call.receiver != null) {
                    // The copied value's type comes from the receiver expression, the first
                    // non-comment child of the call's first child.
                    return expression.children.firstOrNull()
                        ?.children?.firstOrNull { !it.isComment }
                        ?.let { valueType(it, handler, depth + 1) }
                }
                // A bare call to a capitalized name is a constructor; the name is the type.
                if (call.receiver == null && call.name.firstOrNull()?.isUpperCase() == true) return call.name
                return null
            }
        }
    }

    private companion object {
        val LISTS = setOf("listOf", "setOf", "mutableListOf", "arrayListOf", "listOfNotNull", "mutableSetOf")
    }
}
