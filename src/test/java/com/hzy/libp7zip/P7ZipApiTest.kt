package com.hzy.libp7zip

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** The 7z command lines UpdateFilesService gives the P7ZipApi stand-in */
class P7ZipApiTest {

    private val archive = File(System.getProperty("stubs.dir", "../stubs"), "backend/data/CRMP/v1/files/archive/9/game_files_9.7z")

    @Test
    fun extractsTheArchiveIntoTheFolderOverwriting() {
        val out = Files.createTempDirectory("7z").toFile()
        val ini = File(out, "data/com.rockstargames.crmp/files/SAMP/samp_settings.ini")
        ini.parentFile.mkdirs()
        ini.writeText("old")
        assertEquals(0, P7ZipApi.executeCommand("7z x '${archive.path}' '-o${out.path}/' -aoa"))
        assertEquals("[samp]", ini.readLines()[1])
        out.deleteRecursively()
    }

    @Test
    fun aMissingOrBadArchiveFails() {
        val out = Files.createTempDirectory("7z").toFile()
        assertNotEquals(0, P7ZipApi.executeCommand("7z x '${out.path}/none.7z' '-o${out.path}/' -aoa"))
        val bad = File(out, "bad.7z").apply { writeText("not an archive") }
        assertNotEquals(0, P7ZipApi.executeCommand("7z x '${bad.path}' '-o${out.path}/' -aoa"))
        out.deleteRecursively()
    }
}
