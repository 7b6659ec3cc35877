/*
 * Tests the callflow-vulnerable-methods step against a local HTTP server started from
 * stubs/iq-server.py. The server is fed a JSON file of method signatures keyed by package URL,
 * plus the fingerprint "FP". start runs once for the class: it builds a two-artifact repository
 * where a's main calls b.vulnRead, then launches the server. Every test prefixes its steps with
 * the same transitive resolve-artifact of a, and stop kills the server. The PER_CLASS lifecycle is
 * what lets @BeforeAll and @AfterAll be instance methods filling the lateinit fields.
 */
package com.telralix.cat.bomxray.cli

import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

/**
 * callflow-vulnerable-methods against the server stand-in (stubs/iq-server.py).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class VulnerableMethodsTest {
  /**
   * The server process is started in start and destroyed in stop.
   */
  private lateinit var server: Process
  private lateinit var url: String
  /**
   * These arguments resolve a and, transitively, b; every test reuses them.
   */
  private lateinit var resolve: List<String>

  @BeforeAll
  fun start(@TempDir dir: File) {
    val b = "package demo.b; public class B { public static void vulnRead() {} public static void vulnWrite() {} }"
    // main calls only vulnRead, so no call from main reaches vulnWrite or unused.
    val a = "package demo.a; public class A { public static void main(String[] x) { demo.b.B.vulnRead(); } public static void unused() {} }"
    val repo = File(dir, "repo")
    TestCli.deploy(repo, "demo", "b", "1.0", TestCli.jar(File(dir, "b.jar"), mapOf("demo/b/B.java" to b)))
    // A compiles against B's source; its jar keeps only A's classes.
    val aJar = File(dir, "a.jar")
    // Compiling both sources together lets A's call to B compile. Copying only the demo/a/ entries
    // leaves B on the classpath solely through the b dependency.
    JarFile(TestCli.jar(File(dir, "ab.jar"), mapOf("demo/a/A.java" to a, "demo/b/B.java" to b))).use { ab ->
      JarOutputStream(aJar.outputStream()).use { out ->
        ab.entries().asSequence().filter { it.name.startsWith("demo/a/") }.forEach {
          out.putNextEntry(JarEntry(it.name))
          out.write(ab.getInputStream(it).readBytes())
        }
      }
    }
    TestCli.deploy(repo, "demo", "a", "1.0", aJar, listOf("demo:b:1.0"))
    // The "local" repository directory is shared by all tests, so later runs may find a and b
    // already cached there.
    resolve = listOf("scan", "resolve-artifact", "--transitive", "--repodir", File(dir, "local").path,
      "--remoteurl", repo.toURI().toString(), "pkg:maven/demo/a@1.0")

    val data = File(dir, "data.json").apply {
      // Signatures are keyed by package URL and written as class.method followed by a JVM
      // descriptor, e.g. demo.b.B.vulnRead()V.
      writeText("""{"pkg:maven/demo/a@1.0": ["demo.a.A.unused()V"], "pkg:maven/demo/z@1.0": ["demo.z.Z.gone()V"],
        "pkg:maven/demo/b@1.0": ["demo.b.B.vulnRead()V", "demo.b.B.vulnWrite()V"]}""")
    }
    // Port 0 lets the server choose a free port. Its stderr is discarded, so server errors show up
    // only as test failures.
    server = ProcessBuilder("python3", "stubs/iq-server.py", "--port", "0", "--data", data.path, "--fingerprint", "FP")
      .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    // readLine blocks until the server prints its first stdout line, which this code reads as the
    // chosen port number.
    url = "http://127.0.0.1:${server.inputStream.bufferedReader().readLine()}/api/v1/signatures"
  }

  @AfterAll
  fun stop() {
    server.destroy()
  }

  /**
   * Resolution and the given steps run in one scan invocation, so the steps see the resolved
   * classpath.
   */
  private fun scan(vararg steps: String) = TestCli.run(*(resolve + steps).toTypedArray())

  @Test
  fun `listed signatures of classpath components become sinks`() {
    val result = scan("callflow-vulnerable-methods", "-u", url, "-l", "FP", "json-export", "-")
    assertEquals(0, result.code, result.err)
    // Each exported signature becomes class.method with the descriptor dropped.
    val sinks = ObjectMapper().readTree(result.out)["signatures"].map { it["className"].asText() + "." + it["methodName"].asText() }
    // z is listed but not on the classpath
    assertEquals(setOf("demo.a.A.unused", "demo.b.B.vulnRead", "demo.b.B.vulnWrite"), sinks.toSet())
  }

  @Test
  fun `evidence graph leads from main to the called sink only`() {
    // The steps run in order: workspace resolution, callflow analysis from JAVA_MAIN entry points,
    // sink lookup, then the evidence graph.
    val result = scan("workspace2-resolve", "callflow-entrypoint-strategy", "JAVA_MAIN", "callflow-analyze",
      "callflow-vulnerable-methods", "-u", url, "-l", "FP", "callflow-evidence-graph", "json-export", "-")
    assertEquals(0, result.code, result.err)
    assertTrue("main" in result.out && "vulnRead" in result.out, result.out)
    // vulnWrite and unused are sinks, but no path from main reaches them, so neither name appears
    // in the graph.
    assertFalse("vulnWrite" in result.out || "unused" in result.out, result.out)
  }

  @Test
  fun `refused fingerprint and missing options fail`() {
    // "other" is not the fingerprint the server was started with, so the server answers 401 and
    // the step fails with that status in stderr.
    val refused = scan("callflow-vulnerable-methods", "-u", url, "-l", "other")
    assertNotEquals(0, refused.code)
    assertTrue("401" in refused.err && "license fingerprint not accepted" in refused.err, refused.err)
    // Leaving out -u or -l is a usage error with exit code 2.
    assertEquals(2, TestCli.run("scan", "callflow-vulnerable-methods", "-l", "FP").code)
    assertEquals(2, TestCli.run("scan", "callflow-vulnerable-methods", "-u", url).code)
  }
}
