/*
 * Maps TypeScript and JavaScript sources to language-neutral type declarations. The file extension
 * picks the grammar: JavaScript variants use the javascript grammar, tsx uses its own, and every
 * other extension uses typescript. declarations walks the parsed tree for interfaces, classes and
 * type aliases, and declarationOf builds each one. fieldOf reads each field, and type turns its
 * annotation text into a shape. Declarations that are not plain objects are still returned, but
 * with a reason in unresolved.
 */
package com.altatix.apidoc.language.typescript

import com.altatix.apidoc.discover.SourceTree
import com.altatix.apidoc.language.BOOLEAN
import com.altatix.apidoc.language.LanguageSupport
import com.altatix.apidoc.language.NUMBER
import com.altatix.apidoc.language.STRING
import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.language.TypeField
import com.altatix.apidoc.language.TypeShape
import com.altatix.apidoc.language.simpleType
import com.altatix.sourceparser.SyntaxNode

object TypeScriptSupport : LanguageSupport {
    override val id: String = "typescript"

    override val extensions: Set<String> = setOf("ts", "tsx", "mts", "cts", "js", "jsx", "mjs", "cjs")

    override fun grammar(extension: String): String = when (extension) {
        "tsx" -> "tsx"
        "js", "jsx", "mjs", "cjs" -> "javascript"
        else -> "typescript"
    }

    /**
     * Passes itself as parse, so any text simpleType parses again uses the same scalar, container
     * and wrapper sets.
     */
    override fun type(text: String): TypeShape =
        simpleType(
            text = text,
            scalars = mapOf(
                "string" to STRING,
                "number" to NUMBER,
                "boolean" to BOOLEAN,
            ),
            parse = ::type,
            containers = setOf("Array", "ReadonlyArray", "Set"),
            wrappers = setOf("Promise"),
        )

    override fun declarations(source: SourceTree): List<TypeDeclaration> =
        source.tree.root.walk()
            .filter { it.kind in setOf("interface_declaration", "class_declaration", "type_alias_declaration") }
            .mapNotNull { declarationOf(source, it) }
            .toList()

    private fun declarationOf(source: SourceTree, node: SyntaxNode): TypeDeclaration? {
        // A node without a name yields no declaration.
        val name = node.field("name")?.let(source::text) ?: return null
        // Interfaces and classes keep members under body, while type aliases keep them under
        // value.
        val body = node.field("body") ?: node.field("value")
        val fields = body?.children.orEmpty()
            .filter { it.kind in setOf("property_signature", "public_field_definition") }
            .mapNotNull { fieldOf(source, it) }
        // Searches the whole subtree, so a decorator on any member also marks the type.
        val hasCustomDecorator = node.walk().any { it.kind == "decorator" }
        val hasInheritance = node.children.any { it.kind == "extends_type_clause" || it.kind == "class_heritage" }
        // Order matters: decorators win over inheritance. Only a type with neither and an object
        // body resolves cleanly, so type A = string gets the alias message.
        val unsupported = when {
            hasCustomDecorator -> "Decorated TypeScript DTO $name needs serializer/validator review"
            hasInheritance -> "Inherited TypeScript fields on $name are unresolved"
            body != null && body.kind in setOf("interface_body", "class_body", "object_type") -> null
            else -> "Type alias $name is not a plain object"
        }
        return TypeDeclaration(
            name = name,
            family = family,
            source = source.evidence(node),
            fields = fields,
            unresolved = unsupported,
        )
    }

    private fun fieldOf(source: SourceTree, field: SyntaxNode): TypeField? {
        val name = field.field("name")?.let(source::text) ?: return null
        // Fields whose text starts with these modifiers are left out, e.g. private id: string.
        if (Regex("""^(private|protected|static)\b""").containsMatchIn(source.text(field).trim())) return null
        // A field without an annotation gives empty type text.
        val typeText = field.field("type")?.let(source::text).orEmpty()
        val fieldType = type(typeText)
        return TypeField(
            name = name,
            type = fieldType,
            required = !source.text(field).substringBefore(':').contains('?') && field.field("value") == null,
        )
    }
}
