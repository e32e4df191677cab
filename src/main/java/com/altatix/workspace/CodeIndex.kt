/*
 * Lists and reads the files of a folder that may be switched at any time. Each method reads root
 * once into a local, so a switch mid-call cannot mix two folders. tree walks the folder and
 * returns relative '/'-joined paths, and file reads one file's bytes relative to the root.
 */
package com.altatix.workspace

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.relativeTo

/** The open folder: its files, listed up to a cap, and their bytes. */
class CodeIndex(
    /** The open folder; null when none is open. The program may switch it at any time. */
    @Volatile var root: Path?,
) {
    /** The folder's files as '/'-separated paths relative to [root], sorted, and whether the cap cut the list. */
    data class Inventory(val files: List<String>, val truncated: Boolean)

    fun tree(): Inventory {
        val root = root ?: return Inventory(emptyList(), false)
        val files = Files.walk(root).use { paths ->
            paths.filter { it.isRegularFile() }
                .map { it.relativeTo(root).joinToString("/") }
                .limit(MAX_FILES + 1L)
                .toList()
        }
        /**
         * Taking one more than the cap shows whether the folder has more. With 50,001 files found,
         * the first 50,000 in walk order are kept and truncated is true; sorting happens after the
         * cut, so walk order decides which files remain.
         */
        return Inventory(files.take(MAX_FILES).sorted(), files.size > MAX_FILES)
    }

    fun file(path: String): ByteArray {
        val root = root ?: throw IllegalStateException("No folder is open.")
        // A missing root throws IllegalStateException; read errors from Files propagate to the
        // caller.
        return Files.readAllBytes(root.resolve(path))
    }

    private companion object {
        const val MAX_FILES = 50_000
    }
}
