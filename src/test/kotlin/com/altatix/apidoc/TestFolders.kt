/*
 * Builds test fixtures and reads results back. folder writes files into a fresh temporary
 * directory, and manager wraps that directory in a CodeIndex and an ApiDocManager. scan skips the
 * disk and hands in-memory ApiSource values straight to ApiScanner. Every fixture text goes
 * through trimIndent, so raw strings may be indented freely. The other helpers pull one operation,
 * one endpoint or an object's property names out of a result, and failure returns the
 * ApiDocException that a suspending block must throw under runBlocking.
 */
package com.altatix.apidoc

import com.altatix.workspace.CodeIndex
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.assertThrows

/** A new temporary folder holding [files] (relative path to text). */
fun folder(vararg files: Pair<String, String>): Path {
    val root = Files.createTempDirectory("apidoc")
    // Parent folders are created first so nested paths can be written. A later pair with the same
    // path overwrites the earlier text.
    files.forEach { (path, text) -> root.resolve(path).also { Files.createDirectories(it.parent) }.toFile().writeText(text.trimIndent()) }
    return root
}

/** A manager on a temporary folder holding [files]. */
fun manager(vararg files: Pair<String, String>) = ApiDocManager(CodeIndex(folder(*files)))

/** The operation at [path] and [method] of a generated document. */
@Suppress("UNCHECKED_CAST")
fun ApiDocResult.operation(path: String, method: String): Map<String, Any?> =
    ((document["paths"] as Map<String, Any?>)[path] as Map<String, Any?>)[method] as Map<String, Any?>

val USER_CONTROLLER = "src/main/java/demo/UserController.java" to """
    package demo;
    import org.springframework.web.bind.annotation.*;
    @RestController
    @RequestMapping("/api/users")
    public class UserController {
        @GetMapping("/{id}")
        public UserDto get(@PathVariable String id) { return null; }
        @PostMapping
        @ResponseStatus(HttpStatus.CREATED)
        public UserDto create(@RequestBody UserDto body) { return body; }
    }
    record UserDto(String id, String name) {}
"""

/** Scans [files] (path to text) as ApiScanner does for the program. */
fun scan(vararg files: Pair<String, String>): ApiScan =
    ApiScanner().scan(files.map { (path, text) -> ApiSource(path, text.trimIndent()) })

/**
 * single fails on zero or several matches, so each lookup also asserts that the method and path
 * pair is unique.
 */
fun ApiScan.endpoint(method: String, path: String): ApiEndpoint = endpoints.single { it.method == method && it.path == path }

/** The property names of an object schema. */
fun Map<String, Any?>?.properties(): Set<String> = (this?.get("properties") as Map<*, *>).keys.map { it as String }.toSet()

/** The ApiDocException that [block] throws. */
fun failure(block: suspend () -> Unit): ApiDocException = assertThrows<ApiDocException> { runBlocking { block() } }
