package com.altatix.apidoc.language

/**
 * Sealed, so a `when` over shapes can be exhaustive; adding a variant makes every such `when`
 * handle it.
 */
sealed interface TypeShape {
    data class Scalar(val schema: Map<String, Any?>) : TypeShape

    // `arguments` holds the type arguments applied to `name`; empty for a bare reference.
    data class Named(val name: String, val arguments: List<TypeShape> = emptyList()) : TypeShape
    data class Array(val element: TypeShape) : TypeShape
    data class Dictionary(val value: TypeShape) : TypeShape
    data class Nullable(val value: TypeShape) : TypeShape
    data class Unknown(val reason: String) : TypeShape
}
