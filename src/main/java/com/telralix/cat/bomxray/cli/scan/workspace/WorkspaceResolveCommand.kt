/*
 * Implements the workspace-resolve command. It takes the resolved containers that ScanContext
 * holds and gets a fresh WorkspaceBuilder from its provider. It gives the builder a thread count,
 * a class inspector and, unless caching is off, a Guava-backed method-body cache. It then feeds
 * the builder every container and stores the built result as the ScanContext output.
 */
package com.telralix.cat.bomxray.cli.scan.workspace

import com.google.common.cache.CacheBuilderSpec
import com.telralix.cat.bomxray.cli.scan.ScanContext
import com.telralix.cat.bomxray.cli.scan.resolve.ResolvedContainers
import com.telralix.cat.bomxray.common.text.MoreStrings
import com.telralix.cat.bomxray.java.asm.ClassInspector
import com.telralix.cat.bomxray.workspace.builder.GuavaMethodBodyCache
import com.telralix.cat.bomxray.workspace.builder.WorkspaceBuilder
import mu.KotlinLogging
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.util.concurrent.Callable
import javax.inject.Inject
import javax.inject.Provider

@Component
@Scope("prototype")
@Command(
  name = "workspace-resolve",
  mixinStandardHelpOptions = true,
  abbreviateSynopsis = true,
  showDefaultValues = true,
)
internal class WorkspaceResolveCommand(
  @Inject private val workspaceBuilderFactory: Provider<WorkspaceBuilder>,
  @Inject private val classInspectorFactory: Provider<ClassInspector>,
) : Callable<Int> {

  /**
   * The default "none" turns the method-body cache off. Any other value is parsed as a Guava
   * CacheBuilderSpec string, and a blank value falls back to the spec "softValues".
   */
  @Option(names = ["--cache"], arity = "0..1", paramLabel = "cache-spec", defaultValue = "none")
  lateinit var cache: String

  /**
   * Uses half the available processors, but never fewer than one. For example, 8 processors give
   * 4, and 1 processor gives 0, which is raised to 1.
   */
  @Option(names = ["--threads"], paramLabel = "worker thread-count")
  var threadCount: Int = Math.max(Runtime.getRuntime().availableProcessors() / 2, 1)

  companion object {
    private val log = KotlinLogging.logger {}
  }

  override
  fun call(): Int {
    val containers = ScanContext.require(ResolvedContainers::class).containers

    log.info { "Thread-count: $threadCount" }

    val builder: WorkspaceBuilder = workspaceBuilderFactory.get()
      .threadCount(threadCount)
      .inspector(classInspectorFactory.get())

    // The cache is attached only here. With "none", the builder is built without calling
    // methodBodyCache at all.
    if (cache != "none") {
      val cacheBuilderSpec =
        MoreStrings.blankToNull(cache)?.let { CacheBuilderSpec.parse(it) } ?: CacheBuilderSpec.parse("softValues")

      log.info { "Cache: $cacheBuilderSpec" }
      builder.methodBodyCache(GuavaMethodBodyCache(cacheBuilderSpec))
    }

    containers.forEach { builder.container(it) }
    ScanContext.output = builder.build()

    return 0
  }
}
