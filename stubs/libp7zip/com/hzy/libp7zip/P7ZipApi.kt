/*
 * Stand-in for com.hzy.libp7zip (p7zip for Android), which no registry serves: it runs the 7z
 * command lines the launcher gives it ("7z x '<archive>' '-o<dir>' -aoa") in Java, with Apache
 * commons-compress (and org.tukaani xz for LZMA), and returns 7z's exit code.
 */
package com.hzy.libp7zip

import java.io.File
import org.apache.commons.compress.archivers.sevenz.SevenZFile

object P7ZipApi {

    /** 7z's exit codes: no error, fatal error, command line error */
    private const val OK = 0
    private const val FATAL = 2
    private const val USAGE = 7

    /**
     * Runs `7z x <archive> -o<dir> [-aoa]`: extracts every entry of the archive into the dir,
     * overwriting what is there.
     */
    @JvmStatic
    fun executeCommand(command: String): Int {
        val args = Regex("'([^']*)'|(\\S+)").findAll(command).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
        if (args.size < 3 || args[0] != "7z" || args[1] != "x") return USAGE
        val archive = File(args[2])
        val outDir = File(args.firstOrNull { it.startsWith("-o") }?.substring(2) ?: ".")
        return try {
            SevenZFile.builder().setFile(archive).get().use { sevenZ ->
                for (entry in sevenZ.entries) {
                    val target = File(outDir, entry.name)
                    if (entry.isDirectory) {
                        target.mkdirs()
                        continue
                    }
                    target.parentFile?.mkdirs()
                    sevenZ.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                }
            }
            OK
        } catch (e: Exception) {
            FATAL
        }
    }
}
