package com.altatix.apidoc.discover

import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiEvidence
import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.ApiSource
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

/**
 * One parsed source file with its tree and evidence source.
 */
class SourceTree(val source: ApiSource, val tree: SyntaxTree) {
  /** The span of [node] as evidence in this file. */
  fun evidence(node: SyntaxNode): ApiEvidence =
    ApiEvidence(source.path, node.startLine, node.endLine)

  fun text(node: SyntaxNode): String = tree.text(node)

  /**
   * A statically known string literal: a quoted string with no interpolation whose source text is
   * exactly its value. Strings holding escapes, `$` or newlines are rejected rather than decoded,
   * since a wrong decode would present a route that does not exist.
   */
  fun literal(node: SyntaxNode?): String? {
    if (node == null || node.kind !in STRING_LITERAL_KINDS) return null
    if (node.walk().any { it.kind in INTERPOLATION_KINDS }) return null

    val source = text(node)
    if (source.length < 2 || source.first() !in QUOTES || source.last() != source.first()) return null

    val value = source.substring(1, source.length - 1)
    return value.takeUnless { '\\' in it || '$' in it || '\n' in it }
  }

  private companion object {
    val STRING_LITERAL_KINDS = setOf(
      "string",
      "string_literal",
      "line_string_literal",
      "interpreted_string_literal",
      "raw_string_literal",
      "template_string",
    )

    val INTERPOLATION_KINDS = setOf("interpolation", "string_interpolation", "interpolated_expression")

    val QUOTES = charArrayOf('"', '\'', '`')
  }
}

internal fun SourceTree.call(node: SyntaxNode): CallSite? { return when (node.kind) {
    "call" -> {
        val target = node.field("function") ?: return null
        val name = text(target.field("attribute") ?: target)
        CallSite(node, name, target.field("object")?.let(::text), node.field("arguments")?.children ?: emptyList())
    }
    "call_expression" -> {
        val function = node.field("function")
        if (function != null) {
            val name = text(function.field("property") ?: function.field("field") ?: function)
            CallSite(node, name, (function.field("object") ?: function.field("operand"))?.let(::text),
                node.field("arguments")?.children?.filterNot(SyntaxNode::isComment) ?: emptyList())
        } else {
            // Callee is the first child that is not the call suffix; arguments live inside the suffix
            val target = node.children.firstOrNull { it.kind != "call_suffix" } ?: return null
            // A callee that is itself a call reuses the inner call's name, receiver and arguments,
            // but reports the outer node as the call site.
            if (target.kind == "call_expression") return call(target)?.copy(node = node)
            val raw = text(target)
            // For "api.routes.get<Foo>", the name is "get" and the receiver is "api.routes"; a
            // bare "get" has no receiver.
            val name = raw.substringAfterLast('.').substringBefore('<').trim()
            val receiver = raw.substringBeforeLast('.', missingDelimiterValue = "").takeIf(String::isNotBlank)
            val arguments = node.children.firstOrNull { it.kind == "call_suffix" }?.children?.firstOrNull {
                it.kind == "value_arguments"
            }?.children?.filter { it.kind == "value_argument" } ?: emptyList()
            CallSite(node, name, receiver, arguments)
        }
    }
    else -> null
} }

/**
 * The last child is the argument's expression, after any leading name; a childless argument is
 * returned unchanged.
 */
internal fun SourceTree.argument(node: SyntaxNode): SyntaxNode =
    if (node.kind == "value_argument") node.children.lastOrNull() ?: node else node

internal fun SourceTree.keyword(call: CallSite, name: String): SyntaxNode? = call.arguments.firstOrNull {
    it.kind == "keyword_argument" && it.field("name")?.let(::text) == name
}?.field("value")

internal fun joinPath(parts: List<String>): String {
    // Empty parts are dropped so that no "//" appears.
    val joined = parts.filter(String::isNotEmpty).joinToString("/") { it.trim('/') }.trim('/')
    val result = "/$joined"
    // The trailing slash is kept only when the last part ends with one, so ["/api/", "users/"]
    // gives "/api/users/", while all-empty parts give "/".
    return if (result != "/" && parts.lastOrNull()?.endsWith('/') == true) "$result/" else result
}

// Rewrites ":name" path segments into "{name}" form
internal fun colonPath(path: String): String =
    path.replace(Regex("""(^|/):([A-Za-z_]\w*)(?=/|$)""")) { "${it.groupValues[1]}{${it.groupValues[2]}}" }

internal fun routeParameters(path: String): List<ApiParameter> = HttpRoutes.PATH_PARAM.findAll(path).map {
    ApiParameter(it.groupValues[1], "path", true, mapOf("type" to "string"))
}.toList()

/**
 * The id keeps the method's given case, while the method field is uppercased.
 */
internal fun endpoint(
    source: SourceTree,
    site: SyntaxNode,
    framework: String,
    method: String,
    path: String,
    unresolved: List<String> = emptyList()
): ApiEndpoint = ApiEndpoint(
    id = "${source.source.path}:${site.startLine}:$method:$path",
    method = method.uppercase(),
    path = path,
    framework = framework,
    source = source.evidence(site),
    parameters = routeParameters(path),
    unresolved = listOf(
        "Authentication and middleware are not resolved",
        "Response statuses and schemas need review"
    ) + unresolved,
    context = source.text(site)
)
