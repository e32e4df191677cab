package com.altatix.apidoc.discover

import com.altatix.sourceparser.SyntaxNode

/** HTTP status constant names → HTTP status codes, e.g. for `@ResponseStatus(HttpStatus.X)`. */
internal val HTTP_STATUSES = mapOf(
    "OK" to "200",
    "CREATED" to "201",
    "ACCEPTED" to "202",
    "NO_CONTENT" to "204",
    "BAD_REQUEST" to "400",
    "UNAUTHORIZED" to "401",
    "FORBIDDEN" to "403",
    "NOT_FOUND" to "404",
    "CONFLICT" to "409",
    "INTERNAL_SERVER_ERROR" to "500",
)

/** Reads an annotation occurrence — plain, no-parens, or a Python decorator — as an [AnnotationSite]. */
internal fun SourceTree.annotation(node: SyntaxNode): AnnotationSite? = when (node.kind) {
    "annotation", "marker_annotation" -> {
        val call = node.child("constructor_invocation")
        val nameNode = node.field("name")
            ?: call?.child("user_type")
            ?: node.child("user_type")
        // Keeps the simple name, so `org.x.GetMapping` and `GetMapping` are both reported as
        // `GetMapping`.
        val name = nameNode?.let(::text)?.substringAfterLast('.')
        if (name == null) null else AnnotationSite(
            name,
            node,
            (node.field("arguments") ?: call?.child("value_arguments"))?.children ?: emptyList(),
        )
    }

    // A Python decorator: the decorated call's callee (`@router.get`) and arguments.
    "decorator" -> node.children.firstOrNull()?.let(::call)?.let { AnnotationSite(it.name, node, it.arguments) }

    else -> null
}

/** The annotations on a declaration — from its `modifiers`, or its Python decorators. */
internal fun SourceTree.annotations(node: SyntaxNode): List<AnnotationSite> {
    val fromModifiers = node.child("modifiers", "parameter_modifiers")?.children ?: emptyList()
    return (fromModifiers + node.children.filter { it.kind == "decorator" }).mapNotNull(::annotation)
}

/**
 * Resolves annotation argument [key] (`path`/`value`) to a single value node. Without [key] this is
 * the `value` argument: a *named* `value` pair, else the first *unnamed* argument — skipping another
 * named property that happens to be listed first (`@RequestMapping(method = [...], value = "/x")`
 * routes on `value`, not `method`). With any other [key] it's the named `key` pair only — null when
 * that property is absent.
 */
internal fun annotationValue(source: SourceTree, site: AnnotationSite, key: String = "value"): SyntaxNode? {
    val named = site.values.firstOrNull { value ->
        val keyNode = value.field("key")
            ?: value.children.firstOrNull()?.let {
                // A `value_argument` with more than one child is a named argument whose first
                // child is the name; a single child is positional.
                if (value.kind == "value_argument" && value.children.size > 1) it else null
            }
        keyNode?.let(source::text) == key
    }
    if (named != null) {
        // A named `value_argument` has no `value` field, so its value is taken as the last child.
        return named.field("value") ?: named.children.lastOrNull()
    }
    if (key != "value") {
        return null
    }
    // Only reached for `value`: the first argument that is neither an `element_value_pair` nor a
    // named `value_argument`.
    return site.values.firstOrNull { value ->
        value.kind != "element_value_pair" && !(value.kind == "value_argument" && value.children.size > 1)
    }?.let(source::argument)
}

/**
 * The URL paths named by an annotation, for routing:
 * - an absent annotation, or one without any arguments → `[""]` (the enclosing path);
 * - a `path` (else `value`) argument that is a string literal → that string;
 * - a collection of string literals → those strings;
 * - anything else (arguments but no `path`/`value`, a non-literal expression, an empty collection
 *   or one holding a non-literal) → `null`.
 */
internal fun SourceTree.annotationPaths(site: AnnotationSite?): List<String>? {
    if (site == null) {
        return listOf("")
    }
    // `path` wins over `value`. When neither resolves, only an annotation with no arguments at all
    // means the enclosing path, so `@GetMapping(produces = ...)` yields null.
    val argument = annotationValue(this, site, "path") ?: annotationValue(this, site)
        ?: return if (site.values.isEmpty()) listOf("") else null
    literal(argument)?.let { return listOf(it) }
    if (argument.kind !in setOf("collection_literal", "element_value_array_initializer", "array")) {
        // An expression that isn't a string literal, which can't be resolved statically.
        return null
    }
    val parts = argument.children.map(::literal)
    val literals = parts.filterNotNull()
    // One non-literal element, or an empty collection, gives null rather than a partial list of
    // paths.
    return literals.takeIf { parts.isNotEmpty() && parts.none { part -> part == null } }
}
