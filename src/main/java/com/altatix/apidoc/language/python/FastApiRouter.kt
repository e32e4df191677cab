/*
 * Holds one FastAPI or APIRouter assignment, keyed by file path and variable name.
 */
package com.altatix.apidoc.language.python

import com.altatix.apidoc.discover.SourceTree

internal data class FastApiRouter(val source: SourceTree, val name: String, val prefix: String?, val app: Boolean) {
    val key: String get() = "${source.source.path}:$name"
}
