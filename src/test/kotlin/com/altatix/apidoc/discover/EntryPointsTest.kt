/*
 * Checks that a scan gathers non-HTTP entry points and WebSocket routes from Kotlin, Java, Python,
 * Go and JavaScript. The entry points cover scheduled methods, GraphQL queries, message listeners,
 * RPC servers, CLI commands and background jobs. listed flattens each entry into one line, and
 * both sides are sorted before comparing. Only the set of entries matters, not the order the
 * scanner emits them in.
 */
package com.altatix.apidoc.discover

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.scan
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EntryPointsTest {
    private fun ApiScan.listed() = entries.map { listOfNotNull(it.kind, it.name, it.detail, "${it.source.file}:${it.source.startLine}").joinToString(" ") }

    @Test
    fun `sockets and entry points across languages`() {
        val scan = scan(
            "Jobs.kt" to """
                import org.springframework.scheduling.annotation.Scheduled
                import org.springframework.graphql.data.method.annotation.QueryMapping
                class Jobs {
                    @Scheduled(cron = "0 0 * * * *") fun nightly() {}
                    @QueryMapping fun books(): List<String> = listOf()
                }
            """,
            "Listener.java" to """
                public class Listener {
                    @KafkaListener(topics = "orders")
                    public void onOrder(String message) {}
                }
            """,
            "Chat.kt" to """
                import io.ktor.server.routing.*
                fun Application.chat() {
                    routing {
                        webSocket("/chat") { }
                        webSocket(path) { }
                    }
                }
            """,
            "ws.py" to """
                from fastapi import FastAPI
                app = FastAPI()
                @app.websocket("/ws")
                async def ws(websocket): ...
                @app.task
                def send_email(): ...
            """,
            "server.go" to """
                package main
                func main() {
                	pb.RegisterGreeterServer(s, &server{})
                }
            """,
            "Greeter.kt" to """
                class GreeterService : GreeterGrpcKt.GreeterCoroutineImplBase()
                class GitPush : CliktCommand() { override fun run() {} }
            """,
            "cli.js" to """
                program.command('deploy <env>');
                cron.schedule('*/5 * * * *', () => {});
            """,
        )
        // Sockets are compared in order, without sorting. webSocket(path) has no literal path and
        // so adds no socket.
        assertEquals(listOf("/chat" to "Chat.kt:4", "/ws" to "ws.py:3"), scan.sockets.map { it.path to "${it.source.file}:${it.source.startLine}" })
        // The class GitPush becomes the command git-push. Both the Go registration and the Kotlin
        // base class name the service Greeter. The Kafka topic becomes the detail, and
        // cron.schedule has no function name, so its expression fills both the name and the
        // detail.
        assertEquals(
            listOf(
                "scheduled nightly 0 0 * * * * Jobs.kt:4", "graphql books query Jobs.kt:5", "job onOrder orders Listener.java:2",
                "rpc-serves Greeter server.go:3", "rpc-serves Greeter Greeter.kt:1", "command git-push Greeter.kt:2",
                "command deploy cli.js:1", "scheduled */5 * * * * */5 * * * * cli.js:2", "job send_email ws.py:5",
            ).sorted(),
            scan.listed().sorted(),
        )
    }

    @Test
    fun `stacked annotations collapse, a bare task is no job, and a Cobra command comes from its Use field`() {
        val scan = scan(
            "Tasks.java" to """
                class Tasks {
                    @Scheduled(cron = "0 0 * * * *") @Scheduled(cron = "0 30 * * * *")
                    void twice() {}
                }
            """,
            "tasks.py" to """
                @task
                def plain(): ...
                @shared_task
                def shared(): ...
            """,
            "cmd.go" to """
                package main
                var serve = &cobra.Command{Use: "serve [flags]", Short: "Serve"}
            """,
        )
        // Only the first of the two stacked @Scheduled crons is kept, and the bare @task gives no
        // job. The Cobra Use field contributes only its first word, serve.
        assertEquals(listOf("command serve cmd.go:2", "job shared tasks.py:3", "scheduled twice 0 0 * * * * Tasks.java:2").sorted(), scan.listed().sorted())
    }
}
