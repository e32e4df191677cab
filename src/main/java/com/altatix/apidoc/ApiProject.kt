package com.altatix.apidoc

import com.altatix.apidoc.discover.SourceTree
import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.schema.PropertyNaming
import com.altatix.apidoc.schema.SchemaReader
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

/**
 * The files of the scanned application plus the declarations shared between them, and a
 * path-keyed cache of their parsed trees, so extractors reach sibling files without redoing
 * either.
 *
 * A walked file that was not handed in parsed is only parsed once something asks for it.
 *
 * One instance is shared by every extractor scanning a project, so a file several of them need is
 * parsed once.
 */
class ApiProject internal constructor(
    sources: List<SourceTree>,
    naming: PropertyNaming?,
    declarations: List<TypeDeclaration>,
    /**
     * Every path the discovery walk found, whether or not anything has parsed it yet. This, not
     * [sources], is the application: [source] only answers for a path in here.
     */
    paths: Collection<String>,
    /** Parses one file on demand. */
    private val parse: (String) -> SourceTree?,
) {
    val sources: List<SourceTree> = sources.toList()

    /** Every walked path: the walk's own account of the project, never the parsed subset. */
    val paths: Set<String> = LinkedHashSet(paths)
    /**
     * Values are wrapped in Optional because ConcurrentHashMap rejects nulls; an empty Optional
     * records a path that failed to parse, so it is not parsed again.
     */
    private val files = ConcurrentHashMap<String, Optional<SourceTree>>()

    /**
     * Must stay below files: initialisers run in textual order, so files would still be null above
     * it.
     */
    init {
        // Files handed in parsed already are memoised, so nothing re-reads them.
        this.sources.forEach { source -> files[source.source.path] = Optional.of(source) }
    }

    private val schemas = SchemaReader(declarations, naming)

    /** The language-neutral shape of the type [type] names, as seen from [near]. */
    fun schema(
        type: String,
        near: String,
    ): Map<String, Any?> = schemas.read(type, near)

    /**
     * The file whose path is [path], parsed on first ask, or null if the project has no such
     * file.
     */
    fun source(path: String): SourceTree? {
        // Paths outside the walk return null without being parsed or cached.
        if (path !in paths) return null
        // computeIfAbsent parses each path at most once, even when sources(wanted) asks for it
        // from parallel threads.
        return files.computeIfAbsent(path) { Optional.ofNullable(parse(path)) }.orElse(null)
    }

    /**
     * The application's files selected by [wanted], parsed, in walk order.
     *
     * Only the selected files are parsed.
     */
    fun sources(wanted: (String) -> Boolean): List<SourceTree> = paths
        .filter(wanted)
        .parallelStream()
        .map { path -> Optional.ofNullable(source(path)) }
        .toList()
        .mapNotNull { it.orElse(null) }

    // What every extractor did by hand: walk the application's files, keep the ones it accepts,
    // extract each and merge the results.
    internal fun extractFiles(
        accepts: (SourceTree) -> Boolean,
        extract: (SourceTree) -> ApiScan,
    ): ApiScan {
        // Only files handed in parsed are scanned here, never ones the walk found but nobody
        // parsed.
        val results = sources.filter(accepts).map(extract)
        return ApiScan(
            endpoints = results.flatMap(ApiScan::endpoints),
            diagnostics = results.flatMap(ApiScan::diagnostics),
        )
    }
}
