/*
 * Parses text with a tree-sitter grammar and copies the native tree into SyntaxNode objects. The
 * text is encoded once to UTF-8 and fed to the parser through a read callback, and the parser and
 * native tree are closed by use before parse returns. Building walks the tree with a cursor and
 * skips grammar-specific wrapper kinds. For the TypeScript and JavaScript grammars, decorators are
 * then moved from export statements onto their declarations. text slices the kept bytes, so node
 * offsets must be UTF-8 byte offsets.
 */
package com.altatix.sourceparser

import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSTreeCursor
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterTsx
import org.treesitter.TreeSitterTypescript

/** A file parsed with a tree-sitter grammar; text slices are taken by UTF-8 byte offsets. */
class SyntaxTree private constructor(private val bytes: ByteArray, val root: SyntaxNode) {
    /**
     * startByte and endByte are byte offsets into bytes, so a node holding multi-byte characters
     * is still sliced on whole characters.
     */
    fun text(node: SyntaxNode): String =
        String(bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)

    companion object {
        // Constructor references rather than instances, so each parse makes a fresh language
        // object.
        private val LANGUAGES: Map<String, () -> TSLanguage> = mapOf(
            "java" to ::TreeSitterJava,
            "kotlin" to ::TreeSitterKotlin,
            "python" to ::TreeSitterPython,
            "go" to ::TreeSitterGo,
            "typescript" to ::TreeSitterTypescript,
            "tsx" to ::TreeSitterTsx,
            "javascript" to ::TreeSitterJavascript,
        )

        /** Parses [text] with the grammar named [grammar] (java, kotlin, python, go, typescript, tsx, javascript). */
        fun parse(text: String, grammar: String): SyntaxTree {
            val language = LANGUAGES[grammar] ?: throw IllegalArgumentException("No grammar named $grammar")
            val bytes = text.toByteArray(Charsets.UTF_8)
            TSParser().use { parser ->
                parser.setLanguage(language())
                // The 64 KiB array is the buffer the callback fills. Each call copies from offset
                // up to the buffer's size and returns the count copied; for 100,000 bytes the
                // calls return 65,536, then 34,464, then 0 once offset reaches the end.
                val tree = parser.parse(ByteArray(64 * 1024), null, { buffer, offset, _ ->
                    val count = minOf(buffer.size, bytes.size - offset).coerceAtLeast(0)
                    System.arraycopy(bytes, offset, buffer, 0, count)
                    count
                }, TSInputEncoding.TSInputEncodingUTF8) ?: throw IllegalStateException("The $grammar parser gave no tree")
                // A grammar with no transparent kinds gets an empty set, so every node is kept.
                val root = tree.use { build(tree.rootNode, TRANSPARENT[grammar].orEmpty()) }
                // The export statements are collected into a list first, because adoptDecorators
                // changes the named lists that walk reads.
                if (grammar in DECORATED_EXPORTS) root.walk().filter { it.kind == "export_statement" }.toList().forEach(::adoptDecorators)
                return SyntaxTree(bytes, root)
            }
        }

        /**
         * Wrapper kinds whose children stand in their place: a Python statement such as an assignment is
         * read as the statement itself, not as an `expression_statement` around it.
         */
        private val TRANSPARENT = mapOf("python" to setOf("expression_statement"))

        private val DECORATED_EXPORTS = setOf("typescript", "tsx", "javascript")

        /**
         * `@Controller() export class X {}` puts the decorators on the export statement; they move to the
         * exported declaration, where an unexported class has them.
         */
        private fun adoptDecorators(export: SyntaxNode) {
            // An export without a declaration field is left as it is.
            val declaration = export.field("declaration") ?: return
            val decorators = export.named.filter { it.kind == "decorator" }
            if (decorators.isEmpty()) return
            // The decorators leave both the named list and the field list of the export. They go
            // first in the declaration's lists under the field name decorator, so field and child
            // calls find them there.
            export.named.removeAll(decorators)
            export.fieldNodes.removeAll { it.second in decorators }
            declaration.named.addAll(0, decorators)
            declaration.fieldNodes.addAll(0, decorators.map { "decorator" to it })
            decorators.forEach { it.parent = declaration }
        }

        /** Copies the nodes out of the native tree; anonymous ones stay reachable through [SyntaxNode.field] only. */
        private fun build(top: TSNode, transparent: Set<String>): SyntaxNode {
            // Preorder cursor walk: descend when possible, else move to the next sibling, climbing
            // until one exists. ancestors tracks the cursor's depth, so its last element is always
            // the parent of the node under the cursor.
            val root = node(top, null)
            TSTreeCursor(top).use { cursor ->
                var current = root
                val ancestors = ArrayDeque<SyntaxNode>()
                while (true) {
                    if (cursor.gotoFirstChild()) {
                        ancestors.addLast(current)
                    } else {
                        while (!cursor.gotoNextSibling()) {
                            // Climbing back to the top node ends the walk; the cursor started at
                            // top, so gotoParent fails there.
                            if (ancestors.isEmpty() || !cursor.gotoParent()) return root
                            ancestors.removeLast()
                        }
                    }
                    val parent = ancestors.last()
                    val raw = cursor.currentNode()
                    // A transparent node gets no SyntaxNode, and current becomes its parent. When
                    // the cursor then descends, that parent is pushed again and the wrapper's
                    // children attach to it directly; for Python `x = 1`, the assignment becomes a
                    // child of module.
                    if (raw.type in transparent) {
                        current = parent
                        continue
                    }
                    current = node(raw, parent)
                    // Anonymous nodes such as punctuation are still created and may be linked by
                    // field name, but they never appear in named.
                    if (raw.isNamed) parent.named += current
                    cursor.currentFieldName()?.let { parent.fieldNodes += it to current }
                }
            }
        }

        private fun node(raw: TSNode, parent: SyntaxNode?) = SyntaxNode(
            raw.type, parent, raw.startByte, raw.endByte, raw.startPoint.row + 1, raw.endPoint.row + 1,
        )
    }
}
