/*
 * Unchecked exception that carries a numeric status alongside its message.
 */
package com.altatix.apidoc

class ApiDocException(
    val status: Int,
    override val message: String,
) : RuntimeException(message)
