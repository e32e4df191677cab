/*
 * Reads and writes UTF-8 files by path, using the SHA-256 hex of a file's bytes as its version.
 * read returns the text with that version. save either creates a new file, or overwrites one only
 * while its current bytes still hash to the version the caller read.
 */
package com.altatix.codewriter

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.HexFormat

/** Reads and saves files of the open folder, refusing to overwrite a change it has not seen. */
class CodeWriter {
    /** A file's text and the version it was read at. */
    data class Versioned(val text: String, val version: String)

    fun read(path: String): Versioned {
        val bytes = Files.readAllBytes(Path.of(path))
        return Versioned(String(bytes, Charsets.UTF_8), version(bytes))
    }

    /**
     * Writes [text] to [path]. A null [version] creates the file and refuses one that exists; otherwise the
     * file must still be at [version].
     */
    fun save(path: String, text: String, version: String?, author: Author) {
        val file = Path.of(path)
        val bytes = text.toByteArray(Charsets.UTF_8)
        if (version == null) {
            file.parent?.let(Files::createDirectories)
            // CREATE_NEW makes the write fail when the file exists, so a null version never
            // overwrites; missing parent folders are created first.
            Files.write(file, bytes, StandardOpenOption.CREATE_NEW)
            return
        }
        // The check and the write share this writer's lock, so two saves through the same instance
        // cannot both pass against one version. A failed check throws IllegalStateException and
        // leaves the file untouched.
        synchronized(this) {
            check(Files.exists(file) && version(Files.readAllBytes(file)) == version) {
                "$path changed since it was read; ${author.name.lowercase()} changes were not saved."
            }
            Files.write(file, bytes, StandardOpenOption.TRUNCATE_EXISTING)
        }
    }

    private fun version(bytes: ByteArray): String =
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
}
