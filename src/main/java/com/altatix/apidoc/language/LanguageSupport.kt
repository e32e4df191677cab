package com.altatix.apidoc.language

import com.altatix.apidoc.discover.SourceTree

/**
 * The contract every supported source language implements. Implementations are registered in
 * [Languages].
 *
 * Two capabilities are separate:
 * - [type] turns a type expression into a portable [TypeShape].
 * - [declarations] finds the type declarations in a source file.
 */
interface LanguageSupport {
    /** The language identifier. */
    val id: String

    /** The framework family this language belongs to; defaults to its [id]. */
    val family: String get() = id

    /** The file extensions this language covers. */
    val extensions: Set<String>

    /** The grammar used for [extension]; defaults to [id]. */
    fun grammar(extension: String): String = id

    /** Parse a type expression as written in source. */
    fun type(text: String): TypeShape

    /** The type declarations in [source]. */
    fun declarations(source: SourceTree): List<TypeDeclaration>
}

/**
 * The structure of a type expression most languages share. A language varies by the spelling of its
 * scalars, the containers it has, its optional form, and its map form, so [parse] is this language's
 * own recursive reader.
 */
fun simpleType(
    text: String,
    scalars: Map<String, Map<String, Any?>>,
    parse: (String) -> TypeShape,
    containers: Set<String> = setOf("List", "Set", "Array", "list", "set", "Sequence"),
    wrappers: Set<String> = emptySet(),
    maps: Set<String> = emptySet(),
): TypeShape {
    // A leading colon from an annotation such as ": int" is dropped, so "int" and ": int" read the
    // same.
    val value = text.trim().removePrefix(":").trim()
    // Bound the input length before any regex runs.
    if (value.length > 512) {
        return TypeShape.Unknown("Type expression exceeds the resolution limit")
    }
    if (value.isEmpty()) return TypeShape.Unknown("Type is not declared")
    // Nullable forms are unwrapped before generics, so "List<String>?" becomes
    // Nullable(Array(String)).
    if (value.endsWith('?')) return TypeShape.Nullable(parse(value.dropLast(1)))
    for (none in listOf("None", "null", "undefined")) {
        // A union is nullable only with spaces around the bar, as in "str | None" or "null |
        // string".
        if (value.endsWith(" | $none")) {
            return TypeShape.Nullable(parse(value.removeSuffix(" | $none")))
        }
        if (value.startsWith("$none | ")) {
            return TypeShape.Nullable(parse(value.removePrefix("$none | ")))
        }
    }
    if (value.startsWith("Optional[")) {
        return TypeShape.Nullable(parse(value.removePrefix("Optional[").removeSuffix("]")))
    }
    // Each "[]" suffix adds one array level, so "int[][]" is an array of arrays of int.
    if (value.endsWith("[]")) return TypeShape.Array(parse(value.dropLast(2)))
    scalars[value]?.let { return TypeShape.Scalar(it) }
    // A qualified name falls back to its last segment, so "java.util.UUID" finds the "UUID"
    // scalar.
    scalars[value.substringAfterLast('.')]?.let { schema ->
        // A qualified scalar carries no type argument; a parameterized type has no shape here.
        if (!value.contains('<') && !value.contains('[')) return TypeShape.Scalar(schema)
    }

    // Angle and square brackets are accepted alike, and the greedy group keeps nested closers, so
    // "Map<K, List<V>>" yields base "Map" and arguments "K, List<V>".
    val generic = Regex("""^([\w.]+)[<\[](.+)[>\]]$""").matchEntire(value)
    if (generic != null) {
        val base = generic.groupValues[1].substringAfterLast('.')
        val args = typeArguments(generic.groupValues[2])
        // The last argument is what the generic carries. A generic with no argument at all has no
        // shape here.
        val payload = args.lastOrNull() ?: return TypeShape.Unknown("Generic type $value needs resolution")
        return when {
            // Containers and wrappers need exactly one argument, maps exactly two; a map keeps
            // only its value type, so "Map<String, Int>" becomes Dictionary(Int).
            base in containers && args.size == 1 -> TypeShape.Array(parse(payload))
            base in wrappers && args.size == 1 -> parse(payload)
            base == "Optional" && args.size == 1 -> TypeShape.Nullable(parse(payload))
            base in maps && args.size == 2 -> TypeShape.Dictionary(parse(payload))
            // Any other generic is named only when its base is capitalized.
            Regex("""[A-Z]\w*""").matches(base) ->
                TypeShape.Named(base, args.map(parse))
            else -> TypeShape.Unknown("Generic type $value needs resolution")
        }
    }
    // A plain or dotted identifier keeps its last segment, so "com.x.User" is named "User".
    if (Regex("""[A-Za-z_]\w*(?:\.[A-Za-z_]\w*)*""").matches(value)) {
        return TypeShape.Named(value.substringAfterLast('.'))
    }
    // A primitive or scalar this language does not name yet is described, not guessed.
    return TypeShape.Unknown("Type expression $value needs resolution")
}

/**
 * The arguments inside a generic type, split on top-level commas so a nested generic or a tuple is
 * kept whole. Variance projections are dropped.
 */
fun typeArguments(text: String): List<String> {
    val parts = mutableListOf<String>()
    // Depth counts all three bracket kinds, so "String, Map<K, V>" splits into "String" and
    // "Map<K, V>".
    var depth = 0
    var start = 0
    for ((i, c) in text.withIndex()) {
        when (c) {
            '<', '[', '(' -> depth++
            '>', ']', ')' -> depth--
            ',' ->
                if (depth == 0) {
                    parts += text.substring(start, i)
                    start = i + 1
                }
        }
    }
    // The piece after the last top-level comma is added here, and empty pieces are dropped, so
    // blank text gives no arguments.
    parts += text.substring(start)
    return parts
        .map { it.trim().removePrefix("out ").removePrefix("in ").trim() }
        .filter { it.isNotEmpty() }
}

/** The string scalar schema. */
val STRING: Map<String, Any?> = mapOf("type" to "string")
val INTEGER: Map<String, Any?> = mapOf("type" to "integer")
val NUMBER: Map<String, Any?> = mapOf("type" to "number")
val BOOLEAN: Map<String, Any?> = mapOf("type" to "boolean")

/**
 * JVM library types and their schemas. An empty schema stands for a value whose shape is not
 * constrained.
 */
val JVM_VALUES: Map<String, Map<String, Any?>> = mapOf(
    "UUID" to STRING + mapOf("format" to "uuid"),
    "Instant" to STRING + mapOf("format" to "date-time"),
    "OffsetDateTime" to STRING + mapOf("format" to "date-time"),
    "ZonedDateTime" to STRING + mapOf("format" to "date-time"),
    "LocalDateTime" to STRING + mapOf("format" to "date-time"),
    "Date" to STRING + mapOf("format" to "date-time"),
    "LocalDate" to STRING + mapOf("format" to "date"),
    "LocalTime" to STRING + mapOf("format" to "partial-time"),
    "Duration" to STRING,
    "ZoneId" to STRING,
    "URI" to STRING + mapOf("format" to "uri"),
    "URL" to STRING + mapOf("format" to "url"),
    "BigDecimal" to NUMBER,
    "BigInteger" to INTEGER,
    "ByteArray" to STRING + mapOf("format" to "byte"),
    "Any" to emptyMap(),
    "Object" to emptyMap(),
    "JsonNode" to emptyMap(),
    "ObjectNode" to mapOf("type" to "object"),
    "JsonObject" to mapOf("type" to "object"),
    "JsonElement" to emptyMap(),
)

val JVM_CONTAINERS: Set<String> = setOf(
    "List", "Set", "Array", "Sequence", "Collection", "Iterable",
    "MutableList", "MutableSet", "ArrayList", "HashSet", "LinkedHashSet", "SortedSet",
    "Flux", "Flow",
)

/** Carriers whose type argument is what is carried. */
val JVM_WRAPPERS: Set<String> = setOf(
    "ResponseEntity", "HttpResponse", "MutableHttpResponse",
    "Mono", "CompletableFuture", "CompletionStage", "Deferred",
    "Publisher", "Single", "Maybe",
)

/**
 * Map names are matched on the base name only, after any package prefix is removed.
 */
val JVM_MAPS: Set<String> = setOf(
    "Map", "MutableMap", "HashMap", "LinkedHashMap", "SortedMap", "TreeMap", "ConcurrentHashMap",
)
