package com.altatix.apidoc.discover

import com.altatix.sourceparser.SyntaxNode

/**
 * A call occurrence: its [node], the callee [name], the optional [receiver] the callee is called on,
 * and the [arguments] nodes.
 */
internal data class CallSite(val node: SyntaxNode, val name: String, val receiver: String?, val arguments: List<SyntaxNode>)
