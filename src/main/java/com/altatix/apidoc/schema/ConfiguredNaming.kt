package com.altatix.apidoc.schema

import com.altatix.apidoc.ApiSource
import io.swagger.v3.core.util.Yaml
import java.io.StringReader
import java.util.Properties

/**
 * Finds the property-naming style configured for a module in its `application`/
 * `bootstrap` config (`.properties` or YAML).
 *
 * These readers are small and lenient: parse errors are ignored and whatever
 * could be read is used.
 */
object ConfiguredNaming {

    /**
     * Group 1 holds the profile suffix and is empty for the base file, so
     * `config/application-local.yml` gives `-local`. The `^` or `/` anchor keeps out names like
     * `myapplication.yml`.
     */
    val FILE =
        Regex("""(?:^|/)(?:application|bootstrap)(-[\w.-]+)?\.(?:ya?ml|properties)$""")

    /**
     * Config keys that may name the strategy, already normalised by [key].
     * They are checked in this order and the first one set wins.
     */
    private val KEYS = listOf(
        "jackson.propertynamingstrategy",
        "spring.jackson.propertynamingstrategy",
        "micronaut.serde.propertynamingstrategy",
        "micronaut.openapi.property.naming.strategy",
    )

    /**
     * The strategy in force for the module, or `null` when no config sets one.
     *
     * Files without a profile suffix (`application.yml`) are checked before
     * profile files such as `application-local.yml`.
     */
    fun of(sources: List<ApiSource>): PropertyNaming? =
        sources.mapNotNull { source -> FILE.find(source.path)?.let { source to it.groupValues[1].isEmpty() } }
            .sortedByDescending { (_, isBase) -> isBase }
            .firstNotNullOfOrNull { (source, _) -> settings(source).let { values -> KEYS.firstNotNullOfOrNull(values::get) } }
            ?.let(PropertyNaming::of)

    private fun settings(source: ApiSource): Map<String, String> {
        val flat = linkedMapOf<String, String>()
        if (source.path.endsWith(".properties")) {
            val properties = Properties()
            // Keys loaded before a malformed line stay in place when the load fails.
            runCatching { properties.load(StringReader(source.text)) }
            // Keys go through [key] so dashed, underscored and camelCase spellings all match
            // [KEYS].
            properties.stringPropertyNames().forEach { flat[key(it)] = properties.getProperty(it) }
        } else {
            // flatten writes straight into flat, so documents read before a parse error are still
            // used.
            runCatching {
                val mapper = Yaml.mapper()
                // A config file may hold several YAML documents separated by `---`.
                mapper.readerFor(Any::class.java).readValues<Any>(source.text).use { documents ->
                    for (doc in documents) flatten(doc, "", flat)
                }
            }
        }
        // Config commonly writes `${ENV_VAR:value}`; take the fallback. A bare
        // `${ENV_VAR}` with no fallback is left as is and simply fails to map to a strategy.
        return flat.mapValues { (_, value) ->
            Regex("""^\$\{[^:}]+:([^}]*)}$""").find(value.trim())?.groupValues?.get(1) ?: value.trim()
        }
    }

    /** Flattens a YAML tree to dotted `key` paths, lowercased and unseparated. */
    private fun flatten(value: Any?, prefix: String, into: MutableMap<String, String>) {
        // putIfAbsent keeps the first value for a path, so an earlier YAML document wins over a
        // later one. Lists are not descended and are stored as their text.
        when (value) {
            null -> Unit
            is Map<*, *> -> value.entries.forEach { (k, v) ->
                flatten(v, if (prefix.isEmpty()) key(k.toString()) else "$prefix.${key(k.toString())}", into)
            }
            else -> into.putIfAbsent(prefix, value.toString())
        }
    }

    /** `spring.property-naming-strategy` ≡ `spring.propertynamingstrategy`. */
    private fun key(text: String): String = text.replace("-", "").replace("_", "").lowercase()
}
