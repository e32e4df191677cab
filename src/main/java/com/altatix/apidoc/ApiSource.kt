package com.altatix.apidoc

/** One file read from the folder: its path and text. */
data class ApiSource(val path: String, val text: String)
