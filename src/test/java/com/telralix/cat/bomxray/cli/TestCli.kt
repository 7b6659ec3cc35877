/*
 * Gives the CLI tests two things: an in-process run of the Spring Boot application with captured
 * standard streams, and fixtures in the form of compiled jars and file-based Maven repositories.
 * run swaps the process-wide System streams for the whole run and restores them in finally.
 * Because those streams are shared by the whole process, tests that call run must not run
 * concurrently.
 */
package com.telralix.cat.bomxray.cli

import org.slf4j.event.Level
import org.springframework.boot.SpringApplication
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import javax.tools.ToolProvider

/**
 * Runs the program as main joins it, and makes fixtures for it.
 */
object TestCli {
  /**
   * code is the Spring exit code; out and err hold all text written to System.out and System.err
   * during the run.
   */
  data class Result(val code: Int, val out: String, val err: String)

  fun run(vararg args: String, stdin: String = ""): Result {
    /**
     * The original streams are saved first so the finally block can put them back even when the
     * application throws.
     */
    val (out, err, input) = Triple(System.out, System.err, System.`in`)
    val outBytes = ByteArrayOutputStream()
    val errBytes = ByteArrayOutputStream()
    /**
     * Autoflush makes printed text reach the byte buffer before it is turned into the Result.
     */
    System.setOut(PrintStream(outBytes, true))
    System.setErr(PrintStream(errBytes, true))
    /**
     * stdin defaults to empty, so a command that reads input sees end of stream at once.
     */
    System.setIn(ByteArrayInputStream(stdin.toByteArray()))
    /**
     * The INFO level lets the INFO log lines that tests search for in err be emitted.
     */
    Logging.setLevel(Level.INFO)
    try {
      val context = SpringApplication.run(Application::class.java, *args)
      // exit closes the context and returns its exit code. If run throws, no Result is built and
      // the exception reaches the test.
      val code = SpringApplication.exit(context)
      return Result(code, outBytes.toString(), errBytes.toString())
    } finally {
      System.setOut(out)
      System.setErr(err)
      System.setIn(input)
    }
  }

  /**
   * Compiles the Java sources (path to text) and jars the classes as [jar].
   */
  fun jar(jar: File, sources: Map<String, String>): File {
    // Sources go into "<jar>.src" and classes into "<jar>.classes" next to the jar. Both
    // directories remain after the jar is written, and a test reads the classes directory as
    // input.
    val src = File(jar.parentFile, jar.name + ".src").apply { mkdirs() }
    val files = sources.map { (path, text) -> File(src, path).apply { parentFile.mkdirs(); writeText(text) } }
    val classes = File(jar.parentFile, jar.name + ".classes").apply { mkdirs() }
    val args = listOf("-d", classes.path) + files.map { it.path }
    // getSystemJavaCompiler needs a JDK. Any compile error makes check throw
    // IllegalStateException.
    check(ToolProvider.getSystemJavaCompiler().run(null, null, null, *args.toTypedArray()) == 0)
    JarOutputStream(jar.outputStream()).use { out ->
      classes.walkTopDown().filter { it.isFile }.forEach {
        // invariantSeparatorsPath uses '/', so for example classes/b/B.class becomes the entry
        // "b/B.class" on any OS.
        out.putNextEntry(JarEntry(it.relativeTo(classes).invariantSeparatorsPath))
        out.write(it.readBytes())
      }
    }
    return jar
  }

  /**
   * Puts [jar] and a pom declaring [dependencies] ("group:artifact:version") into the file
   * repository [repo], in the Maven layout.
   */
  fun deploy(repo: File, group: String, artifact: String, version: String, jar: File, dependencies: List<String> = emptyList()) {
    // For example, group org.ex, artifact a and version 1.0 give org/ex/a/1.0 containing a-1.0.jar
    // and a-1.0.pom.
    val dir = File(repo, "${group.replace('.', '/')}/$artifact/$version").apply { mkdirs() }
    jar.copyTo(File(dir, "$artifact-$version.jar"), overwrite = true)
    val deps = dependencies.joinToString("") {
      // A dependency string with fewer than three ':' parts makes the destructuring throw.
      val (g, a, v) = it.split(':')
      "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version></dependency>"
    }
    // The pom has no packaging element, and no checksum or metadata files are written next to it.
    File(dir, "$artifact-$version.pom").writeText(
      "<project><modelVersion>4.0.0</modelVersion><groupId>$group</groupId><artifactId>$artifact</artifactId>" +
        "<version>$version</version><dependencies>$deps</dependencies></project>"
    )
  }
}
