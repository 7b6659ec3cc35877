/*
 * Tests workspace-resolve, workspace-store and workspace-load through store-local, and
 * json-export, all on one compiled jar holding a small type hierarchy. Runs are compared through
 * the workspace-explain log lines that explain pulls out of stderr, so two runs count as equal
 * when that text matches line for line. The fixture has an interface, an abstract class with a
 * concrete subclass, a class with a native method, and a TimerTask subclass whose JDK supertype
 * shows up under phantoms.
 */
package com.telralix.cat.bomxray.cli

import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class WorkspaceTest {
  @TempDir
  lateinit var dir: File

  /**
   * Each call recompiles and overwrites x.jar in the temp dir, and the store test later deploys
   * that same file.
   */
  private fun fixture() = TestCli.jar(File(dir, "x.jar"), mapOf(
    "demo/Shape.java" to "package demo; public interface Shape { double area(); }",
    "demo/Square.java" to "package demo; public class Square implements Shape { public double area() { return 1; } public native void poke(); }",
    "demo/Circle.java" to "package demo; public abstract class Circle implements Shape { public abstract double radius(); public double area() { return radius(); } }",
    "demo/Disc.java" to "package demo; public class Disc extends Circle { public double radius() { return 2; } }",
    "demo/Task.java" to "package demo; public class Task extends java.util.TimerTask { public void run() { System.out.println(new Square().area()); } }",
  ))

  /** The workspace-explain lines of a run, which must succeed. */
  private fun explain(vararg args: String): List<String> {
    // workspace-explain is appended as the last step, so it reports the state built by the steps
    // before it.
    val result = TestCli.run("scan", *args, "workspace-explain")
    assertEquals(0, result.code, result.err)
    // Only lines logged by WorkspaceExplainCommand are kept, with the logger prefix cut off and
    // the leading indentation left in place.
    return result.err.lines().filter { "WorkspaceExplainCommand - " in it }.map { it.substringAfter("WorkspaceExplainCommand - ") }
  }

  @Test
  fun `workspace-resolve builds the hierarchy and phantoms, with or without threads and cache`() {
    val jar = fixture().path
    val lines = explain("resolve-files", jar, "workspace-resolve")
    // The indentation is part of what is checked: for example, "  demo.Disc" is an entry, and its
    // four-space lines show Disc extending Circle and then Object.
    for (line in listOf("9 entries:", "  demo.Disc", "    extends-chain: demo.Circle, java.lang.Object", "    implements-chain: demo.Shape",
        "    extends: java.util.TimerTask", "4 phantoms:", "  java.util.TimerTask", "      out:Ljava/io/PrintStream;", "      println(D)V")) {
      assertTrue(line in lines, line)
    }
    // Square and Circle both implement Shape directly; the regex accepts them in either order.
    assertTrue(lines.any { it.matches(Regex("    implementors: demo.(Square|Circle), demo.(Square|Circle)")) })
    // Runs with two threads and with a cache, including a cache spec, must produce exactly the
    // plain run's lines.
    assertEquals(lines, explain("resolve-files", jar, "workspace-resolve", "--threads", "2", "--cache"))
    assertEquals(lines, explain("resolve-files", jar, "workspace-resolve", "--cache", "maximumSize=100"))
  }

  @Test
  fun `workspace-store and workspace-load round trip through a local store`() {
    val store = File(dir, "store").path
    explain("store-local", "--basedir", store, "resolve-files", fixture().path, "workspace-resolve", "workspace-store")
    // "%3A" is the percent-encoded ':' after "pkg" in the stored file name.
    assertTrue(File(store).list()!!.any { it.startsWith("pkg%3Abomxray-container") })

    val repo = File(dir, "repo")
    TestCli.deploy(repo, "demo", "x", "1.0", File(dir, "x.jar"))
    // The same jar is deployed and then resolved as a Maven artifact, so the second store and the
    // load act on an artifact-resolved container.
    val resolve = arrayOf("resolve-artifact", "--repodir", File(dir, "m2").path, "--remoteurl", "file://${repo.absolutePath}", "pkg:maven/demo/x@1.0")
    val stored = explain("store-local", "--basedir", store, *resolve, "workspace-resolve", "workspace-store")
    // Loading from the store, without workspace-resolve, must give the same explanation as the run
    // that stored it.
    assertEquals(stored, explain("store-local", "--basedir", store, *resolve, "workspace-load"))

    // Without store-local no store is set, so both steps fail with the missing-key message.
    for (job in listOf("workspace-load", "workspace-store")) {
      val result = TestCli.run("scan", *resolve, job)
      assertNotEquals(0, result.code)
      assertTrue("Missing value for key" in result.err, result.err)
    }
  }

  @Test
  fun `json-export writes the workspace as JSON and fails with nothing before it`() {
    val result = TestCli.run("scan", "resolve-files", fixture().path, "workspace-resolve", "json-export", "-")
    assertEquals(0, result.code, result.err)
    val entries = ObjectMapper().readTree(result.out)["entries"]
    // Index 0 of Disc's supers is its superclass, Circle.
    assertEquals("demo.Circle", entries["demo.Disc"]["supers"][0].asText())

    // json-export with no earlier step has nothing to export and fails.
    val failed = TestCli.run("scan", "json-export")
    assertNotEquals(0, failed.code)
    assertTrue("Missing value for key" in failed.err, failed.err)
  }
}
