/*
 * Maps Kotlin type text to schema shapes and turns data classes and enums in a parsed syntax tree
 * into type declarations. `declarations` visits every class_declaration node and reads its name,
 * modifiers and annotations. Enums return early with their serialized entry names. Other classes
 * become fields built from primary-constructor val/var parameters. Each field's type text goes
 * through `type`, which hands Kotlin primitive mappings and the shared JVM tables to `simpleType`,
 * passing itself as the callback. The annotation sets at the bottom decide renames, dropped
 * fields, required flags and review notes.
 */
package com.altatix.apidoc.language.kotlin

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
import com.altatix.apidoc.schema.PropertyNaming

object KotlinSupport : LanguageSupport {
    override val id = "kotlin"
    override val family = "jvm"
    override val extensions = setOf("kt", "kts")

    /**
     * The Kotlin map is merged with `+`, so on a duplicate key the JVM_VALUES entry wins; Char
     * maps to a string and Unit to an empty shape.
     */
    override fun type(text: String): TypeShape = simpleType(
        text, mapOf(
            "String" to STRING, "Char" to STRING, "Int" to INTEGER + ("format" to "int32"),
            "Long" to INTEGER + ("format" to "int64"), "Short" to INTEGER, "Byte" to INTEGER,
            "Double" to NUMBER + ("format" to "double"), "Float" to NUMBER + ("format" to "float"), "Boolean" to BOOLEAN,
            "Unit" to emptyMap<String, Any?>()
        ) + JVM_VALUES, ::type, JVM_CONTAINERS, JVM_WRAPPERS, JVM_MAPS
    )

    override fun declarations(source: SourceTree): List<TypeDeclaration> = source.tree.root.walk()
        .filter { it.kind == "class_declaration" }.mapNotNull { node ->
            val name = node.child("type_identifier")?.let(source::text) ?: return@mapNotNull null
            val modifiers = node.child("modifiers")?.let(source::text).orEmpty()
            // Only annotations under the class's own modifiers count here; member annotations are
            // handled further down.
            val classAnnotations = node.child("modifiers")?.walk()?.filter { it.kind == "annotation" }?.map(source::text)?.toList().orEmpty()
            // The regex takes the first argument token, `::` included, so
            // @JsonNaming(SnakeCaseStrategy::class) hands "SnakeCaseStrategy::class" to
            // PropertyNaming.of.
            val naming = classAnnotations.firstOrNull { annotationName(it) == "JsonNaming" }
                ?.let { Regex("\\(\\s*(?:value\\s*=\\s*)?([\\w.$:]+)").find(it)?.groupValues?.get(1) }
                ?.let(PropertyNaming::of)

            // Each entry's name is the quoted value of its first JsonProperty or SerialName
            // annotation, else its identifier. Entries with neither are dropped.
            node.child("enum_class_body")?.let { body ->
                val values = body.children.filter { it.kind == "enum_entry" }.mapNotNull { entry ->
                    entry.walk().filter { it.kind == "annotation" }.map(source::text).firstNotNullOfOrNull { a ->
                        if (annotationName(a) in RENAMES) RENAMED.find(a)?.groupValues?.get(1) else null
                    } ?: entry.child("simple_identifier")?.let(source::text)
                }
                // Enums carry no fields. A shaping annotation on the class, or @JsonValue or
                // @JsonCreator anywhere in the body text, adds a review note.
                return@mapNotNull TypeDeclaration(
                    name, family, source.evidence(node), emptyList(), unresolved = if (classAnnotations.any { annotationName(it) in SHAPING } ||
                        Regex("@(JsonValue|JsonCreator)\\b").containsMatchIn(source.text(body))
                    ) "Custom serialization on enum $name needs review" else null, values = values
                )
            }

            // Only the whole word "data" in the modifier text marks the class as a data class.
            val plain = Regex("\\bdata\\b").containsMatchIn(modifiers)
            // This walks the entire class node, so annotations on members and nested classes also
            // flag it.
            val custom = node.walk().filter { it.kind == "annotation" }.map(source::text).any {
                annotationName(it) in SHAPING || (annotationName(it) == "Serializable" && it.contains("with"))
            }
            val typeParams = node.child("type_parameters")?.children.orEmpty()
                .filter { it.kind == "type_parameter" }.mapNotNull { it.child("type_identifier")?.let(source::text) }
            val fields = node.child("primary_constructor")?.children.orEmpty()
                .filter { it.kind == "class_parameter" }.mapNotNull { field ->
                    if (field.child("binding_pattern_kind") == null) return@mapNotNull null
                    val fieldName = field.child("simple_identifier")?.let(source::text) ?: return@mapNotNull null
                    // A parameter matching none of these type kinds gets empty type text.
                    val fieldType = field.child("user_type", "nullable_type", "function_type")?.let(source::text).orEmpty()
                    val annotations = field.walk().filter { it.kind == "annotation" }.map(source::text).toList()
                    // Ignored parameters vanish completely rather than becoming optional.
                    if (annotations.any { annotationName(it) in IGNORED }) return@mapNotNull null
                    val named = annotations.firstNotNullOfOrNull { a ->
                        if (annotationName(a) in RENAMES) RENAMED.find(a)?.groupValues?.get(1) else null
                    }
                    val demanded = annotations.any { annotationName(it) in REQUIRED }
                    // A field is required when a NotNull, NotBlank or NotEmpty annotation is
                    // present, or when the parameter text after its modifiers has no '=' (no default value).
                    TypeField(named ?: fieldName, type(fieldType), demanded || !source.text(field).removePrefix(field.child("modifiers")?.let(source::text).orEmpty()).contains('='), named != null)
                }
            // Non-data classes still keep their extracted fields. The "not a data class" note
            // takes precedence over the custom-serialization note.
            TypeDeclaration(
                name, family, source.evidence(node), fields, if (!plain) "Only Kotlin data classes and enums are extracted: $name"
                    else if (custom) "Custom serialization/validation on $name needs review" else null,
                typeParams, naming = naming
            )
        }.toList()

    // Strips '@', the arguments, a use-site target and the package qualifier.
    private fun annotationName(annotation: String) =
        annotation.removePrefix("@").substringBefore('(').substringAfter(':').substringAfterLast('.').trim()

    /**
     * Any of these on the class, or anywhere inside a data class, adds a review note.
     */
    private val SHAPING = setOf("JsonSerialize", "JsonDeserialize", "JsonUnwrapped", "JsonTypeInfo", "JsonSubTypes", "JsonAnyGetter", "JsonAnySetter", "JsonValue")
    private val RENAMES = setOf("JsonProperty", "SerialName")
    private val RENAMED = Regex("\\(\\s*(?:value\\s*=\\s*)?\"([^\"]+)\"")
    /**
     * Matched by simple name, so any annotation called Transient, whatever its package, drops the
     * field.
     */
    private val IGNORED = setOf("JsonIgnore", "Transient")
    private val REQUIRED = setOf("NotNull", "NotBlank", "NotEmpty")
}
