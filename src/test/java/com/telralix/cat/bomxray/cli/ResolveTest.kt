/*
 * Runs the scan command's resolve-files and resolve-artifact steps end to end through TestCli,
 * using small compiled jars and file-based Maven repositories in a per-test temporary directory.
 * Each test checks the exit code and the stderr log text. It then reads what the run left in
 * ScanContext: ResolvedContainers for class counts and, for artifacts, ResolvedClasspath. Those
 * later reads rely on ScanContext still holding the run's values after TestCli.run returns.
 */
package com.telralix.cat.bomxray.cli

import com.telralix.cat.bomxray.cli.scan.ScanContext
import com.telralix.cat.bomxray.cli.scan.resolve.ResolvedContainers
import com.telralix.cat.bomxray.common.PackageUrlHelper
import com.telralix.cat.bomxray.maven.ResolvedClasspath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ResolveTest {
  @TempDir
  lateinit var dir: File

  /**
   * Each fixture jar holds two classes, the named class and its nested Inner, so class counts come
   * in pairs. TestCli.jar also leaves a "<name>.jar.classes" directory next to the jar, and the
   * first test uses it as a directory input.
   */
  private fun jar(name: String, cls: String) =
    TestCli.jar(File(dir, "$name.jar"), mapOf("$name/$cls.java" to "package $name; public class $cls { class Inner {} }"))

  private fun classCount() = ScanContext.require(ResolvedContainers::class).containers.sumOf { c ->
    var n = 0
    c.forEachClass { n++ }
    n
  }

  /**
   * repo names a local repository directory under the temp dir, so runs with different names keep
   * separate local caches.
   */
  private fun resolve(repo: String, vararg args: String) =
    TestCli.run("scan", "resolve-artifact", "--repodir", File(dir, repo).path, *args)

  @Test
  fun `resolve-files reads a jar, a jar inside a zip and a directory`() {
    val inner = jar("b", "B")
    val zip = File(dir, "dist.zip")
    // The zip holds b's jar as the entry lib/b.jar, so resolve-files has to open a jar nested
    // inside an archive.
    ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("lib/b.jar")); it.write(inner.readBytes()) }
    jar("c", "C")

    val result = TestCli.run("scan", "resolve-files", jar("a", "A").path, zip.path, File(dir, "c.jar.classes").path)
    assertEquals(0, result.code, result.err)
    // The three inputs are a.jar, dist.zip and the c classes directory, giving 3 files and 3 × 2 =
    // 6 classes.
    assertTrue(result.err.contains("Including 3 files"), result.err)
    assertEquals(6, classCount())
  }

  @Test
  fun `resolve-artifact resolves the root, or with --transitive its dependencies from two repositories`() {
    val (one, two) = File(dir, "one") to File(dir, "two")
    TestCli.deploy(one, "org.ex", "a", "1.0", jar("a", "A"), listOf("org.ex:b:1.0"))
    TestCli.deploy(two, "org.ex", "b", "1.0", jar("b", "B"))

    // Without --transitive only the root a is resolved, even though its pom declares b, and b
    // exists only in repository two, which is not given here.
    val alone = resolve("repo", "--remoteurl", one.toURI().toString(), "pkg:maven/org.ex/a@1.0")
    assertEquals(0, alone.code, alone.err)
    assertTrue(alone.err.contains("Resolved 1 artifacts") && alone.err.contains("org.ex:a:jar:1.0"), alone.err)
    // The root artifact is copied into the --repodir local repository in Maven layout.
    assertTrue(File(dir, "repo/org/ex/a/1.0/a-1.0.jar").isFile)

    // Both remotes are needed here, because a comes from one and its dependency b from two. The
    // type=jar qualifier names the same jar type the first run resolved.
    val all = resolve("repo", "--remoteurl", one.toURI().toString(), "--remoteurl", two.toURI().toString(),
      "--transitive", "pkg:maven/org.ex/a@1.0?type=jar")
    assertEquals(0, all.code, all.err)
    val classpath = ScanContext.require(ResolvedClasspath::class)
    assertEquals(listOf("a", "b"), classpath.artifacts.map { it.artifactId })
    val containers = ScanContext.require(ResolvedContainers::class).containers
    assertEquals(listOf("a", "b").map { PackageUrlHelper.maven("org.ex", it, "1.0", "jar", null) }, containers.map { it.coordinates })
    // a and b contribute two classes each, giving 4.
    assertEquals(4, classCount())
  }

  @Test
  fun `a snapshot resolves only with --snapshots`() {
    val remote = File(dir, "remote")
    TestCli.deploy(remote, "org.ex", "s", "1.0-SNAPSHOT", jar("s", "S"))
    val args = arrayOf("--remoteurl", remote.toURI().toString(), "pkg:maven/org.ex/s@1.0-SNAPSHOT")

    // Without --snapshots the 1.0-SNAPSHOT version is not resolved and the run fails. The "off"
    // and "on" runs use separate local repositories, so the second run starts without a cached
    // copy.
    assertNotEquals(0, resolve("off", *args).code)
    // deploy writes no checksum files, so the IGNORE checksum policy keeps their absence from
    // failing the download.
    val on = resolve("on", "--snapshots", "--snapshots-update-policy", "ALWAYS", "--snapshots-checksum-policy", "IGNORE", *args)
    assertEquals(0, on.code, on.err)
    assertTrue(on.err.contains("Resolved 1 artifacts"), on.err)
  }

  @Test
  fun `a malformed purl is a usage error, a missing artifact fails with the resolver's message`() {
    val url = File(dir, "empty").apply { mkdirs() }.toURI().toString()
    // The purl lacks the "pkg:" scheme, so the run exits with usage code 2.
    assertEquals(2, resolve("repo", "--remoteurl", url, "maven/org.ex/a@1.0").code)

    // The empty directory is a reachable remote that holds nothing, so resolution itself fails and
    // its message reaches stderr.
    val missing = resolve("repo", "--remoteurl", url, "pkg:maven/org.ex/a@1.0")
    assertNotEquals(0, missing.code)
    assertTrue(missing.err.contains("Could not find artifact org.ex:a:jar:1.0"), missing.err)
  }
}
