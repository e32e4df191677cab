/*
 * Finds controller classes of one dialect in Java or Kotlin syntax trees and turns each mapped
 * handler method into API endpoints, reporting what it cannot resolve as diagnostics. extract
 * keeps only the files that accepts approves, then runs extractFile on each one. extractFile
 * resolves the class prefix paths, the method paths and the HTTP verbs. It then reads the bound
 * parameters, the request body, the response schema and the status. It emits one endpoint for
 * every prefix, path and verb combination. An instance holds only its dialect, and the companion
 * offers one shared instance per dialect.
 */
package com.altatix.apidoc.discover

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.ApiProject
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.ApiScanner
import com.altatix.sourceparser.SyntaxNode

internal class ControllerMappings(private val dialect: ControllerDialect) {
    private val framework = dialect.framework
    private val mappings = dialect.mappings

    fun accepts(source: SourceTree, language: String): Boolean = ApiScanner.grammar(source.source.path) == language && accepts(source)

    fun extract(project: ApiProject, language: String): ApiScan =
        project.extractFiles({ accepts(it, language) }) { source -> extractFile(source, project) }

    /**
     * A file qualifies only when it parses as Java or Kotlin and some import node's text contains
     * dialect.imports as a substring.
     */
    private fun accepts(source: SourceTree): Boolean = ApiScanner.grammar(source.source.path) in setOf("java", "kotlin") &&
        source.tree.root.walk().filter { it.kind in setOf("import_header", "import_declaration") }
            .any { source.text(it).contains(dialect.imports) }

    /**
     * The first pathKeys entry present on the annotation wins if it is a literal, giving one path.
     * Otherwise the result of annotationPaths is returned as is, and a null result makes the
     * caller treat the mapping as unresolved.
     */
    private fun paths(source: SourceTree, site: AnnotationSite?): List<String>? {
        val value = dialect.pathKeys.firstNotNullOfOrNull { key ->
            site?.let { annotationValue(source, it, key) }
        }
        value?.let { source.literal(it) }?.let { return listOf(it) }
        return source.annotationPaths(site)
    }

    private fun extractFile(source: SourceTree, project: ApiProject): ApiScan {
        val endpoints = mutableListOf<ApiEndpoint>()
        val diagnostics = mutableListOf<ApiDiagnostic>()
        for (cls in source.tree.root.walk().filter { it.kind == "class_declaration" }) {
            val annotations = source.annotations(cls)
            // Classes without one of the dialect's controller annotations are skipped.
            if (annotations.none { it.name in dialect.controllers }) continue
            val prefix = paths(source, annotations.firstOrNull { it.name == dialect.prefix })
            // Java trees expose the body as a field and Kotlin trees as a class_body child, so
            // both are tried.
            val body = cls.field("body") ?: cls.child("class_body") ?: continue
            for (fn in body.children.filter { it.kind in setOf("method_declaration", "function_declaration") }) {
                // Only the first mapping annotation counts, and unmapped methods are ignored
                // silently.
                val mapping = source.annotations(fn).firstOrNull { it.name in mappings || it.name == dialect.generic } ?: continue
                val paths = paths(source, mapping)
                // A verb-specific annotation yields its single mapped verb. A generic one reads
                // its method argument instead, so method = {RequestMethod.GET, RequestMethod.POST}
                // gives GET and POST after the VERBS filter and de-duplication.
                val methods = mappings[mapping.name]?.let { listOf(it) } ?: annotationValue(source, mapping, "method")?.walk()
                    ?.filter { it.kind in setOf("field_access", "navigation_expression") }
                    ?.map { source.text(it).substringAfterLast('.') }
                    ?.filter { method -> method.lowercase() in HttpRoutes.VERBS }
                    ?.distinct()
                    ?.toList() ?: emptyList()
                // Any unresolved piece drops the whole method with a single diagnostic rather than
                // producing a partial endpoint.
                if (prefix == null || paths == null || methods.isEmpty()) {
                    diagnostics.add(
                        ApiDiagnostic(
                            "UNRESOLVED_MAPPING",
                            "${dialect.framework} mapping has a dynamic path or unspecified/unsupported HTTP methods; omitted.",
                            source.evidence(fn)
                        )
                    )
                    continue
                }
                val parameterList = fn.field("parameters") ?: fn.child("function_value_parameters")
                val parameters = mutableListOf<ApiParameter>()
                var requestSchema: Map<String, Any?>? = null
                var requestRequired: Boolean? = null
                val unresolved = mutableListOf(
                    "Authentication, filters, exception handlers and application context prefixes are not resolved"
                )
                for (parameter in (parameterList?.children ?: emptyList()).filter { it.kind in setOf("formal_parameter", "parameter") }) {
                    // In Kotlin trees, annotations can sit in a parameter_modifiers sibling just
                    // before the parameter, so that sibling is merged in.
                    val modifier = parameterList?.children?.getOrNull(parameterList.children.indexOf(parameter) - 1)
                        ?.takeIf { it.kind == "parameter_modifiers" }
                    val binding = (source.annotations(parameter) + (modifier?.children ?: emptyList()).mapNotNull { source.annotation(it) })
                        .firstOrNull { it.name in dialect.bindings } ?: continue
                    val schema = project.schema((parameter.field("type") ?: parameter.child("user_type", "nullable_type"))?.let(source::text) ?: "", source.source.path)
                    val location = dialect.bindings.getValue(binding.name)
                    // The body binding becomes the request schema rather than a parameter. It is
                    // required unless required is written as false, and a later body binding
                    // overwrites an earlier one.
                    if (location == "body") {
                        requestSchema = schema
                        requestRequired = annotationValue(source, binding, "required")?.let(source::text) != "false"
                        continue
                    }
                    val name = (parameter.field("name") ?: parameter.child("simple_identifier"))
                        ?.let(source::text) ?: continue
                    // The explicit name argument comes first, then the annotation's unnamed value,
                    // and finally the declared parameter name. A non-literal value cannot be read
                    // and is recorded as unresolved.
                    val configured = annotationValue(source, binding, "name") ?: annotationValue(source, binding)
                    val parameterName = if (configured == null) name else source.literal(configured)
                    if (parameterName == null) {
                        unresolved.add("Binding name for $name is unresolved")
                        continue
                    }
                    val type = (parameter.field("type") ?: parameter.child("user_type", "nullable_type"))?.let(source::text) ?: ""
                    parameters.add(
                        ApiParameter(
                            parameterName, location,
                            location == "path" || annotationValue(source, binding, "required")?.let(source::text) != "false" &&
                                annotationValue(source, binding, "defaultValue") == null && !type.endsWith('?'),
                            schema
                        )
                    )
                }
                val response = project.schema((fn.field("type") ?: fn.children.lastOrNull { it.kind in setOf("user_type", "nullable_type") })?.let(source::text) ?: "", source.source.path)
                // Method annotations are listed first, so a method-level status overrides the
                // class-level one.
                val statusAnnotation = (source.annotations(fn) + annotations).firstOrNull { it.name == dialect.status }
                val parsedStatus = statusAnnotation?.let { status -> (annotationValue(source, status, "code") ?: annotationValue(source, status))?.let(source::text) }
                val status = when {
                    statusAnnotation == null -> {
                        val wrapperReturnType = fn.field("type") ?: fn.children.lastOrNull { it.kind in setOf("user_type", "nullable_type") }
                        if ((wrapperReturnType?.let(source::text) ?: "").startsWith(dialect.wrapper)) wrapperStatus(source.text(fn)) else "200"
                    }
                    // A constant such as HttpStatus.CREATED is looked up by its last segment,
                    // CREATED, and otherwise only a literal three-digit code is accepted. Anything
                    // else leaves the status null.
                    parsedStatus != null -> HTTP_STATUSES[parsedStatus.substringAfterLast('.')] ?: parsedStatus.takeIf { it.matches(Regex("[1-5][0-9]{2}")) }
                    else -> null
                }
                // Every prefix is paired with every path, so 2 prefixes, 3 paths and 2 verbs
                // produce 12 candidate endpoints.
                for ((basePath, itemPath) in prefix.flatMap { base -> paths.map { path -> base to path } }) {
                    for (method in methods) {
                        val endpointPath = joinPath(listOf(basePath, itemPath))
                        // An unsupported combination is reported and skipped, while the other
                        // combinations still proceed.
                        if (!HttpRoutes.supportedPath(endpointPath)) {
                            diagnostics.add(
                                ApiDiagnostic(
                                    "UNSUPPORTED_PATH",
                                    "${dialect.framework} constrained or wildcard path needs review: $endpointPath",
                                    source.evidence(fn)
                                )
                            )
                            continue
                        }
                        // Template variables with no explicit path binding are added from the
                        // route. An explicit path binding with the same name takes precedence.
                        val bound = parameters + routeParameters(endpointPath).filter { route -> parameters.none { it.location == "path" && it.name == route.name } }
                        // The id joins the file path, start line, verb and path, so each
                        // combination stays distinct. Path parameters are kept only if this
                        // particular template contains them.
                        endpoints.add(
                            ApiEndpoint(
                                "${source.source.path}:${fn.startLine}:$method:$endpointPath", method, endpointPath, framework, source.evidence(fn),
                                bound.filter { if (it.location == "path") "{${it.name}}" in endpointPath else true }, requestSchema, response,
                                status, context = source.text(fn), requestRequired = requestRequired,
                                unresolved = unresolved + (if (status == null) listOf("Response status is unresolved") else emptyList())
                            )
                        )
                    }
                }
            }
        }
        return ApiScan(endpoints, diagnostics)
    }

    // Infers the success status from response builder calls; null when several different 2xx statuses are built.
    private fun wrapperStatus(body: String): String? {
        // The whole method text is scanned, and non-2xx results are discarded. For example, ok()
        // together with status(404) gives the set containing only 200, so the result is 200.
        val statuses = WRAPPER_BUILDERS.findAll(body).mapNotNull { match ->
            val method = match.groupValues[1]
            val argument = match.groupValues[2]
            when (method) {
                "ok" -> "200"
                "created" -> "201"
                "accepted" -> "202"
                "noContent" -> "204"
                "status" -> HTTP_STATUSES[argument.substringAfterLast('.')] ?: argument.takeIf { it.matches(Regex("[1-5][0-9]{2}")) }
                else -> null
            }
        }.filter { it.startsWith("2") }.toSet()
        return when (statuses.size) {
            // When no builder call is found, the method falls back to 200.
            0 -> "200"
            1 -> statuses.single()
            else -> null
        }
    }

    companion object {
        /**
         * Group 1 captures the builder name and group 2 its first dotted-identifier or numeric
         * argument, with optional generic arguments allowed. For example,
         * ResponseEntity.status(HttpStatus.CREATED) yields status and HttpStatus.CREATED.
         */
        private val WRAPPER_BUILDERS = Regex("\\b(?:HttpResponse|ResponseEntity)\\s*\\.\\s*(ok|created|accepted|noContent|status)\\b\\s*(?:<[^>]*>)?\\s*\\(\\s*([\\w.]*)")
        /**
         * Shared stateless instances, one per supported dialect.
         */
        val SPRING = ControllerMappings(ControllerDialect.SPRING)
        val MICRONAUT = ControllerMappings(ControllerDialect.MICRONAUT)
    }
}
