/*
 * Maps Java type text to shared type shapes and turns the records and classes of a parsed source
 * tree into type declarations for the jvm family. Record fields come from record components, and
 * class fields come from non-static field declarations. Each declaration also carries a
 * serialization note, or null.
 */
package com.altatix.apidoc.language.java

import com.altatix.apidoc.discover.SourceTree
import com.altatix.apidoc.language.BOOLEAN
import com.altatix.apidoc.language.INTEGER
import com.altatix.apidoc.language.JVM_CONTAINERS
import com.altatix.apidoc.language.JVM_MAPS
import com.altatix.apidoc.language.JVM_VALUES
import com.altatix.apidoc.language.JVM_WRAPPERS
import com.altatix.apidoc.language.LanguageSupport
import com.altatix.apidoc.language.NUMBER
import com.altatix.apidoc.language.STRING
import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.language.TypeField
import com.altatix.apidoc.language.TypeShape
import com.altatix.apidoc.language.simpleType

object JavaSupport : LanguageSupport {
    override val id = "java"
    override val family = "jvm"
    override val extensions = setOf("java")

    /**
     * JVM_VALUES is added last, so its entries win over any same key in the table above, and void
     * types map to an empty shape. This method passes itself as the parse callback.
     */
    override fun type(text: String): TypeShape =
        simpleType(
            text = text,
            scalars = mapOf(
                "String" to STRING, "java.lang.String" to STRING, "char" to STRING,
                "int" to INTEGER, "Integer" to INTEGER, "long" to INTEGER, "Long" to INTEGER,
                "short" to INTEGER, "byte" to INTEGER,
                "double" to NUMBER, "Double" to NUMBER, "float" to NUMBER, "Float" to NUMBER,
                "boolean" to BOOLEAN, "Boolean" to BOOLEAN,
                "void" to emptyMap(), "Void" to emptyMap(),
            ) + JVM_VALUES,
            parse = ::type,
            containers = JVM_CONTAINERS,
            wrappers = JVM_WRAPPERS,
            maps = JVM_MAPS,
        )

    /**
     * The walk covers the whole tree, so nested and inner classes are returned too, and
     * declarations without a name are dropped.
     */
    override fun declarations(source: SourceTree): List<TypeDeclaration> =
        source.tree.root.walk().filter { it.kind in setOf("record_declaration", "class_declaration") }.mapNotNull { declaration ->
            val name = declaration.field("name")?.let(source::text) ?: return@mapNotNull null
            val isRecord = declaration.kind == "record_declaration"
            val fields = if (isRecord) {
                // Parameter children without a name field add nothing, such as punctuation nodes.
                // A component with no type text is typed from an empty string.
                declaration.field("parameters")?.children.orEmpty().flatMap { parameter ->
                    val type = parameter.field("type")?.let(source::text).orEmpty()
                    parameter.field("name")?.let(source::text)?.let { field -> listOf(TypeField(field, type(type), false)) }.orEmpty()
                }
            } else {
                declaration.field("body")?.children.orEmpty()
                    .filter { it.kind == "field_declaration" }
                    .flatMap { field ->
                        val modifiers = field.child("modifiers")?.let(source::text).orEmpty()
                        // Skip static fields; they are not instance state.
                        if ("static" in modifiers) return@flatMap emptyList()
                        val type = field.field("type")?.let(source::text).orEmpty()
                        // One declaration with several declarators yields one field per name with
                        // a shared type, so int a, b; gives a and b, both typed int.
                        field.children.filter { it.kind == "variable_declarator" }.mapNotNull { declarator ->
                            declarator.field("name")?.let(source::text)?.let { name -> TypeField(name, type(type), false) }
                        }
                    }
            }
            TypeDeclaration(
                name = name,
                family = family,
                source = source.evidence(declaration),
                fields = fields,
                unresolved = when {
                    // This walk includes members, so an annotation on any field, method or nested
                    // type selects this note, ahead of the bean note below.
                    declaration.walk().any { it.kind == "annotation" || it.kind == "marker_annotation" } ->
                        "Annotated Java DTO $name needs serializer/validation review"
                    // Unannotated classes get this note, and unannotated records get none.
                    !isRecord -> "Java bean/getter serialization for $name is unresolved; use a record or an existing spec"
                    else -> null
                },
            )
        }.toList()

}
