/*
 * Turns Python classes in a parsed syntax tree into type declarations, mapping annotation text to
 * shapes through simpleType with a builtin-name table. Each class_definition yields one
 * declaration whose fields come from annotated single-name assignments in its body, with a note
 * attached when the class is not a direct BaseModel subclass or contains a decorator.
 */
package com.altatix.apidoc.language.python

import com.altatix.apidoc.discover.SourceTree
import com.altatix.apidoc.language.BOOLEAN
import com.altatix.apidoc.language.INTEGER
import com.altatix.apidoc.language.LanguageSupport
import com.altatix.apidoc.language.NUMBER
import com.altatix.apidoc.language.STRING
import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.language.TypeField
import com.altatix.apidoc.language.TypeShape
import com.altatix.apidoc.language.simpleType

object PythonSupport : LanguageSupport {
    override val id = "python"
    override val extensions = setOf("py")
    override fun type(text: String): TypeShape = simpleType(text, mapOf("str" to STRING, "int" to INTEGER, "float" to NUMBER, "bool" to BOOLEAN), ::type)

    // Only annotated class-level assignments are treated as fields; a call on the right side (Field(...), factories) is left for review.
    override fun declarations(source: SourceTree): List<TypeDeclaration> = source.tree.root.walk().filter { it.kind == "class_definition" }.mapNotNull { node ->
        val name = node.field("name")?.let(source::text) ?: return@mapNotNull null
        // Matches base names by exact text, so an aliased import or an indirect subclass counts as
        // not a model.
        val model = node.field("superclasses")?.children?.any { source.text(it) in setOf("BaseModel", "pydantic.BaseModel") } == true
        val fields = node.field("body")?.children.orEmpty().filter { it.kind == "assignment" }.mapNotNull { field ->
            val left = field.field("left") ?: return@mapNotNull null
            if (left.kind != "identifier") return@mapNotNull null
            val fieldName = source.text(left)
            if (field.field("type") == null) return@mapNotNull null
            val shape = if (field.field("right")?.kind == "call") TypeShape.Unknown("Pydantic Field/default factory on $fieldName needs review") else type(field.field("type")?.let(source::text).orEmpty())
            TypeField(fieldName, shape, field.field("right") == null)
        }
        // The decorator check walks the whole class subtree, so a decorator on any nested method
        // also triggers the note, and the non-model note takes priority.
        TypeDeclaration(name, family, source.evidence(node), fields, when { !model -> "Only direct Pydantic BaseModel fields are extracted: $name"; node.walk().any { it.kind == "decorator" } -> "Custom model validators on $name need review"; else -> null })
    }.toList()
}
