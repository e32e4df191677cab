/*
 * Converts a type expression from source text into a JSON-Schema-like map, resolving named types
 * against a list of parsed type declarations. read picks the language support from the path,
 * parses the text into a TypeShape and hands it to resolve. resolve walks the shape recursively,
 * carrying the current file, language family, visited declaration keys, depth and bindings of
 * generic parameters. Problems are returned as unknown(...) maps in place of a schema.
 */
package com.altatix.apidoc.schema

import com.altatix.apidoc.discover.SourceTree
import com.altatix.apidoc.language.Languages
import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.language.TypeField
import com.altatix.apidoc.language.TypeShape
import com.altatix.apidoc.unknown

class SchemaReader(private val declarations: List<TypeDeclaration>, private val naming: PropertyNaming? = null) {
    fun read(text: String, near: String): Map<String, Any?> {
        val support = Languages.forPath(near) ?: return unknown("Unsupported language")
        return resolve(support.type(text), near, support.family, emptySet(), 0, emptyMap())
    }

    private fun resolve(
        shape: TypeShape,
        near: String,
        family: String,
        seen: Set<String>,
        depth: Int,
        bindings: Map<String, Map<String, Any?>>,
    ): Map<String, Any?> {
        // The depth cap of 32 stops recursion even when every level builds a new key, since keys
        // change with the type arguments.
        if (depth >= 32) return unknown("Schema nesting limit reached")
        return when (shape) {
            is TypeShape.Scalar -> shape.schema
            is TypeShape.Array -> mapOf("type" to "array", "items" to resolve(shape.element, near, family, seen, depth + 1, bindings))
            is TypeShape.Dictionary -> mapOf("type" to "object", "additionalProperties" to resolve(shape.value, near, family, seen, depth + 1, bindings))
            is TypeShape.Nullable -> resolve(shape.value, near, family, seen, depth + 1, bindings).let {
                // Nullable is only added to schemas with a type or enum, so unknown results and
                // bound schemas without them pass through unchanged.
                if (!it.containsKey("type") && !it.containsKey("enum")) it else it + ("nullable" to true)
            }
            is TypeShape.Unknown -> unknown(shape.reason)
            is TypeShape.Named -> {
                // A bare name bound as a type parameter yields its bound schema; a name with its
                // own arguments is looked up as a declaration instead.
                bindings[shape.name]?.takeIf { shape.arguments.isEmpty() }?.let { return it }
                val candidates = declarations.filter { it.name == shape.name && it.family == family }
                // A single match in the current file wins; otherwise the name must be unique in
                // the family, or it is reported as undeclared or declared more than once.
                val declaration = candidates.filter { it.source.file == near }.singleOrNull() ?: candidates.singleOrNull()
                // Arguments are resolved in the caller's file and bindings, and they feed both the
                // recursion key and the new bindings.
                val arguments = shape.arguments.map { resolve(it, near, family, seen, depth + 1, bindings) }
                if (declaration == null) return unknown(
                    if (candidates.isEmpty()) "Type ${shape.name} is not declared in the code read" else "Type ${shape.name} is declared ${candidates.size} times",
                )
                // Identifies a declaration together with its type arguments, to detect recursion
                val key = "${declaration.source.file}:${declaration.source.startLine}:${declaration.name}<${arguments.hashCode()}>"
                if (key in seen) return unknown("Recursive type ${shape.name}")
                declaration.unresolved?.let { return unknown(it) }
                // Declarations with values become string enums; fields are not read.
                declaration.values?.let { return mapOf("type" to "string", "enum" to it, "x-source" to declaration.source) }
                // zip drops unmatched entries: with parameters [T, U] and one argument, only T is
                // bound, and U is then looked up as a declared type.
                val local = declaration.typeParameters.zip(arguments).toMap()
                // The declaration's own naming overrides the one given to the reader.
                val naming = declaration.naming ?: naming
                buildMap<String, Any> {
                    put("type", "object")
                    put("properties", declaration.fields.associate {
                        (if (!it.renamed && naming != null) naming.apply(it.name) else it.name) to resolve(it.type, declaration.source.file, family, seen + key, depth + 1, local)
                    })
                    // Required names use the same renaming as the property keys so the two match.
                    val required = declaration.fields.filter(TypeField::required).map { if (!it.renamed && naming != null) naming.apply(it.name) else it.name }
                    if (required.isNotEmpty()) put("required", required)
                    put("x-source", declaration.source)
                }
            }
        }
    }

    companion object {
        /**
         * Returns an empty list when no language support matches the source path.
         */
        fun declarations(source: SourceTree): List<TypeDeclaration> =
            Languages.forPath(source.source.path)?.declarations(source) ?: emptyList()
    }
}
