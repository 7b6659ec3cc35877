/*
 * Runs the callflow analysis. It reads the Workspace2 and the EntryPoints that earlier subcommands
 * stored in ScanContext. It then applies any concurrency or timeout options to the injected
 * Callflow2Factory and builds a callflow with the chosen algorithm. The callflow becomes the
 * context output, and its graph is also stored under the Graph key for export steps. If either
 * input is missing, require fails with an error before anything runs.
 */
package com.telralix.cat.bomxray.cli.scan.callflow

import com.telralix.cat.bomxray.cli.picocli.DurationTypeConverter
import com.telralix.cat.bomxray.cli.scan.ScanContext
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.java.callflow2.Callflow2Factory
import com.telralix.cat.bomxray.java.callflow2.CallflowAlgorithm
import com.telralix.cat.bomxray.java.callflow2.workspace2.Workspace2
import mu.KotlinLogging
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import picocli.CommandLine
import java.time.Duration
import java.util.concurrent.Callable
import javax.inject.Inject
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Component
@Scope("prototype")
@CommandLine.Command(
  name = "callflow-analyze",
  mixinStandardHelpOptions = true,
  abbreviateSynopsis = true,
  showDefaultValues = true,
)
class CallflowAnalyzeCommand(
  @Inject private val callflowFactory: Callflow2Factory,
) : Callable<Int> {
  @CommandLine.Option(
    names = ["--algorithm"],
    paramLabel = "name",
  )
  /**
   * RTA_PLUS is used when --algorithm is not given.
   */
  var algorithm: CallflowAlgorithm = CallflowAlgorithm.RTA_PLUS

  @CommandLine.Option(
    names = ["--concurrency-limit", "--concurrency", "-C"],
    paramLabel = "limit",
    description = ["allowed concurrency limit; -1 for unlimited"],
  )
  /**
   * Null means the option was not given, and the factory keeps its own setting.
   */
  var concurrencyLimit: Int? = null

  @CommandLine.Option(
    names = ["--timeout"],
    paramLabel = "name",
    converter = [DurationTypeConverter::class],
  )
  var timeout: Duration? = null

  override fun call(): Int {
    val workspace = ScanContext.require(Workspace2::class)
    val entryPoints = ScanContext.require(EntryPoints::class).methods

    // Only options the user actually set overwrite the factory's values.
    concurrencyLimit?.let {
      callflowFactory.concurrencyLimit = it
    }

    // Rebuilds the Kotlin duration from its parts; for example, 1.5 seconds becomes 1 second plus
    // 500000000 nanoseconds.
    timeout?.let {
      callflowFactory.timeout =
        it.seconds.toDuration(DurationUnit.SECONDS) + it.nano.toDuration(DurationUnit.NANOSECONDS)
    }

    val callflow = callflowFactory.create(algorithm, workspace, entryPoints)

    // The output setter stores the callflow under its runtime class and records that class as the
    // current output.
    ScanContext.output = callflow
    // The graph is stored under an explicit Graph key so later commands can require it by that
    // type.
    ScanContext.put(Graph::class, callflow.graph)

    return 0
  }

  companion object {
    private val log = KotlinLogging.logger {}
  }
}
