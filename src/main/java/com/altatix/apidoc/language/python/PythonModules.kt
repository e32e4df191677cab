/*
 * Resolves Python web routes and names for the Flask and Django adapters. pythonPath rewrites
 * angle-bracket route placeholders into OpenAPI braces with typed path parameters, and
 * pythonModule maps a dotted or relative import to a single project file. pythonReference follows
 * a file's import statements, recursing through pythonModule, to the file and top-level name a
 * reference finally means. defines checks the last step: a top-level definition in the file
 * itself.
 */
package com.altatix.apidoc.language.python

import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.ApiProject
import com.altatix.apidoc.discover.SourceTree
import com.altatix.apidoc.language.INTEGER
import com.altatix.apidoc.language.NUMBER
import com.altatix.apidoc.language.STRING
import com.altatix.sourceparser.SyntaxNode

/** A Flask or Django route in OpenAPI form, with its typed path parameters. */
internal data class PythonPath(val path: String, val parameters: List<ApiParameter>)

/** Converters with an OpenAPI shape; `path`, `any` and custom converters have none. */
private val CONVERTERS: Map<String, Map<String, Any?>> = mapOf(
    "str" to STRING, "string" to STRING, "slug" to STRING,
    "int" to INTEGER, "float" to NUMBER,
    "uuid" to STRING + ("format" to "uuid"),
)

/**
 * Group 1 is the optional converter, whose parenthesised arguments are ignored, and group 2 is the
 * parameter name. For `<int:id>` the groups are int and id; for `<id>` they are an empty converter
 * and id.
 */
private val PLACEHOLDER = Regex("""<(?:([A-Za-z_]\w*)(?:\([^)>]*\))?:)?([A-Za-z_]\w*)>""")

/** `<int:id>` and `<id>` become `{id}`; null when a converter has no OpenAPI shape. */
internal fun pythonPath(path: String): PythonPath? {
    val parameters = mutableListOf<ApiParameter>()
    var unsupported = false
    val converted = PLACEHOLDER.replace(path) { match ->
        val (converter, name) = match.destructured
        // A placeholder without a converter is read as str; `/users/<int:id>/<slug:s>` yields
        // `/users/{id}/{s}` with an integer parameter and a string parameter.
        val schema = CONVERTERS[converter.ifEmpty { "str" }]
        if (schema == null) unsupported = true else parameters += ApiParameter(name, "path", true, schema)
        "{$name}"
    }
    /**
     * Brackets left after replacement mean a placeholder the pattern could not read, such as `<a
     * b>`. The whole route is then refused instead of being returned half converted.
     */
    if (unsupported || '<' in converted || '>' in converted) return null
    return PythonPath(converted, parameters)
}

/** The one project file that the dotted or relative module [name] names, as imported from [source]. */
internal fun pythonModule(project: ApiProject, source: SourceTree, name: String): SourceTree? {
    // Leading dots count relative levels; `..models.user` gives dots 2 and parts [models, user].
    val dots = name.takeWhile { it == '.' }.length
    val parts = name.drop(dots).split('.').filter(String::isNotEmpty)
    if (dots > 0) {
        // One dot is the importing file's package; each further dot goes up one package.
        var directory = source.source.path.substringBeforeLast('/', "")
        // From `app/views/api.py`, two dots start at `app/views` and go up once to `app`, so
        // `..models` tries `app/models.py` and then `app/models/__init__.py`. The empty default
        // makes climbing past the top land on the folder root.
        repeat(dots - 1) { directory = directory.substringBeforeLast('/', "") }
        val base = (listOf(directory).filter(String::isNotEmpty) + parts).joinToString("/")
        // A bare relative import such as `from . import x` has no parts, so it names the package's
        // own `__init__.py`, or the top-level one when the base is empty.
        val candidates = if (parts.isEmpty()) listOf(listOf(base, "__init__.py").filter(String::isNotEmpty).joinToString("/"))
            else listOf("$base.py", "$base/__init__.py")
        // The first candidate for which project.source gives a tree is the result.
        return candidates.firstNotNullOfOrNull(project::source)
    }
    if (parts.isEmpty()) return null
    val module = parts.joinToString("/")
    // An absolute module may sit under any folder prefix, so `app.models` matches both
    // `app/models.py` and `src/app/models.py`. The leading slash in endsWith keeps
    // `myapp/models.py` from matching.
    val matches = project.paths.filter { path ->
        listOf("$module.py", "$module/__init__.py").any { path == it || path.endsWith("/$it") }
    }
    // A module at the folder's top wins; otherwise only one file anywhere may match.
    val path = matches.filter { it == "$module.py" || it == "$module/__init__.py" }.singleOrNull() ?: matches.singleOrNull()
    return path?.let(project::source)
}

/**
 * The file and top-level name that [reference] (`name` or `module.name`) means in [source], through
 * the file's imports or its own top-level definitions; null when it is neither.
 */
internal fun pythonReference(project: ApiProject, source: SourceTree, reference: String, depth: Int = 0): Pair<SourceTree, String>? {
    // The depth cap ends re-export chains, circular ones included, after eight hops.
    if (depth > 8) return null
    // For `models.User`, head is models and rest is User; for a plain `User`, rest is empty.
    val head = reference.substringBefore('.')
    val rest = reference.substringAfter('.', "")
    // Looks [name] up in the module file: what it imports in turn, else its own.
    fun inModule(module: SourceTree?, name: String): Pair<SourceTree, String>? =
        module?.let { pythonReference(project, it, name, depth + 1) ?: (it to name) }
    for (statement in source.tree.root.walk().filter { it.kind == "import_from_statement" || it.kind == "import_statement" }) {
        val from = statement.field("module_name")?.let(source::text)
        for (imported in statement.fields("name")) {
            val original = source.text(imported.field("name") ?: imported)
            val bound = imported.field("alias")?.let(source::text)
            // In `from m import a as b`, a reference matches by the bound name b but is looked up
            // in m by the original name a.
            if (from != null) {
                if ((bound ?: original) != head) continue
                if (rest.isEmpty()) return inModule(pythonModule(project, source, from), original)
                // `from pkg import module`, then `module.name`.
                val submodule = if (from.endsWith('.')) "$from$original" else "$from.$original"
                return inModule(pythonModule(project, source, submodule), rest)
            }
            // `import a.b as m`, then `m.name`; `import a.b`, then `a.b.name`.
            if (bound != null) {
                if (bound == head && rest.isNotEmpty()) return inModule(pythonModule(project, source, original), rest)
            } else if (reference.startsWith("$original.")) {
                // Without an alias, the full dotted module prefixes the reference, so `a.b.f`
                // resolves f in module a.b. Only the first import that matches is followed.
                return inModule(pythonModule(project, source, original), reference.removePrefix("$original."))
            }
        }
    }
    // When no import binds the head, only a plain name defined at this file's top level resolves
    // here; a dotted reference gives null.
    return if (rest.isEmpty() && defines(source, head)) source to head else null
}

/** Whether [source] defines [name] at its top level: a function, a class or an assignment. */
private fun defines(source: SourceTree, name: String): Boolean = source.tree.root.children.any { statement ->
    val declared: SyntaxNode? = when (statement.kind) {
        "function_definition", "class_definition" -> statement.field("name")
        "decorated_definition" -> statement.field("definition")?.field("name")
        "assignment" -> statement.field("left")
        else -> null
    }
    // Only the left side of an assignment is compared as text, so a tuple target such as `a, b =
    // ...` never matches a single name.
    declared?.let(source::text) == name
}
