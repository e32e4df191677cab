/*
 * Turns a set of source files into one ApiScan. Each file with a known grammar is parsed once up
 * front. An ApiProject then bundles the parsed trees, the naming configuration, the schema
 * declarations and the set of all paths, and every framework adapter extracts from that shared
 * project. Endpoints and diagnostics are the adapters' results concatenated in adapter order,
 * while socket handlers and entry points are found directly on the parsed trees. Files without a
 * grammar still count among the project's paths but yield no tree.
 */
package com.altatix.apidoc

import com.altatix.apidoc.discover.EntryPoints
import com.altatix.apidoc.discover.FrameworkAdapter
import com.altatix.apidoc.discover.SocketHandlers
import com.altatix.apidoc.discover.SourceTree
import com.altatix.apidoc.language.Languages
import com.altatix.apidoc.language.go.GoAdapter
import com.altatix.apidoc.language.java.JavaMicronautAdapter
import com.altatix.apidoc.language.java.JavaSpringAdapter
import com.altatix.apidoc.language.kotlin.KotlinMicronautAdapter
import com.altatix.apidoc.language.kotlin.KotlinSpringAdapter
import com.altatix.apidoc.language.kotlin.KtorAdapter
import com.altatix.apidoc.language.python.DjangoAdapter
import com.altatix.apidoc.language.python.FastApiAdapter
import com.altatix.apidoc.language.python.FlaskAdapter
import com.altatix.apidoc.language.typescript.NestAdapter
import com.altatix.apidoc.language.typescript.NodeAdapter
import com.altatix.apidoc.schema.ConfiguredNaming
import com.altatix.apidoc.schema.SchemaReader
import com.altatix.sourceparser.SyntaxTree

/** Parses the sources and runs every framework adapter over them as one project. */
class ApiScanner {
    private val adapters: List<FrameworkAdapter> = listOf(
        JavaSpringAdapter(), JavaMicronautAdapter(), KotlinSpringAdapter(), KotlinMicronautAdapter(), KtorAdapter(),
        GoAdapter(), DjangoAdapter(), FastApiAdapter(), FlaskAdapter(), NestAdapter(), NodeAdapter(),
    )

    fun scan(sources: List<ApiSource>): ApiScan {
        val parsed = sources.mapNotNull(::parse)
        val byPath = sources.associateBy(ApiSource::path)
        // The lookup lambda parses the named file again on each call. It returns null for a path
        // not among the sources or one without a grammar.
        val project = ApiProject(
            parsed,
            ConfiguredNaming.of(sources),
            parsed.flatMap(SchemaReader::declarations),
            byPath.keys,
        ) { path -> byPath[path]?.let(::parse) }
        val scans = adapters.map { it.extract(project) }
        return ApiScan(
            endpoints = scans.flatMap(ApiScan::endpoints),
            diagnostics = scans.flatMap(ApiScan::diagnostics),
            sockets = parsed.flatMap(SocketHandlers::find),
            entries = parsed.flatMap(EntryPoints::find),
        )
    }

    private fun parse(source: ApiSource): SourceTree? =
        grammar(source.path)?.let { SourceTree(source, SyntaxTree.parse(source.text, it)) }

    companion object {
        /** The grammar that parses [path], or null when no supported language covers it. */
        fun grammar(path: String): String? = Languages.forPath(path)?.grammar(path.substringAfterLast('.'))
    }
}
