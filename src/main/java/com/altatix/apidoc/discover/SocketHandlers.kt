package com.altatix.apidoc.discover

import com.altatix.apidoc.ApiEvidence
import com.altatix.apidoc.ApiSocket
import com.altatix.sourceparser.SyntaxNode

/**
 * Finds WebSocket handlers. Each framework states the route differently, so the spellings are
 * named here and nowhere else.
 */
internal object SocketHandlers {
  /** `@ServerWebSocket("/ws")` — socket annotations. */
  private val ANNOTATIONS = setOf("ServerWebSocket", "WebSocketGateway", "ServerEndpoint")

  /** `@websocket("/ws")` / `@websocket_route(...)` — socket decorators. */
  private val DECORATORS = setOf("websocket", "websocket_route", "WebSocketGateway")

  /** `app.webSocket("/ws") {}` / `add_websocket_route(...)` — socket mounting calls. */
  private val MOUNTS =
    setOf("webSocket", "websocket_route", "add_websocket_route", "add_api_websocket_route")

  /** Call spellings routed with `.socket(...)`; only absolute paths count. */
  private val ROUTED = setOf("socket")

  /**
   * A decorator and the call inside it can both match on one start line with one path, so only the
   * first is kept.
   */
  fun find(source: SourceTree): List<ApiSocket> =
    source.tree.root.walk()
      .mapNotNull { socket(source, it) }
      .distinctBy { it.source.startLine to it.path }
      .toList()

  private fun socket(source: SourceTree, node: SyntaxNode): ApiSocket? =
    when (node.kind) {
      "annotation", "marker_annotation" ->
        source.annotation(node)
          ?.takeIf { it.name in ANNOTATIONS }
          ?.let { site ->
            ApiSocket(
              path = source.annotationPaths(site)?.firstOrNull()?.takeIf { it.isNotEmpty() },
              source = source.evidence(node),
            )
          }

      "call_expression", "call" ->
        source.call(node)?.takeIf { it.node == node }?.let { site ->
          when {
            site.name in MOUNTS -> {
              // A mount whose first argument is not a plain literal yields no socket.
              path(source, site)?.let { ApiSocket(path = it, source = source.evidence(node)) }
            }
            site.name in ROUTED -> {
              // `socket` is a common method name, so only an absolute first argument counts as a
              // route.
              path(source, site)?.takeIf { it.startsWith("/") }
                ?.let { ApiSocket(path = it, source = source.evidence(node)) }
            }
            else -> null
          }
        }

      "decorator" -> {
        // `@app.websocket("/ws")` reduces to `websocket`.
        val name = source.text(node).removePrefix("@").substringBefore('(').trim().substringAfterLast('.')
        if (name !in DECORATORS) {
          null
        } else {
          // A matching decorator always yields a socket, with a null path when none is readable.
          ApiSocket(
            path = node.children.firstOrNull()?.let { source.call(it) }?.let { path(source, it) },
            source = source.evidence(node),
          )
        }
      }

      else -> null
    }

  /** The first call argument as a path literal, read once here. */
  private fun path(source: SourceTree, site: CallSite): String? =
    site.arguments.firstOrNull()?.let { source.literal(source.argument(it)) }
}
