package com.altatix.codewriter

/** Who made a change that [CodeWriter] saves. */
enum class Author { ASSISTANT }
