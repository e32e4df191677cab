package com.altatix.notification

/** A piece of work the program shows while it runs. */
data class Work(val id: String, val title: String, val detail: String? = null)
