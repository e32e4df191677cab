/*
 * Shares one default JsonMapper across the program; write turns any value, null included, into a
 * JSON string.
 */
package com.altatix.client

import tools.jackson.databind.json.JsonMapper

/** The program's JSON mapper (Jackson 3). */
object Json {
    val mapper: JsonMapper = JsonMapper.builder().build()

    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
