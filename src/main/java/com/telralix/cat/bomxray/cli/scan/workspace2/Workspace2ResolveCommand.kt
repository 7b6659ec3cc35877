/*
 * Implements the workspace2-resolve command. It builds a Workspace2 from the ResolvedContainers
 * held in ScanContext and passes along an optional concurrency limit and timeout. The built
 * workspace then becomes the ScanContext output.
 */
package com.telralix.cat.bomxray.cli.scan.workspace2

import com.telralix.cat.bomxray.cli.picocli.DurationTypeConverter
import com.telralix.cat.bomxray.cli.scan.ScanContext
import com.telralix.cat.bomxray.cli.scan.resolve.ResolvedContainers
import com.telralix.cat.bomxray.java.callflow2.workspace2.Workspace2Builder
import mu.KotlinLogging
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.time.Duration
import java.util.concurrent.Callable
import javax.inject.Inject
import javax.inject.Provider
import kotlin.time.DurationUnit.NANOSECONDS
import kotlin.time.DurationUnit.SECONDS
import kotlin.time.toDuration

@Component
@Scope("prototype")
@Command(
  name = "workspace2-resolve",
  mixinStandardHelpOptions = true,
  abbreviateSynopsis = true,
  showDefaultValues = true,
)
internal class Workspace2ResolveCommand(
  @Inject private val workspaceBuilderFactory: Provider<Workspace2Builder>,
) : Callable<Int> {
  companion object {

    private val log = KotlinLogging.logger {}
  }

  @Option(
    names = ["--concurrency-limit", "--concurrency", "-C"],
    paramLabel = "limit",
    description = ["allowed concurrency limit; -1 for unlimited"],
  )
  /**
   * Always assigned to the builder, even when null. Timeout differs: it is only set when the
   * option is given.
   */
  var concurrencyLimit: Int? = null

  @Option(
    names = ["--timeout"],
    paramLabel = "name",
    converter = [DurationTypeConverter::class],
  )
  var timeout: Duration? = null

  override fun call(): Int {
    val containers = ScanContext.require(ResolvedContainers::class).containers

    val builder: Workspace2Builder = workspaceBuilderFactory.get()
      .containers(containers)

    builder.concurrencyLimit = concurrencyLimit
    // Converts the java.time.Duration to a Kotlin Duration by adding whole seconds and the nano
    // part. For example, 1.5 s has seconds 1 and nano 500000000, giving 1s + 500ms. Without
    // --timeout, the builder's timeout is left untouched.
    timeout?.let {
      @Suppress("WrongTimeUnit")
      builder.timeout = it.seconds.toDuration(SECONDS) + it.nano.toDuration(NANOSECONDS)
    }

    val workspace = builder.build()

    ScanContext.output = workspace

    return 0
  }
}
