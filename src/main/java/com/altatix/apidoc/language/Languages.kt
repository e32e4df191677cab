/*
 * Picks the language for a source file by comparing the text after its last dot with each
 * registered language's extensions, first match wins.
 */
package com.altatix.apidoc.language

import com.altatix.apidoc.language.go.GoSupport
import com.altatix.apidoc.language.java.JavaSupport
import com.altatix.apidoc.language.kotlin.KotlinSupport
import com.altatix.apidoc.language.python.PythonSupport
import com.altatix.apidoc.language.typescript.TypeScriptSupport

/** Every language apidoc supports, and how a source file picks one. */
object Languages {
    /**
     * Order decides ties: if two languages claim one extension, the earlier one is chosen.
     */
    val ALL: List<LanguageSupport> = listOf(KotlinSupport, JavaSupport, TypeScriptSupport, GoSupport, PythonSupport)

    fun forPath(path: String): LanguageSupport? {
        // A path with no dot yields the whole path here, e.g. "Makefile", which then matches only
        // if some language lists it.
        val extension = path.substringAfterLast('.')
        return ALL.firstOrNull { extension in it.extensions }
    }
}
