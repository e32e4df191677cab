package com.altatix.apidoc.schema

/**
 * The property-naming strategy a module's Jackson is configured with, so a DTO
 * field shows the name the API puts on the wire rather than the source field name.
 *
 * Mirrors Jackson's built-in strategies. `LOWER_CAMEL_CASE` leaves the name unchanged.
 */
enum class PropertyNaming {
    LOWER_CAMEL_CASE,
    SNAKE_CASE,
    UPPER_SNAKE_CASE,
    KEBAB_CASE,
    UPPER_CAMEL_CASE,
    LOWER_CASE,
    LOWER_DOT_CASE,
    ;

    /** Renders [name] — spelled as Kotlin writes it (camelCase) — in this style. */
    fun apply(name: String): String = when (this) {
        LOWER_CAMEL_CASE -> name
        UPPER_CAMEL_CASE -> name.replaceFirstChar(Char::uppercaseChar)
        // No separators are added: `paidLateFeeId` → `paidlatefeeid`.
        LOWER_CASE -> name.lowercase()
        SNAKE_CASE -> name.separated('_')
        // `paidLateFeeId` → `PAID_LATE_FEE_ID`.
        UPPER_SNAKE_CASE -> name.separated('_').uppercase()
        KEBAB_CASE -> name.separated('-')
        LOWER_DOT_CASE -> name.separated('.')
    }

    /**
     * Splits a camelCase name at each upper-case boundary, so `paidLateFeeId` → `paid_late_fee_id`.
     * Consecutive capitals stay together without a separator: `HTTPCode` → `httpcode`.
     */
    private fun String.separated(separator: Char): String = buildString {
        var previousUpper = false
        for (c in this@separated) {
            if (c.isUpperCase()) {
                // No separator goes at the start (`Id` → `id`), after one already present
                // (`fee_Id` → `fee_id`), or inside a run of capitals.
                if (!previousUpper && isNotEmpty() && last() != separator) append(separator)
                append(c.lowercaseChar())
                previousUpper = true
            } else {
                append(c)
                previousUpper = false
            }
        }
    }

    companion object {
        /**
         * Maps a strategy from config — a Jackson property value or Spring's
         * `spring.jackson.property-naming-strategy` — to a known style.
         *
         * Accepts the short names config files use, JVM/Kotlin `::class` and
         * `.class` literals, and the fully-qualified class name. Returns `null`
         * for anything unrecognised.
         */
        fun of(value: String): PropertyNaming? {
            // `.class` must be removed before the split at the last dot, or only `class` would
            // remain. `PropertyNamingStrategies$SnakeCaseStrategy` → `SnakeCaseStrategy` →
            // `snakecase`, and `SNAKE_CASE` also gives `snakecase`.
            val name = value.trim()
                .removeSuffix("::class")
                .removeSuffix(".class")
                .substringAfterLast('.')
                .substringAfterLast('$')
                .removeSuffix("Strategy")
                .replace("_", "")
                .replace("-", "")
                .lowercase()
            return when (name) {
                "lowercamelcase" -> LOWER_CAMEL_CASE
                "uppercamelcase", "pascalcase" -> UPPER_CAMEL_CASE
                "snakecase", "lowercasewithunderscores" -> SNAKE_CASE
                "uppersnakecase" -> UPPER_SNAKE_CASE
                "kebabcase", "lowercasewithhyphens" -> KEBAB_CASE
                "lowerdotcase" -> LOWER_DOT_CASE
                "lowercase" -> LOWER_CASE
                else -> null
            }
        }
    }
}
