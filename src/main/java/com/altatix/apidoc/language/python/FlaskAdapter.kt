/*
 * Finds Flask routes in one Python file. Top-level assignments of Flask or Blueprint calls name
 * the apps, all register_blueprint calls are gathered as mounts, and each decorator that calls
 * route or a verb on a named app is resolved against every mount chain leading up to a Flask root.
 * Each resolved prefix plus rule is converted by pythonPath and yields one endpoint per method,
 * while anything unresolved becomes a diagnostic instead of an endpoint.
 */
package com.altatix.apidoc.language.python

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiProject
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.discover.FrameworkAdapter
import com.altatix.apidoc.discover.HttpRoutes
import com.altatix.apidoc.discover.SourceTree
import com.altatix.apidoc.discover.call
import com.altatix.apidoc.discover.endpoint
import com.altatix.apidoc.discover.joinPath
import com.altatix.apidoc.discover.keyword

/** Python/Flask decorators and exact statically mounted blueprints. */
class FlaskAdapter : FrameworkAdapter {
    /**
     * prefix is "" when url_prefix is absent and null when it is present but not a literal; root
     * is true only for Flask objects.
     */
    data class App(val prefix: String?, val root: Boolean)
    override val framework = "flask"

    /**
     * Only top-level import statements are checked, and the word flask must appear in their text.
     */
    override fun accepts(source: SourceTree): Boolean =
        source.source.path.endsWith(".py") && source.tree.root.children.any {
            it.kind in setOf("import_from_statement", "import_statement") &&
                Regex("\\bflask\\b").containsMatchIn(source.text(it))
        }

    override fun extract(project: ApiProject): ApiScan = project.extractFiles(::accepts) { extractFile(it, project) }
    private fun extractFile(source: SourceTree, project: ApiProject): ApiScan {
        // Keys are the left-hand source text, so with a repeated name the last assignment wins in
        // toMap.
        val apps = source.tree.root.children.filter { it.kind == "assignment" }.mapNotNull {
            val value = source.call(it.field("right") ?: return@mapNotNull null) ?: return@mapNotNull null
            if (value.name !in setOf("Flask", "Blueprint", "flask.Flask", "flask.Blueprint")) return@mapNotNull null
            source.text(it.field("left") ?: return@mapNotNull null) to App(
                source.keyword(value, "url_prefix").let { prefix -> if (prefix == null) "" else source.literal(prefix) },
                value.name.endsWith("Flask"),
            )
        }.toMap()
        val diagnostics = mutableListOf<ApiDiagnostic>()
        // Mounts are collected from the whole tree, including calls nested inside functions.
        val mounts = source.tree.root.walk().mapNotNull { source.call(it) }.filter { it.name == "register_blueprint" }.toList()
        val endpoints = source.tree.root.walk().filter { it.kind == "decorated_definition" }.flatMap { definition ->
            definition.children.filter { it.kind == "decorator" }.mapNotNull decorator@{ decorator ->
                val call = source.call(decorator.children.singleOrNull() ?: return@decorator null) ?: return@decorator null
                if (call.name !in HttpRoutes.VERBS && call.name != "route") return@decorator null
                val owner = call.receiver ?: return@decorator null
                // The rule comes from the first positional argument, else the rule keyword; a
                // non-literal in either gives null.
                val literal = call.arguments.firstOrNull()?.let(source::literal) ?: source.keyword(call, "rule")?.let(source::literal)
                val ownPrefixes = prefixes(apps, mounts, source, owner, emptySet())
                val methodExpression = source.keyword(call, "methods")
                // A verb decorator such as get gives that single method; route defaults to GET; a
                // methods value that is not a list or tuple leaves the list empty, which is
                // rejected below. For example, route("/x", methods=["GET", "POST"]) gives two
                // endpoints.
                val methods = if (call.name != "route") listOf(call.name.uppercase())
                    else if (methodExpression == null) listOf("GET")
                    else methodExpression.takeIf { it.kind in setOf("list", "tuple") }?.children?.mapNotNull(source::literal).orEmpty()
                // A missing rule, an owner with no path to a root, or an unknown method drops the
                // whole decorator.
                if (literal == null || ownPrefixes.isEmpty() || methods.isEmpty() ||
                    methods.any { it.lowercase() !in HttpRoutes.VERBS }) {
                    diagnostics += ApiDiagnostic(
                        "UNRESOLVED_ROUTE",
                        "Flask path, methods or blueprint mount are unresolved; omitted.",
                        source.evidence(decorator),
                    )
                    return@decorator null
                }
                // distinct keeps identical prefixes, such as a blueprint mounted twice the same
                // way, from producing duplicate endpoints.
                ownPrefixes.distinct().flatMap { prefix ->
                    val converted = pythonPath(joinPath(listOf(prefix, literal)))
                    if (converted == null) {
                        diagnostics += ApiDiagnostic(
                            "UNSUPPORTED_PATH",
                            "Flask custom or multi-segment converter needs review.",
                            source.evidence(decorator),
                        )
                        emptyList()
                    } else methods.map { method ->
                        endpoint(source, definition, framework, method, converted.path, listOf("Blueprints imported from other files and automatic HEAD/OPTIONS are not expanded"))
                            .copy(parameters = converted.parameters)
                    }
                }
            }.flatten()
        }.toList()
        // A mount is reported when its first argument is not a locally assigned app name.
        diagnostics += mounts.filter { it.arguments.firstOrNull()?.let(source::text) !in apps }.map {
            ApiDiagnostic("IMPORTED_BLUEPRINT", "Imported Flask blueprint mount is unresolved; its endpoints may be missing.", source.evidence(it.node))
        }
        return ApiScan(endpoints, diagnostics)
    }

    /**
     * Recursion climbs from a blueprint to whoever registers it, joining prefixes on the way back.
     * For example, bp with url_prefix "/v1" registered on a Flask app gives "" joined with "/v1".
     */
    private fun prefixes(apps: Map<String, App>, mounts: List<CallSite>, source: SourceTree, name: String, seen: Set<String>): List<String> {
        // Stops on mount cycles and overly deep nesting.
        if (name in seen || seen.size >= 32) return emptyList()
        val app = apps[name] ?: return emptyList()
        if (app.root) return listOf("")
        return mounts.filter { it.arguments.firstOrNull()?.let(source::text) == name }.flatMap { mount ->
            val prefix = source.keyword(mount, "url_prefix").let { if (it == null) app.prefix else source.literal(it) }
                ?: return@flatMap emptyList<String>()
            prefixes(apps, mounts, source, mount.receiver.orEmpty(), seen + name).map { joinPath(listOf(it, prefix)) }
        }
    }
}
