package com.altatix.apidoc.discover

import com.altatix.apidoc.ApiEvidence
import com.altatix.apidoc.ApiSource
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

/**
 * One parsed source file with its tree and evidence source.
 */
internal class SourceTree(val source: ApiSource, val tree: SyntaxTree) {
  /** The span of [node] as evidence in this file. */
  fun evidence(node: SyntaxNode): ApiEvidence =
    ApiEvidence(source.path, node.startLine, node.endLine)

  fun text(node: SyntaxNode): String = tree.text(node)

  /**
   * A statically known string literal: a quoted string with no interpolation whose source text is
   * exactly its value. Strings holding escapes, `$` or newlines are rejected rather than decoded,
   * since a wrong decode would present a route that does not exist.
   */
  fun literal(node: SyntaxNode?): String? {
    if (node == null || node.kind !in STRING_LITERAL_KINDS) return null
    if (node.walk().any { it.kind in INTERPOLATION_KINDS }) return null

    val source = text(node)
    if (source.length < 2 || source.first() !in QUOTES || source.last() != source.first()) return null

    val value = source.substring(1, source.length - 1)
    return value.takeUnless { '\\' in it || '$' in it || '\n' in it }
  }

  private companion object {
    val STRING_LITERAL_KINDS = setOf(
      "string",
      "string_literal",
      "line_string_literal",
      "interpreted_string_literal",
      "raw_string_literal",
      "template_string",
    )

    val INTERPOLATION_KINDS = setOf("interpolation", "string_interpolation", "interpolated_expression")

    val QUOTES = charArrayOf('"', '\'', '`')
  }
}
