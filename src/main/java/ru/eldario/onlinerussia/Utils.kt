/*
 * Computes a file's MD5 as lowercase hex by streaming it through an 8 KB buffer, so the whole file
 * is never held in memory. Any failure yields null.
 */
package ru.eldario.onlinerussia

import java.io.File
import java.security.MessageDigest

object Utils {

    /**
     * Hex MD5 of the file, or null when it can't be read
     */
    fun fileToMD5(filePath: String): String? = try {
        val digest = MessageDigest.getInstance("MD5")
        File(filePath).inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read = input.read(buffer)
            while (read != -1) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        // Each byte is padded to two hex digits, so 0x0a gives "0a" and -1 gives "ff".
        digest.digest().joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        null
    }
}
