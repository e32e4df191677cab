/*
 * Converts Go type expressions and struct declarations from a parsed syntax tree into
 * language-neutral type shapes and declarations. type() strips pointer, slice and string-keyed map
 * prefixes recursively, then hands the rest to simpleType with a table of Go scalar names, passing
 * itself back for nested types. declarations() finds struct type specs, turns their exported named
 * fields into TypeField entries through type(), and reads json tags for renaming, skipping, string
 * encoding and optionality.
 */
package com.altatix.apidoc.language.go

import com.altatix.apidoc.discover.SourceTree
import com.altatix.apidoc.language.LanguageSupport
import com.altatix.apidoc.language.STRING
import com.altatix.apidoc.language.BOOLEAN
import com.altatix.apidoc.language.INTEGER
import com.altatix.apidoc.language.NUMBER
import com.altatix.apidoc.language.simpleType
import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.language.TypeField
import com.altatix.apidoc.language.TypeShape
import com.altatix.sourceparser.SyntaxNode

object GoSupport : LanguageSupport {
    override val id = "go"
    override val extensions = setOf("go")

    override fun type(text: String): TypeShape {
        val raw = text.trim()
        // Each stripped prefix recurses once, so this length cap also bounds recursion depth; for
        // example "*[]map[string]int" becomes Nullable(Array(Dictionary(INTEGER))).
        if (raw.length > 512) return TypeShape.Unknown("Type expression exceeds the resolution limit")
        if (raw.startsWith('*')) return TypeShape.Nullable(type(raw.drop(1)))
        if (raw.startsWith("[]")) return TypeShape.Array(type(raw.drop(2)))
        // Only string-keyed maps become dictionaries; any other key type falls through to
        // simpleType.
        if (raw.startsWith("map[string]")) return TypeShape.Dictionary(type(raw.removePrefix("map[string]")))
        return simpleType(
            raw,
            mapOf(
                "string" to STRING,
                "bool" to BOOLEAN,
                "int" to INTEGER,
                "int32" to INTEGER,
                "int64" to INTEGER,
                "uint" to INTEGER,
                "uint32" to INTEGER,
                "uint64" to INTEGER,
                "float32" to NUMBER,
                "float64" to NUMBER
            ),
            ::type
        )
    }

    override fun declarations(source: SourceTree): List<TypeDeclaration> =
        source.tree.root.walk()
            .filter { it.kind == "type_spec" && it.field("type")?.kind == "struct_type" }
            .mapNotNull { node ->
                val name = node.field("name")?.let(source::text) ?: return@mapNotNull null
                val members = node.field("type")?.child("field_declaration_list")?.children.orEmpty()
                // A field declaration with no name is an embedded type; it yields no fields below,
                // and the declaration gets a note instead.
                val embedded = members.any { it.kind == "field_declaration" && it.fields("name").isEmpty() }
                TypeDeclaration(
                    name,
                    family,
                    source.evidence(node),
                    members.filter { it.kind == "field_declaration" }.flatMap { member ->
                        val tag = member.field("tag")?.let(source::text).orEmpty()
                        // json tag: name before the first comma, options after it; "-" skips the field
                        val json = Regex("""json:"([^"]*)"""").find(tag)?.groupValues?.get(1)
                        // Only names starting with an uppercase letter are kept, so "A, b int"
                        // yields just A.
                        if (json == "-") emptyList() else member.fields("name").filter { source.text(it).firstOrNull()?.isUpperCase() == true }.map { field ->
                            val fieldName = json?.substringBefore(',')?.takeIf { it.isNotBlank() } ?: source.text(field)
                            val stringTagged = json?.split(',')?.contains("string") == true
                            // The third argument is true unless omitempty or omitzero is an
                            // option, so untagged fields count as required.
                            TypeField(
                                fieldName,
                                if (stringTagged) TypeShape.Scalar(STRING)
                                else type(member.field("type")?.let(source::text).orEmpty()),
                                json?.split(',')?.none { option -> option == "omitempty" || option == "omitzero" } ?: true
                            )
                        }
                    },
                    if (embedded) "Embedded Go fields on $name require field-promotion resolution" else null
                )
            }.toList()
}
