package com.altatix.apidoc.discover

import com.altatix.sourceparser.SyntaxNode

/**
 * An annotation occurrence: plain (`@GetMapping("/users")`), no-parens (`@DeleteMapping`), or a
 * Python decorator (`@router.get("/users")`, reported with its call's [CallSite.name]).
 * [values] are the argument/value nodes: the children of the annotation's arguments, or a Python
 * decorator call's arguments.
 */
internal data class AnnotationSite(val name: String, val node: SyntaxNode, val values: List<SyntaxNode>)
