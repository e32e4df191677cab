/*
 * Discovers Django HTTP endpoints by reading Python syntax trees, without running the project.
 * `extract` calls `extractFile` on each accepted file. `extractFile` returns an empty scan for any
 * file that another Python file pulls in through `include()`, so that file's routes only come out
 * under its including file's prefix. `visit` walks the literal `urlpatterns` list and recurses
 * into include targets, carrying the joined path prefix and the chain of files already on the
 * include path. For each `path()` route it finds the handler's HTTP methods. Problems are recorded
 * as diagnostics and the route is left out.
 */
package com.altatix.apidoc.language.python

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiEvidence
import com.altatix.apidoc.ApiProject
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.FrameworkAdapter
import com.altatix.apidoc.discover.HttpRoutes
import com.altatix.apidoc.discover.SourceTree
import com.altatix.apidoc.discover.call
import com.altatix.apidoc.discover.endpoint
import com.altatix.apidoc.discover.joinPath
import com.altatix.sourceparser.SyntaxNode

/** Resolves Django `path/re_path/include` URLConfs and common function/class dispatch without importing user code. */
class DjangoAdapter : FrameworkAdapter {
    override val framework = "django"
    /**
     * Only a top-level `from django.urls import ...` qualifies. A plain `import django.urls`, or
     * an import nested inside a function, is not seen, because only the root's direct children are
     * checked.
     */
    override fun accepts(source: SourceTree) = source.source.path.endsWith(".py") && source.tree.root.children.any {
        it.kind == "import_from_statement" && it.field("module_name")?.let(source::text) == "django.urls"
    }

    override fun extract(project: ApiProject) = project.extractFiles(::accepts) { source -> extractFile(source, project) }

    private fun extractFile(source: SourceTree, project: ApiProject): ApiScan {
        val result = mutableListOf<ApiEndpoint>(); val diagnostics = mutableListOf<ApiDiagnostic>()
        val sources = project.sources { it.endsWith(".py") }
        // Files pulled in through another file's include() are scanned from that root instead.
        val includedFiles = sources.filter { file ->
            file != source && file.tree.root.walk().any { node -> included(project, file, node) == source }
        }
        // Deciding this walks every node of every other Python file, and it does so once for each
        // accepted file.
        if (includedFiles.isNotEmpty()) return ApiScan(emptyList(), emptyList())
        visit(diagnostics, project, sources, result, source, "", emptySet())
        return ApiScan(result, diagnostics)
    }

    /**
     * Only a string-literal first argument is resolved. `include(module_object)` or a tuple
     * argument gives null.
     */
    private fun included(project: ApiProject, source: SourceTree, node: SyntaxNode): SourceTree? {
        val call = source.call(node) ?: return null
        if (call.name != "include") return null
        val first = call.arguments.firstOrNull() ?: return null
        return source.literal(first)?.let { pythonModule(project, source,it) }
    }

    private fun visit(diagnostics: MutableList<ApiDiagnostic>, project: ApiProject, sources: List<SourceTree>, endpoints: MutableList<ApiEndpoint>, source: SourceTree, prefix: String, seen: Set<String>) {
        // `seen` holds only the current chain of includes, not every file visited. A module
        // included from two sibling routes is therefore visited twice. A chain deeper than 32
        // files stops here.
        if (source.source.path in seen || seen.size >= 32) { diagnostics.add(ApiDiagnostic("URL_INCLUDE_CYCLE", "Django URL include cycle or nesting limit reached.", ApiEvidence(source.source.path, 1, 1))); return }
        // Only the first top-level plain assignment to `urlpatterns` is used. Later reassignments
        // and `+=` appends are ignored.
        val patternsNode = source.tree.root.children.firstOrNull { it.kind == "assignment" && it.field("left")?.let(source::text) == "urlpatterns" }?.field("right")
        if (patternsNode == null || patternsNode.kind != "list") { diagnostics.add(ApiDiagnostic("DYNAMIC_URLCONF", "Django urlpatterns is not a literal list.", ApiEvidence(source.source.path, 1, 1))); return }
        for (item in patternsNode.children) {
            val route = source.call(item) ?: continue
            if (route.name !in setOf("path", "re_path")) continue
            val own = route.arguments.firstOrNull()?.let(source::literal)
            val target = route.arguments.getOrNull(1)
            // `re_path` is always omitted. So is any route whose first argument is not a string
            // literal.
            if (own == null || target == null || route.name == "re_path") { diagnostics.add(ApiDiagnostic("UNRESOLVED_ROUTE", "Django dynamic/regular-expression route needs review; omitted.", source.evidence(item))); continue }
            val path = joinPath(listOf(prefix, own))
            val nested = source.call(target)
            if (nested?.name == "include") {
                val imported = included(project, source, target)
                if (imported == null) { diagnostics.add(ApiDiagnostic("UNRESOLVED_INCLUDE", "Django include target could not be resolved uniquely.", source.evidence(item))); continue }
                // The joined path becomes the child's prefix, and the current file joins the chain
                // for cycle detection.
                visit(diagnostics, project, sources, endpoints, imported, path, seen + source.source.path); continue
            }
            val pythonPath = pythonPath(path)
            if (pythonPath == null) { diagnostics.add(ApiDiagnostic("UNSUPPORTED_PATH", "Django path converter needs review.", source.evidence(item))); continue }
            val targetCall = source.call(target)
            // For `SomeView.as_view(...)` the receiver names the class. Otherwise the target's own
            // text, such as `views.index`, is the reference.
            val reference = if (targetCall?.name == "as_view") targetCall.receiver else source.text(target)
            val handlerResolved = pythonReference(project, source, reference.orEmpty())
            // When resolution fails, only the last dotted segment is used, so `views.index`
            // searches for `index`.
            val handlerName = handlerResolved?.second ?: reference.orEmpty().substringAfterLast('.')
            val candidates = sources.flatMap { file -> file.tree.root.walk().filter { node -> node.kind in setOf("function_definition", "class_definition") && node.field("name")?.let(file::text) == handlerName }.map { file to it }.toList() }
            // With a resolved file, only definitions in that file count. Otherwise the name must
            // be unique across all Python files. Any ambiguity leaves `handler` null and `methods`
            // empty.
            val handler = if (handlerResolved != null) candidates.filter { it.first == handlerResolved.first }.singleOrNull() else candidates.singleOrNull()
            val methods = handler?.let { (declaring, node) -> methods(declaring, node) }.orEmpty()
            // A dictionary passed to `as_view` overrides the class's methods with its uppercased
            // keys. For example, `{'get': 'list', 'post': 'create'}` gives GET and POST.
            val mapped = targetCall?.arguments?.firstOrNull()?.takeIf { it.kind == "dictionary" }?.children?.mapNotNull { pair -> pair.field("key")?.let(source::literal)?.uppercase() }
            val resolvedMethods = mapped ?: methods
            if (resolvedMethods.isEmpty()) {
                diagnostics += ApiDiagnostic("UNRESOLVED_METHOD", "Django view methods need an api_view/require decorator or explicit class methods; omitted.", source.evidence(item))
                continue
            }
            // One endpoint is emitted per allowed verb. Its context is the route source followed
            // by the handler's file path and source.
            resolvedMethods.filter { it.lowercase() in HttpRoutes.VERBS }.forEach { method ->
                val endpoint = endpoint(source, item, framework, method, pythonPath.path, listOf("Django middleware, serializers, generic view inheritance and global URL configuration are not resolved"))
                endpoints += endpoint.copy(parameters = pythonPath.parameters, context = "${source.text(item)}\n${handler?.let { (file, node) -> "${file.source.path}:\n${file.text(node)}" }.orEmpty()}")
            }
        }
    }

    private fun methods(source: SourceTree, handler: SyntaxNode): List<String> {
        // Class views take verbs from method names in the class body, so `def get` gives GET.
        // Inherited methods are not seen.
        if (handler.kind == "class_definition") return handler.field("body")?.children.orEmpty().mapNotNull { node -> node.field("name")?.let(source::text)?.takeIf(HttpRoutes.VERBS::contains)?.uppercase() }
        // Decorators hang off the `decorated_definition` parent, not off the function node itself.
        val decorated = handler.parent?.takeIf { it.kind == "decorated_definition" }
        val decorators = decorated?.children.orEmpty().filter { it.kind == "decorator" }
        val calls = decorators.flatMap { decorator -> decorator.walk().mapNotNull(source::call).toList() }
        // The first `api_view` or `require_http_methods` call wins, and its list literals are
        // returned. For example, `@api_view(['GET', 'POST'])` gives GET and POST. A call with no
        // arguments falls through to the checks below.
        calls.firstOrNull { it.name in setOf("api_view", "require_http_methods") }?.arguments?.firstOrNull()?.let { arrayList ->
            return arrayList.children.mapNotNull(source::literal).filter { it.lowercase() in HttpRoutes.VERBS }
        }
        // Decorators are matched by exact text, so module-qualified forms such as
        // `@decorators.require_GET` do not match. `require_safe` maps to GET only.
        if (decorators.any { source.text(it) == "@require_GET" || source.text(it) == "@require_safe" }) return listOf("GET")
        if (decorators.any { source.text(it) == "@require_POST" }) return listOf("POST")
        return emptyList()
    }
}
