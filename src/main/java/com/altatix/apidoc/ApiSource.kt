package com.altatix.apidoc

/** One API document: its path and text. */
data class ApiSource(val path: String, val text: String)
