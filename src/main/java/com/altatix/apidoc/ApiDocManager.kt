/*
 * Builds OpenAPI documents from the open workspace's source code and saves model-written operation
 * descriptions back into an API document. A call to generate either runs fresh or serves a cached
 * draft keyed on root, a metadata fingerprint, title and version. The fresh path reads bounded
 * inputs, scans them, optionally enriches them, and renders them through OpenApiDocuments. Both
 * read and fingerprint use candidates, so the same filtered, ranked file list drives the cache key
 * and the extraction. After each blocking step, unchanged turns a folder switch into a 409 rather
 * than a result for the wrong folder.
 */
package com.altatix.apidoc

import com.altatix.apidoc.openapi.OpenApiDocuments
import com.altatix.apidoc.schema.ConfiguredNaming
import com.altatix.cache.CacheRegistry
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import com.altatix.client.request.ApiDocRequest
import com.altatix.client.request.OperationDescriptionRequest
import com.altatix.codewriter.Author
import com.altatix.codewriter.CodeWriter
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.sourceparser.ParseLimit
import com.altatix.workspace.CodeIndex
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.time.Duration
import java.util.HexFormat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runInterruptible

/**
 * Reads a bounded, current source snapshot into an OpenAPI document.
 */
class ApiDocManager(
    private val index: CodeIndex,
    private val notifier: Notifier = Notifier.NONE,
    /** Describes endpoints when a request asks for enrichment. */
    private val enricher: ApiDescriptions? = null,
    private val scanner: ApiScanner = ApiScanner(),
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val writer: CodeWriter? = null,
) {
    /**
     * Drafts memoized against the source fingerprint. The fingerprint folds in
     * paths, sizes, and mtimes, so an edit that changes them misses; the idle
     * window covers the content edits an mtime scan cannot see.
     */
    private data class DraftKey(
        val root: String,
        val fingerprint: String,
        val title: String,
        val version: String,
    )

    /**
     * At most MAX_DRAFTS entries, each dropped after DRAFT_IDLE without use; registerCaches
     * exposes this cache to a registry under a readable label.
     */
    private val drafts: MemoryCache<DraftKey, ApiDocResult> =
        MemoryCache(scope, MemoryPolicy(maxEntries = MAX_DRAFTS, idleTimeToLive = DRAFT_IDLE))

    /** Generate one document; optional [ApiDocRequest.sourceFile] reads an existing one instead. */
    suspend fun generate(request: ApiDocRequest = ApiDocRequest()): ApiDocResult {
        // Enriched, existing-document and folderless requests run fresh;
        // everything else memoizes.
        val root = index.root
        /**
         * A null root still goes through fresh, which checks title and version first and then
         * fails in read with 409.
         */
        if (root == null || request.sourceFile != null || request.enrich) return fresh(request)
        /**
         * The fingerprint is recomputed on every memoized call, costing one attribute read per
         * candidate file before any cache lookup.
         */
        val key = DraftKey(root.toString(), fingerprint(), request.title, request.version)
        /**
         * Evicts stale drafts of this root at once instead of letting them wait out the idle
         * window; entries for other roots, or for other title/version pairs with the current
         * fingerprint, stay.
         */
        drafts.invalidateIf { it.root == key.root && it.fingerprint != key.fingerprint }
        /**
         * On a miss the draft is built by fresh and stored under this key.
         */
        return drafts.get(key) { fresh(request) }
    }

    fun registerCaches(registry: CacheRegistry) {
        registry.register("API docs · drafts from the code", drafts)
    }

    /**
     * Every outcome closes the notice once: done on success, cancelled on cancellation or
     * interruption, failed on anything else, with the error rethrown.
     */
    private suspend fun fresh(request: ApiDocRequest): ApiDocResult {
        val notice = notifier.begin(Work("apidoc-generate", "API documentation", index.root?.toString()))
        return try {
            // The lazy message of require only runs on failure, and here it throws, so callers see
            // ApiDocException with a status. Lengths are checked before the trim applied at
            // rendering, so a 201-character title is rejected even if trimming would shorten it.
            require(request.title.isNotBlank() && request.title.length <= 200 && request.version.isNotBlank() && request.version.length <= 100) {
                throw ApiDocException(400, "Supply a title (1–200 characters) and version (1–100 characters).")
            }
            // Reading an existing document and enriching are mutually exclusive, and the caller
            // gets 400 instead of a silent choice.
            require(request.sourceFile == null || !request.enrich) { throw ApiDocException(400, "Model enrichment applies to extracted endpoints, not existing documents.") }
            // runInterruptible turns coroutine cancellation into a thread interrupt, which read
            // notices at its per-file interrupt check.
            val inputs = runInterruptible(Dispatchers.IO) { read(request.sourceFile) }
            // An existing document yields no endpoints, so the completion notice reports 0
            // endpoints documented.
            val result = inputs.existing?.let { text ->
                val document = runInterruptible(Dispatchers.IO) { OpenApiDocuments.existing(text) }
                unchanged(inputs.root)
                ApiDocResult(document, endpoints = emptyList(), diagnostics = inputs.diagnostics, existingSpecs = inputs.specs)
            } ?: run {
                // Scanning runs on the dispatcher from ParseLimit rather than IO.
                val extracted = runInterruptible(ParseLimit.dispatcher) { scanner.scan(inputs.sources) }
                // Descriptions stay absent unless the request asked for enrichment.
                val endpoints = if (request.enrich) {
                    // The model returns descriptions keyed by endpoint id; any endpoint missing
                    // from that map keeps a null description.
                    val modeled = enricher?.describe(extracted.endpoints)
                        ?: throw ApiDocException(503, "No API description model is configured.")
                    extracted.endpoints.map { it.copy(description = modeled[it.id]) }
                } else {
                    extracted.endpoints
                }
                // Read diagnostics come first, followed by those from the scanner.
                val scan = ApiScan(endpoints, inputs.diagnostics + extracted.diagnostics)
                val document = runInterruptible(Dispatchers.IO) {
                    OpenApiDocuments.generate(request.title.trim(), request.version.trim(), scan)
                }
                // Re-checked after rendering, so a document built while the folder switched is
                // never returned.
                unchanged(inputs.root)
                ApiDocResult(document, endpoints, scan.diagnostics, inputs.specs)
            }
            notice.done("${result.endpoints.size} endpoints documented.")
            result
        } catch (error: CancellationException) {
            notice.cancelled()
            throw error
        } catch (error: InterruptedException) {
            notice.cancelled()
            throw error
        } catch (error: Throwable) {
            notice.failed(FailureReason.of(error))
            throw error
        }
    }

    /**
     * Only metadata is hashed, so this never reads file contents. It covers every candidate,
     * including those past the MAX_FILES cap.
     */
    suspend fun fingerprint(): String = runInterruptible(Dispatchers.IO) {
        val root = index.root ?: throw ApiDocException(409, "Open a folder to generate API documentation.")
        val digest = MessageDigest.getInstance("SHA-256")
        // Prefixing FORMAT means bumping it changes every fingerprint.
        digest.update("$FORMAT\n".toByteArray())
        // Metadata only: path, size and modification time of each candidate.
        candidates(index.tree().files).forEach { path ->
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            // Files that cannot be stat'ed hash with null size and time, so a file becoming
            // readable also changes the fingerprint.
            val seen = runCatching { Files.readAttributes(root.resolve(path), BasicFileAttributes::class.java) }.getOrNull()
            // NUL separators keep a path ending in digits from blending into the size that
            // follows.
            digest.update("$path\u0000${seen?.size()}\u0000${seen?.lastModifiedTime()?.toMillis()}\n".toByteArray())
        }
        HexFormat.of().formatHex(digest.digest())
    }

    /**
     * Same filter as read: a whole-name match on the lowercased basename, so API/OpenAPI.YAML
     * counts but openapi.v2.json does not.
     */
    suspend fun specs(): List<String> = runInterruptible(Dispatchers.IO) {
        index.root ?: throw ApiDocException(409, "Open a folder to generate API documentation.")
        index.tree().files.filter { path -> SPEC.matches(path.substringAfterLast('/').lowercase()) }.sorted()
    }

    suspend fun export(request: ApiDocRequest = ApiDocRequest(), format: String = "json"): String {
        // Validated before generation, so a bad format costs no scan; matching is case-sensitive,
        // so "JSON" is rejected.
        require(format in setOf("json", "yaml")) { throw ApiDocException(400, "API document format must be json or yaml.") }
        val result = generate(request)
        return runInterruptible(Dispatchers.IO) { OpenApiDocuments.export(result.document, format) }
    }

    /** The handler a route documents: method compared case-insensitively; an exact
     *  path wins, otherwise a single match by parameter-invariant shape. Ambiguous
     *  matches stay unresolved rather than guessed. */
    private fun handler(result: ApiDocResult, method: String, path: String): ApiEndpoint? {
        // For example, a request for GET /users/{userId} matches an endpoint at /users/{id}, since
        // both reduce to /users/{}. Two GET handlers at /users/{id} and /users/{name} give null.
        // Duplicate exact paths also give null, because singleOrNull fails on both tiers.
        val methodMatches = result.endpoints.filter { it.method.equals(method, ignoreCase = true) }
        return methodMatches.singleOrNull { it.path == path }
            ?: methodMatches.singleOrNull { it.path.replace(PARAMETER, "{}") == path.replace(PARAMETER, "{}") }
    }

    /** Handler lookup: the same join as [handler], as evidence. */
    suspend fun handler(method: String, path: String): List<ApiEvidence> =
        handler(generate(), method, path)?.source?.let(::listOf).orEmpty()

    /** Describes one operation with the model and saves the description into the
     *  API document, by default api/openapi.json. */
    suspend fun describe(request: OperationDescriptionRequest): Map<String, String> {
        val root = index.root ?: throw ApiDocException(409, "Open a folder first.")
        // With no sourceFile the default path may not exist yet; the document is then built from
        // the generated draft.
        val file = request.sourceFile ?: "api/openapi.json"
        val notice = notifier.begin(Work("apidoc-description", "Describe ${request.method} ${request.path}", root.toString()))
        return try {
            val writer = this.writer ?: throw ApiDocException(503, "The API document writer is unavailable.")
            val existing = specs()
            // An explicit sourceFile must be a listed spec path exactly.
            require(request.sourceFile == null || file in existing) { throw ApiDocException(404, "Choose an existing API document.") }
            val absolute = root.resolve(file).toAbsolutePath().toString()
            // The version read here is passed to save along with the new text.
            val current = if (file in existing) writer.read(absolute) else null
            // Uses the default request, so it shares the memoized draft for the default title and
            // version.
            val draft = generate()
            val endpoint = handler(draft, request.method, request.path)
                ?: throw ApiDocException(422, "Could not identify a unique handler for ${request.method} ${request.path} in this folder.")
            val baseline = current?.text ?: runInterruptible(Dispatchers.Default) { OpenApiDocuments.export(draft.document, "json") }
            // Preparing the edit before the model call means the baseline is processed before any
            // model wait; the method is lowercased to match how OpenAPI keys operations.
            val editor = runInterruptible(Dispatchers.Default) { OperationDescriptionEdit.prepare(baseline, request.method.lowercase(), request.path) }
            unchanged(root)
            val enricher = this.enricher ?: throw ApiDocException(503, "Choose a model in Settings to describe this endpoint.")
            // Re-check the open folder on both sides of the model wait.
            val described = enricher.describe(listOf(endpoint))[endpoint.id]
                ?: throw ApiDocException(422, "The model could not describe this endpoint from its handler.")
            unchanged(root)
            val updated = runInterruptible(Dispatchers.Default) { editor(described) }
            // Size is measured in encoded bytes, not characters: 512 × 1024 = 524,288.
            require(updated.toByteArray().size <= MAX_SPEC_BYTES) {
                throw ApiDocException(413, "The updated document would exceed the 512 KiB API document limit.")
            }
            writer.save(absolute, updated, current?.version, Author.ASSISTANT)
            val result = mapOf("sourceFile" to file, "description" to described)
            notice.done("Saved the description to $file.")
            result
        } catch (error: CancellationException) {
            notice.cancelled()
            throw error
        } catch (error: InterruptedException) {
            notice.cancelled()
            throw error
        } catch (error: Throwable) {
            notice.failed(FailureReason.of(error))
            throw error
        }
    }

    /** The open folder must not change beneath a response built from it. */
    private fun unchanged(root: Path) = require(index.root == root) {
        // Fails when the index has switched to another path or has no folder open.
        throw ApiDocException(409, "The open folder changed during API extraction. Generate again.")
    }

    private fun read(sourceFile: String?): Inputs {
        val root = index.root ?: throw ApiDocException(409, "Open a folder to generate API documentation.")
        val inventory = index.tree()
        val diagnostics = mutableListOf<ApiDiagnostic>()
        // Spec files are listed whether or not one is being read, and returned as existingSpecs.
        val specs = inventory.files.filter { path -> SPEC.matches(path.substringAfterLast('/').lowercase()) }.sorted()
        if (inventory.truncated) diagnostics += ApiDiagnostic("INVENTORY_LIMIT", "The workspace inventory was truncated; endpoints or documents may be missing.")
        if (sourceFile != null) {
            require(sourceFile in specs) { throw ApiDocException(404, "Choose an existing OpenAPI document from existingSpecs.") }
            val bytes = index.file(sourceFile)
            require(bytes.size <= MAX_SPEC_BYTES) { throw ApiDocException(413, "The existing API document exceeds 512 KiB.") }
            unchanged(root)
            // Kotlin's String(ByteArray) decodes as UTF-8.
            return Inputs(root, emptyList(), specs, diagnostics, String(bytes))
        }
        // Only raised on the extraction path, hinting that sourceFile can select one of them.
        if (specs.isNotEmpty()) {
            diagnostics += ApiDiagnostic("EXISTING_SPECS", "Existing API documents found; pass sourceFile to validate and export one: ${specs.joinToString()}")
        }
        val candidates = candidates(inventory.files)
        if (candidates.size > MAX_FILES) diagnostics += ApiDiagnostic(
            "FILE_LIMIT",
            "Only $MAX_FILES of ${candidates.size} source files are read: those that declare routes first, the UI's last.",
        )
        var total = 0
        val sources = mutableListOf<ApiSource>()
        for (path in candidates.take(MAX_FILES)) {
            // Checked once per file, so cancellation takes effect between reads.
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            // Re-checked before each read, so a folder switch stops the loop early.
            unchanged(root)
            // Interruption propagates; any other read exception becomes a READ_FAILED diagnostic,
            // with the message cut to 160 characters, and the file is skipped.
            val bytes = try {
                index.file(path)
            } catch (error: InterruptedException) {
                throw error
            } catch (error: Exception) {
                diagnostics += ApiDiagnostic("READ_FAILED", "Could not read $path: ${error.message?.take(160)}", ApiEvidence(path, 1, 1))
                continue
            }
            // The running total grows before the per-file size check, so an oversized file that is
            // omitted still spends budget. The file that crosses 33,554,432 bytes is dropped and
            // the loop ends.
            total += bytes.size
            if (total > MAX_BYTES) {
                diagnostics += ApiDiagnostic("BYTE_LIMIT", "The 32 MiB source budget was reached; extraction is partial.")
                break
            }
            // 262,144 bytes is 256 KiB.
            if (bytes.size > 262_144) {
                diagnostics += ApiDiagnostic("FILE_TOO_LARGE", "Source exceeds 256 KiB; omitted.", ApiEvidence(path, 1, 1))
            } else sources += ApiSource(path, String(bytes))
        }
        unchanged(root)
        return Inputs(root, sources, specs, diagnostics, null)
    }

    /**
     * Keeps files with a scanner grammar or a configured name, then drops ignored paths. For
     * example, src/routes/users.ts ranks 0, lib/util.py ranks 1, and src/components/App.tsx ranks
     * 2.
     */
    private fun candidates(files: List<String>): List<String> =
        files.filterNot { normalized ->
            (ApiScanner.grammar(normalized) == null && !ConfiguredNaming.FILE.containsMatchIn(normalized)) ||
                IGNORED.containsMatchIn(normalized)
        }
            // Rank before the file cap, so route-declaring modules are read before
            // UI components; rank, then path, keeps the order deterministic.
            .sortedWith(compareBy({ priority(it) }, { it }))

    /**
     * Exactly one shape occurs: existing is set with empty sources when reading a spec, and null
     * with scanned sources otherwise.
     */
    private data class Inputs(
        val root: Path,
        val sources: List<ApiSource>,
        val specs: List<String>,
        val diagnostics: List<ApiDiagnostic>,
        val existing: String?,
    )

    private companion object {
        const val FORMAT = 3 // Folded into the fingerprint; a change invalidates every draft.
        // A Long, as MemoryPolicy takes it.
        const val MAX_DRAFTS = 8L
        val DRAFT_IDLE: Duration = Duration.ofMinutes(30)
        const val MAX_FILES = 4_000
        const val MAX_BYTES = 32 * 1024 * 1024
        // Matches one path segment in braces, such as {id}; it cannot span a slash or nest.
        val PARAMETER = Regex("""\{[^/{}]+}""")
        // Case-insensitive; urls.py and views.py only count at the end of the path.
        val ROUTES = Regex("""(?i)(controller|router|routes?|handler|endpoint|resource|/api/|urls\.py$|views\.py$)""")
        // Matches UI file extensions or UI folder segments anywhere in the path.
        val UI = Regex("""(?i)\.(tsx|jsx|vue|svelte)$|(^|/)(components?|hooks|features|styles)/""")

        /** Configured file names and route-declaring modules first, UI components
         *  last, everything else between. */
        fun priority(path: String): Int = when {
            // Configured names outrank everything, even under UI folders.
            ConfiguredNaming.FILE.containsMatchIn(path) -> 0
            // A route-like name in a .tsx or .jsx file falls through, so
            // src/components/UserRoutes.tsx still ranks as UI.
            ROUTES.containsMatchIn(path) && !path.endsWith(".tsx") && !path.endsWith(".jsx") -> 0
            UI.containsMatchIn(path) -> 2
            else -> 1
        }

        // Bounds both an existing document being read and a document being saved.
        const val MAX_SPEC_BYTES = 512 * 1024
        // Used with matches, so the whole lowercased basename must fit.
        val SPEC = Regex("""(?:openapi|swagger)\.(?:json|yaml|yml)""")

        /** Test, fixture, build and vendored paths; documenting their endpoints is noise. */
        val IGNORED = Regex(
            """(?:^|/)(?:test|tests|__tests__|e2e|fixtures|build|dist|node_modules|vendor|\.venv|venv)/|(?:Test|Tests)\.(?:kt|java)$|\.(?:test|spec)\.[jt]sx?$|_test\.go$|(?:^|/)test_[^/]*\.py$""",
        )
    }
}
