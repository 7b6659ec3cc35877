/*
 * Tests the call-flow commands against small Java sources that TestCli.jar compiles into a jar.
 * Each check chains commands after resolve-files and workspace2-resolve. reachable parses the JSON
 * that json-export writes to stdout, while graph reads the document written to a file. In the
 * demo, main calls through the Greeter interface on a Loud instance, calls Util statically and
 * takes a method reference to Lib.log2. Quiet.greet, App.unused and Lib.vuln are never reached
 * from main.
 */
package com.telralix.cat.bomxray.cli

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class CallflowTest {
  @TempDir
  lateinit var dir: File

  /**
   * Quiet is never instantiated and App.unused is never called, so Lib.vuln, their only caller
   * target, stays unreached.
   */
  private val demo = mapOf(
    "demo/App.java" to "package demo; public class App { public static void main(String[] a) { Greeter g = new Loud(); g.greet(); Util.help(); Runnable r = Lib::log2; r.run(); } public static void unused() { Lib.vuln(); } private void secret() {} }",
    "demo/Greeter.java" to "package demo; public interface Greeter { void greet(); }",
    "demo/Loud.java" to "package demo; public class Loud implements Greeter { public void greet() { Lib.log(); } }",
    "demo/Quiet.java" to "package demo; public class Quiet implements Greeter { public void greet() { Lib.vuln(); } }",
    "demo/Lib.java" to "package demo; public class Lib { public static void log() {} public static void log2() {} public static void vuln() {} }",
    "demo/Util.java" to "package demo; class Util { static void help() {} protected void prot() {} }",
    "demo/sub/Base.java" to "package demo.sub; public abstract class Base { public abstract void m(); }",
  )

  /**
   * Rebuilds the jar in the temporary directory on every call; args continue the chain after
   * workspace2-resolve.
   */
  private fun scan(vararg args: String, sources: Map<String, String> = demo): TestCli.Result {
    val jar = TestCli.jar(File(dir, "demo.jar"), sources)
    return TestCli.run("scan", "resolve-files", jar.path, "workspace2-resolve", *args)
  }

  private fun reachable(vararg args: String, sources: Map<String, String> = demo): Set<String> {
    // Extra args after callflow-reachable-methods are signatures to keep; "-" sends the export to
    // stdout.
    val result = scan("callflow-entrypoint-strategy", "JAVA_MAIN", "callflow-analyze", "callflow-reachable-methods", *args, "json-export", "-", sources = sources)
    assertEquals(0, result.code, result.err)
    return jacksonObjectMapper().readTree(result.out)["signatures"].map { it.asText() }.toSet()
  }

  /** Runs the steps after callflow-analyze; the last writes the graph document to out. */
  private fun graph(vararg args: String): Pair<Set<String>, Set<String>> {
    val out = File(dir, "out.json")
    // The file path is appended as the argument of the last step in args.
    assertEquals(0, scan("callflow-entrypoint-strategy", "JAVA_MAIN", "callflow-analyze", *args, out.path).code)
    val json = jacksonObjectMapper().readTree(out)
    return json["nodes"].map { it["id"].asText() }.toSet() to json["edges"].map { "${it["source"].asText()} -> ${it["target"].asText()}" }.toSet()
  }

  @Test
  fun `workspace2-resolve reads the classes and fails past the timeout`() {
    val result = scan("-C", "-1", "--timeout", "30s")
    assertEquals(0, result.code, result.err)
    // Seven sources, one class each.
    assertTrue(result.err.contains("7 classes"), result.err)
    assertNotEquals(0, scan("--timeout", "0s").code)
  }

  @Test
  fun `entry-point strategies pick their methods`() {
    // Worked counts: 16 concrete methods come from App 4, Loud 2, Quiet 2, Lib 4, Util 3 and Base
    // 1. ALL adds Greeter.greet and Base.m for 18. PUBLIC_CONCRETE drops App.secret and all three
    // Util members for 12. ACCESSIBLE_CONCRETE adds back protected Util.prot for 13. "-n demo.sub"
    // gives Base's 2, and "dem" matches no package, giving 0.
    mapOf("JAVA_MAIN" to 1, "CONCRETE" to 16, "PUBLIC_CONCRETE" to 12, "ACCESSIBLE_CONCRETE" to 13, "ALL" to 18, "ALL -n demo.sub" to 2, "ALL -n dem" to 0)
      .forEach { (args, count) ->
        val result = scan("callflow-entrypoint-strategy", *args.split(" ").toTypedArray())
        assertTrue(result.err.contains(" $count entry-points"), "$args: ${result.err}")
      }
    // An unknown strategy is a usage error with exit code 2.
    assertEquals(2, scan("callflow-entrypoint-strategy", "BOGUS").code)
  }

  @Test
  fun `callflow-analyze reaches what main calls, and reachable methods filter`() {
    val all = setOf("demo.App.main([Ljava/lang/String;)V", "demo.Loud.<init>()V", "demo.Loud.greet()V", "demo.Lib.log()V", "demo.Lib.log2()V", "demo.Util.help()V")
    // Loud.greet is reached through interface dispatch on the instantiated Loud, and Lib.log2
    // through the method reference; Quiet.greet is absent because Quiet is never created.
    assertEquals(all, reachable())
    // Only the listed signatures that are reachable remain, so Lib.vuln is dropped.
    assertEquals(setOf("demo.Lib.log()V"), reachable("demo.Lib.log()V", "demo.Lib.vuln()V"))
    // Running callflow-analyze without an entry-point strategy fails with this message.
    assertTrue(scan("callflow-analyze").err.contains("Missing value for key"))
  }

  @Test
  fun `dispatch goes to types instantiated, also later, and to defaults, supers and static initialisers`() {
    // Tri is created only in late(), called after s.area(), yet Tri.area is still expected. Sq
    // does not override Shape.name, so the default is expected. Circle is never created, so its
    // methods are not. Cfg.x++ pulls in Cfg.<clinit>.
    val rta = mapOf(
      "rta/Main.java" to "package rta; public class Main { public static void main(String[] a) { Shape s = make(); s.area(); s.name(); late(); Cfg.x++; } static Shape make() { return new Sq(); } static void late() { new Tri(); } }",
      "rta/Shape.java" to "package rta; interface Shape { int area(); default String name() { return null; } }",
      "rta/Sq.java" to "package rta; class Sq implements Shape { public int area() { return 1; } }",
      "rta/Tri.java" to "package rta; class Tri extends Sq { public int area() { return super.area() + 1; } }",
      "rta/Circle.java" to "package rta; class Circle implements Shape { public int area() { return 2; } public String name() { return null; } }",
      "rta/Cfg.java" to "package rta; class Cfg { static int x = 1; }",
    )
    val expected = listOf("Main.main([Ljava/lang/String;)V", "Main.make()Lrta/Shape;", "Main.late()V", "Sq.<init>()V", "Tri.<init>()V", "Sq.area()I", "Tri.area()I", "Shape.name()Ljava/lang/String;", "Cfg.<clinit>()V")
    assertEquals(expected.map { "rta.$it" }.toSet(), reachable(sources = rta))
  }

  @Test
  fun `evidence graph holds the paths to reachable sinks only`() {
    // Both sinks are given, but only Lib.log is reachable, so the graph keeps just the path main
    // to Loud.greet to Lib.log; log2 and help are off that path.
    val (nodes, edges) = graph("callflow-method-sinks", "demo.Lib.log()V", "demo.Lib.vuln()V", "callflow-evidence-graph", "json-export")
    assertEquals(setOf("demo.App.main([Ljava/lang/String;)V", "demo.Loud.greet()V", "demo.Lib.log()V"), nodes)
    assertEquals(setOf("demo.App.main([Ljava/lang/String;)V -> demo.Loud.greet()V", "demo.Loud.greet()V -> demo.Lib.log()V"), edges)
    // With no sinks, both nodes and edges are empty.
    assertEquals(emptySet<String>() to emptySet<String>(), graph("callflow-method-sinks", "callflow-evidence-graph", "json-export"))
  }

  @Test
  fun `graph-export writes a node per reachable method and an edge per call`() {
    val (nodes, edges) = graph("graph-export")
    // The six methods that main reaches.
    assertEquals(6, nodes.size)
    // Four calls from main (Loud.<init>, greet, help, log2) plus greet calling log.
    assertEquals(5, edges.size)
  }
}
