/*
 * Records one declared type with its name, family, evidence and fields.
 */
package com.altatix.apidoc.language

import com.altatix.apidoc.ApiEvidence
import com.altatix.apidoc.schema.PropertyNaming

/**
 * Only the first four values must be given; the rest default to null or an empty list.
 */
data class TypeDeclaration(
    val name: String,
    val family: String,
    val source: ApiEvidence,
    val fields: List<TypeField>,
    val unresolved: String? = null,
    val typeParameters: List<String> = emptyList(),
    val values: List<String>? = null,
    val naming: PropertyNaming? = null,
)
