/*
 * Holds a parsed node's kind, byte range and lines, with its named children and field links filled
 * in by the tree builder. field and fields search fieldNodes in insertion order, while child and
 * firstNamed search the named list. walk yields a preorder traversal from an explicit stack, so
 * deep trees do not grow the call stack, and ancestors climbs the parent links.
 */
package com.altatix.sourceparser

/**
 * One node of a parsed file. [children] are the NAMED children, comments included; [field] may also
 * name an anonymous child. Nodes are built once per parse, so the same node is always the same object.
 */
class SyntaxNode internal constructor(
    val kind: String,
    parent: SyntaxNode?,
    val startByte: Int,
    internal val endByte: Int,
    /** 1-based. */
    val startLine: Int,
    /** 1-based. */
    val endLine: Int,
) {
    var parent: SyntaxNode? = parent
        /**
         * Only code in this module may reparent a node, as SyntaxTree does when it moves
         * decorators onto an exported declaration.
         */
        internal set
    internal val named = mutableListOf<SyntaxNode>()
    /**
     * A field name may repeat, for example one per imported name, so fields returns every match in
     * order and field returns the first.
     */
    internal val fieldNodes = mutableListOf<Pair<String, SyntaxNode>>()

    val children: List<SyntaxNode> get() = named

    /**
     * A substring test, so any kind containing comment counts, such as line_comment or
     * block_comment.
     */
    val isComment: Boolean get() = "comment" in kind

    fun field(name: String): SyntaxNode? = fieldNodes.firstOrNull { it.first == name }?.second

    fun fields(name: String): List<SyntaxNode> = fieldNodes.filter { it.first == name }.map { it.second }

    /** The first named child of one of [kinds]. */
    fun child(vararg kinds: String): SyntaxNode? = named.firstOrNull { it.kind in kinds }

    fun firstNamed(): SyntaxNode? = named.firstOrNull()

    /** This node, then its named descendants in source order. */
    fun walk(): Sequence<SyntaxNode> = sequence {
        val stack = ArrayDeque<SyntaxNode>()
        stack.addLast(this@SyntaxNode)
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            yield(node)
            // Children are pushed last to first, so the first child is popped next and the order
            // matches the source.
            for (i in node.named.indices.reversed()) stack.addLast(node.named[i])
        }
    }

    /** The parent, its parent and so on up to the root; not this node. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }

    override fun toString(): String = "$kind[$startLine-$endLine]"
}
