/*
 * One parameter: its name, location, whether it is required, and its schema map.
 */
package com.altatix.apidoc

data class ApiParameter(
    val name: String,
    val location: String,
    val required: Boolean,
    val schema: Map<String, Any?>,
)
