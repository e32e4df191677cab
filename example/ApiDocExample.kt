/*
 * Command-line driver that opens a folder as a CodeIndex and builds an ApiDocManager over it, with
 * a model-backed description enricher and a CodeWriter. The second argument picks one manager
 * call, whose result is printed. The scan command goes around the manager: it reads every file
 * that ApiScanner has a grammar for, then prints the socket handlers and entry points directly. An
 * ApiDocException from any command is printed with its status and exits with code 1, while bad
 * usage exits with 2.
 */
import com.altatix.ai.AiModels
import com.altatix.apidoc.ApiDocException
import com.altatix.apidoc.ApiDocManager
import com.altatix.apidoc.ApiScanner
import com.altatix.apidoc.ApiSource
import com.altatix.apidoc.ModelApiDescriptions
import com.altatix.cache.CacheRegistry
import com.altatix.client.request.ApiDocRequest
import com.altatix.client.request.OperationDescriptionRequest
import com.altatix.codewriter.CodeWriter
import com.altatix.workspace.CodeIndex
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/** Usage: FOLDER COMMAND [ARGS], where COMMAND is export, read, specs, enrich, handler, describe, fingerprint or scan. */
fun main(args: Array<String>) = runBlocking {
    // Only the presence of the folder and the command is checked here; commands that need more
    // arguments index rest directly.
    if (args.size < 2) {
        System.err.println("Usage: FOLDER export [json|yaml] | read FILE [json|yaml] | specs | enrich | handler METHOD PATH | describe METHOD PATH [FILE] | fingerprint | scan")
        exitProcess(2)
    }
    val index = CodeIndex(Path.of(args[0]).toAbsolutePath())
    // The chat model the program would take from Settings; here the stand-in from stubs/.
    val manager = ApiDocManager(index, enricher = ModelApiDescriptions(AiModels(StandInChatModel())), writer = CodeWriter())
    // rest holds the command's own arguments; for example `FOLDER describe GET /a docs/x.yaml`
    // gives rest = [GET, /a, docs/x.yaml], so the third element becomes the target file.
    val rest = args.drop(2)
    try {
        when (args[1]) {
            "export" -> println(manager.export(format = rest.getOrElse(0) { "json" }))
            "read" -> println(manager.export(ApiDocRequest(sourceFile = rest[0]), rest.getOrElse(1) { "json" }))
            "specs" -> manager.specs().forEach(::println)
            "enrich" -> println(manager.export(ApiDocRequest(enrich = true)))
            "handler" -> {
                val found = manager.handler(rest[0], rest[1])
                if (found.isEmpty()) println("No handler found.")
                found.forEach { println("${it.file}:${it.startLine}-${it.endLine}") }
            }
            "describe" -> manager.describe(OperationDescriptionRequest(rest[0], rest[1], rest.getOrNull(2)))
                .forEach { (key, value) -> println("$key: $value") }
            "fingerprint" -> {
                // A fresh registry receives the manager's caches, so their names can be listed
                // next to the fingerprint.
                val registry = CacheRegistry()
                manager.registerCaches(registry)
                println(manager.fingerprint())
                println("Caches: ${registry.names.joinToString()}")
            }
            "scan" -> {
                // Files whose extension no supported language covers are dropped before reading,
                // and the remaining bytes are decoded as UTF-8.
                val sources = index.tree().files.filter { ApiScanner.grammar(it) != null }
                    .map { ApiSource(it, String(index.file(it), Charsets.UTF_8)) }
                val scan = ApiScanner().scan(sources)
                scan.sockets.forEach { println("socket ${it.path} ${it.source.file}:${it.source.startLine}") }
                // An entry's detail, when present, is printed in parentheses after its name; a
                // null detail adds nothing.
                scan.entries.forEach { println("${it.kind} ${it.name}${it.detail?.let { d -> " ($d)" }.orEmpty()} ${it.source.file}:${it.source.startLine}") }
            }
            else -> {
                System.err.println("Unknown command ${args[1]}.")
                exitProcess(2)
            }
        }
    } catch (error: ApiDocException) {
        System.err.println("${error.status}: ${error.message}")
        exitProcess(1)
    }
}
