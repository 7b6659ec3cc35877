/*
 * End-to-end tests of the command line through TestCli.run, which yields the exit code, stdout and
 * stderr of one invocation. They cover help, version output, verbosity levels, -D properties as
 * option defaults, batch files and stdin, and compress-file. Each test gets a fresh temporary
 * directory for its inputs and outputs.
 */
package com.telralix.cat.bomxray.cli

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.time.Year
import java.util.zip.GZIPInputStream

class ApplicationTest {
  @TempDir
  lateinit var dir: File

  @Test
  fun `help prints usage with the verbosity heading`() {
    // No arguments, top-level --help and subcommand --help must all exit 0 and print the same
    // usage sections.
    for (args in listOf(arrayOf(), arrayOf("--help"), arrayOf("scan", "--help"))) {
      val result = TestCli.run(*args)
      assertEquals(0, result.code)
      assertTrue(result.out.contains("Usage: bomxray"), result.out)
      assertTrue(result.out.contains("Verbosity:"), result.out)
    }
  }

  @Test
  fun `version prints build information, -V logs it and goes on`() {
    val version = TestCli.run("--version")
    assertEquals(0, version.code)
    assertTrue(version.out.contains("bomxray\n"), version.out)
    assertTrue(Regex("""v\S+ \(\d{4}-\d\d-\d\dT[\d:]+Z, \S+\)""").containsMatchIn(version.out), version.out)
    assertTrue(version.out.contains("Copyright (c) ${Year.now()}-present"), version.out)

    // -V logs environment lines to stderr but still runs the scan command, hence exit 0.
    val shown = TestCli.run("-V", "scan")
    assertEquals(0, shown.code)
    listOf("BOM-Xray v", "Java: ", "OS: ", "User: ", "Processor: ", "Memory: ", "CWD: ", "TMP: ").forEach {
      assertTrue(shown.err.contains(it), it)
    }
  }

  @Test
  fun `verbosity picks what is logged, on stderr`() {
    // "Context cleared" is logged only at debug level, so it appears with --debug and not at the
    // default level.
    assertTrue(TestCli.run("--debug", "scan").err.contains("Context cleared"))
    assertFalse(TestCli.run("scan").err.contains("Context cleared"))
    val input = File(dir, "in.txt").apply { writeText("text") }
    assertTrue(TestCli.run("scan", "compress-file", "$input", "$dir/a.gz").err.contains("Compressed"))
    val quiet = TestCli.run("--quiet", "scan", "compress-file", "$input", "$dir/b.gz")
    // --quiet silences even the "Compressed" line that the default level shows, leaving both
    // streams empty.
    assertEquals("", quiet.err + quiet.out)
  }

  @Test
  fun `properties give option defaults, but not with help`() {
    val key = "bomxray.scan.store-local.base-directory"
    try {
      val result = TestCli.run("-D", "$key=$dir", "scan", "store-local")
      assertEquals(0, result.code)
      assertTrue(result.err.contains("Base directory: ${dir.canonicalPath}"), result.err)
      // Cleared before the help run, so the null check below shows that --help does not set the
      // property.
      System.clearProperty(key)
      TestCli.run("-D", "$key=$dir", "--help")
      assertNull(System.getProperty(key))
    } finally {
      // System properties are JVM-wide, so the key is cleared even when an assertion fails.
      System.clearProperty(key)
    }
  }

  @Test
  fun `batch runs the lines of a file or stdin as one invocation`() {
    val input = File(dir, "in.txt").apply { writeText("batch text") }
    // One argument per line, so this file runs as the single invocation: scan compress-file input
    // output.
    val commands = File(dir, "commands.txt").apply { writeText("scan\ncompress-file\n$input\n$dir/out.gz\n") }
    assertEquals(0, TestCli.run("batch", "$commands").code)
    assertEquals("batch text", GZIPInputStream(File(dir, "out.gz").inputStream()).reader().readText())

    // "-" makes batch read its lines from stdin.
    assertEquals(0, TestCli.run("batch", "-", stdin = "scan\ncompress-file\n$input\n$dir/stdin.gz\n").code)
    assertTrue(File(dir, "stdin.gz").isFile)
  }

  @Test
  fun `compress-file gzips, and fails on a missing input`() {
    val input = File(dir, "in.txt").apply { writeText("a".repeat(1000)) }
    val result = TestCli.run("scan", "compress-file", "$input", "$dir/out.gz")
    assertEquals(0, result.code)
    // 1000 identical bytes; the ratio is printed with exactly two decimals.
    assertTrue(Regex("""Compressed 1000 to \d+ bytes \(\d+\.\d\d%\)""").containsMatchIn(result.err), result.err)
    assertEquals("a".repeat(1000), GZIPInputStream(File(dir, "out.gz").inputStream()).reader().readText())

    val missing = TestCli.run("scan", "compress-file", "$dir/missing.txt", "$dir/missing.gz")
    // A missing input gives a nonzero exit and an error naming the file.
    assertNotEquals(0, missing.code)
    assertTrue(missing.err.contains("missing.txt"), missing.err)
  }
}
