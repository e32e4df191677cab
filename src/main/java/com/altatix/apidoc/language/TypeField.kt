/*
 * One field: its name, shape, whether it is required, and a renamed flag that defaults to false.
 */
package com.altatix.apidoc.language

data class TypeField(
    val name: String,
    val type: TypeShape,
    val required: Boolean,
    val renamed: Boolean = false,
)
