/*
 * Turns NestJS controllers in TypeScript source into API endpoint records and diagnostics. The
 * accepts check picks the files, and extract passes each accepted file to extractFile, which walks
 * every class with a Controller decorator. For each method with an HTTP verb decorator, it
 * resolves the bound parameters, the body schema, the return schema and the status code. It then
 * emits one endpoint for each class path and method path pair. The parameter list, body and issue
 * list built for a method are shared by every endpoint that method produces.
 */
package com.altatix.apidoc.language.typescript

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.ApiProject
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.FrameworkAdapter
import com.altatix.apidoc.discover.HttpRoutes
import com.altatix.apidoc.discover.SourceTree
import com.altatix.apidoc.discover.annotation
import com.altatix.apidoc.discover.annotationPaths
import com.altatix.apidoc.discover.annotations
import com.altatix.apidoc.discover.colonPath
import com.altatix.apidoc.discover.joinPath
import com.altatix.apidoc.discover.routeParameters
import com.altatix.sourceparser.SyntaxNode

class NestAdapter : FrameworkAdapter {
    override val framework = "nestjs"

    /**
     * Looks only at the root's direct children and compares the whole import literal, so an import
     * from a subpath of the package does not qualify.
     */
    override fun accepts(source: SourceTree): Boolean {
        // Only files that import from @nestjs/common
        return source.tree.root.children
            .filter { it.kind == "import_statement" }
            .any { node -> node.field("source")?.let { source.literal(it) } == "@nestjs/common" }
    }

    /**
     * The project runs extractFile on each file that passes accepts and receives the project,
     * which extractFile uses for schema lookups.
     */
    override fun extract(project: ApiProject) =
        project.extractFiles(accepts = ::accepts) { source -> extractFile(source, project) }

    private fun extractFile(
        source: SourceTree,
        project: ApiProject
    ): ApiScan {
        val endpoints = mutableListOf<ApiEndpoint>()
        val diagnostics = mutableListOf<ApiDiagnostic>()
        for (controller in source.tree.root.walk().filter { it.kind == "class_declaration" }) {
            val classAnnotation =
                source.annotations(controller).firstOrNull { it.name == "Controller" } ?: continue
            val classPaths = source.annotationPaths(classAnnotation)
            val body = controller.field("body") ?: continue
            for (member in
                body.children.filter {
                    it.kind == "method_definition"
                }) {
                // Decorators can sit as sibling nodes in the class body instead of on the method
                // node, so this takes the unbroken run of decorator nodes just before the method;
                // for example, the body [decorator A, field, decorator B, decorator C, method]
                // yields B and C.
                val memberDecorators =
                    body.children.take(body.children.indexOf(member)).takeLastWhile {
                        it.kind == "decorator"
                    }
                val annotations =
                    source.annotations(member) + memberDecorators.mapNotNull(source::annotation)
                // The first annotation whose lowercased name is an HTTP verb sets the route, and
                // methods without such an annotation are skipped.
                val mapping =
                    annotations.firstOrNull {
                        it.name.lowercase() in HttpRoutes.VERBS
                    }
                        ?: continue
                val methodPaths = source.annotationPaths(mapping)
                // A null path list from either decorator records one diagnostic and drops the
                // whole method.
                if (classPaths == null || methodPaths == null) {
                    diagnostics +=
                        ApiDiagnostic(
                            "UNRESOLVED_MAPPING",
                            "NestJS mapping has a dynamic path; omitted.",
                            source.evidence(member)
                        )
                    continue
                }
                // The fixed first note means every endpoint lists at least one unresolved issue.
                val issues = mutableListOf("Guards, pipes, interceptors, global prefixes and versioning are not resolved")
                val parameters = mutableListOf<ApiParameter>()
                var requestBody: Map<String, Any?>? = null
                for (annotatedParam in
                    member.field("parameters")?.children.orEmpty()) {
                    val binding =
                        source.annotations(annotatedParam).firstOrNull {
                            it.name in setOf("Param", "Query", "Headers", "Body")
                        }
                            ?: continue
                    // The type text includes its leading colon, which is stripped, and a missing
                    // annotation gives an empty string.
                    val type =
                        annotatedParam.field("type")?.let(source::text)?.removePrefix(":")?.trim()
                            .orEmpty()
                    // A Body binding never becomes a parameter; if several argument-less Body
                    // bindings appear, the last one's schema wins.
                    if (binding.name == "Body") {
                        if (binding.values.isEmpty()) {
                            requestBody = project.schema(type, source.source.path)
                        } else {
                            issues += "Named body field binding needs review"
                        }
                        continue
                    }
                    // The key is set only when there is exactly one argument and it is a literal,
                    // so @Query() or @Param(id) with a variable is recorded as an issue instead.
                    val key = binding.values.singleOrNull()?.let(source::literal)
                    if (key == null) {
                        issues += "Whole-object ${binding.name} binding needs review"
                        continue
                    }
                    // Query and any other binding map to the query location.
                    val location =
                        when (binding.name) {
                            "Param" -> "path"
                            "Headers" -> "header"
                            else -> "query"
                        }
                    // Only path parameters are marked required, and every parameter is typed as a
                    // string.
                    parameters +=
                        ApiParameter(
                            key,
                            location,
                            location == "path",
                            mapOf("type" to "string")
                        )
                }
                val returnType =
                    member.field("return_type")?.let(source::text)?.removePrefix(":")?.trim().orEmpty()
                // Only a literal three-digit status code is taken from @HttpCode
                val status =
                    annotations.firstOrNull { it.name == "HttpCode" }?.values?.singleOrNull()?.let(source::text)
                        ?.takeIf { Regex("[1-5][0-9]{2}").matches(it) }
                        ?: if (annotations.none { it.name == "HttpCode" }) {
                            // With no HttpCode annotation, Post defaults to 201 and every other
                            // verb to 200; an HttpCode whose argument is not a matching literal
                            // gives a null status.
                            if (mapping.name == "Post") "201" else "200"
                        } else {
                            null
                        }
                // Class paths ["users", "admins"] with method paths [":id"] produce two endpoints.
                for (classPath in classPaths) {
                    for (methodPath in methodPaths) {
                        val path = colonPath(joinPath(listOf(classPath, methodPath)))
                        // An unsupported path skips only that pair, so other pairs from the same
                        // method are still emitted.
                        if (!HttpRoutes.supportedPath(path)) {
                            diagnostics +=
                                ApiDiagnostic(
                                    "UNSUPPORTED_PATH",
                                    "NestJS wildcard/optional path needs review: $path",
                                    source.evidence(member)
                                )
                            continue
                        }
                        // The ID joins file path, start line, decorator name and path, which keeps
                        // pairs from one method distinct; path parameters from the route are added
                        // only when no declared path parameter has the same name.
                        endpoints +=
                            ApiEndpoint(
                                "${source.source.path}:${member.startLine}:${mapping.name}:$path",
                                mapping.name.uppercase(),
                                path,
                                framework,
                                source.evidence(member),
                                parameters + routeParameters(path).filter { pathParameter -> parameters.none { it.location == "path" && it.name == pathParameter.name } },
                                requestBody,
                                project.schema(returnType, source.source.path),
                                status,
                                context = source.text(member),
                                unresolved = issues
                            )
                    }
                }
            }
        }
        // Endpoints and diagnostics from all controllers in the file are returned together.
        return ApiScan(endpoints, diagnostics)
    }
}
