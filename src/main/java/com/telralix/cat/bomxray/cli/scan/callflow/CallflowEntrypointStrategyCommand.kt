/*
 * Picks the methods the callflow analysis will start from. The user gives a strategy name and,
 * optionally, namespaces. The command builds the matching strategy, restricts it to those
 * namespaces and applies it to the Workspace2 from ScanContext. The resulting method list is
 * wrapped in EntryPoints and set as the context output. CallflowAnalyzeCommand then requires it by
 * that type, so this command must come before callflow-analyze on the command line.
 */
package com.telralix.cat.bomxray.cli.scan.callflow

import com.telralix.cat.bomxray.cli.scan.ScanContext
import com.telralix.cat.bomxray.java.callflow2.entrypoint.AccessibleConcreteEntrypointStrategy
import com.telralix.cat.bomxray.java.callflow2.entrypoint.AllEntrypointStrategy
import com.telralix.cat.bomxray.java.callflow2.entrypoint.ConcreteEntrypointStrategy
import com.telralix.cat.bomxray.java.callflow2.entrypoint.JavaMainEntrypointStrategy
import com.telralix.cat.bomxray.java.callflow2.entrypoint.NamespaceEntrypointStrategy
import com.telralix.cat.bomxray.java.callflow2.entrypoint.PublicConcreteEntrypointStrategy
import com.telralix.cat.bomxray.java.callflow2.workspace2.Workspace2
import mu.KotlinLogging
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import picocli.CommandLine
import java.util.concurrent.Callable

@Component
@Scope("prototype")
@CommandLine.Command(
  name = "callflow-entrypoint-strategy",
  mixinStandardHelpOptions = true,
  abbreviateSynopsis = true,
  showDefaultValues = true,
)
class CallflowEntrypointStrategyCommand : Callable<Int> {
  /**
   * Each constant holds a factory lambda instead of a shared instance, so every run gets a new
   * strategy object and namespace settings are not carried over between runs.
   */
  enum class Strategy(val factory: () -> NamespaceEntrypointStrategy) {
    CONCRETE({ ConcreteEntrypointStrategy() }),
    PUBLIC_CONCRETE({ PublicConcreteEntrypointStrategy() }),
    ACCESSIBLE_CONCRETE({ AccessibleConcreteEntrypointStrategy() }),
    ALL({ AllEntrypointStrategy() }),
    JAVA_MAIN({ JavaMainEntrypointStrategy() }),
  }

  /**
   * This is a required single positional value; picocli matches it against the constant names of
   * Strategy.
   */
  @CommandLine.Parameters(
    paramLabel = "strategy",
    index = "0",
    arity = "1",
  )
  lateinit var strategy: Strategy

  @CommandLine.Option(
    names = ["--namespace", "-n"],
    paramLabel = "namespace",
    arity = "*",
  )
  /**
   * With arity "*", one --namespace can take several values or none; if the option is left out,
   * the list stays empty.
   */
  var namespaces: List<String> = emptyList()

  override fun call(): Int {
    log.info { "Strategy: ${strategy.name}, Namespaces: $namespaces" }

    val workspace = ScanContext.require(Workspace2::class)

    // The namespaces must be set before create so they take effect for this workspace.
    val entrypointStrategy = strategy.factory().apply { setNamespaces(namespaces) }

    val methods = entrypointStrategy.create(workspace)

    log.info { "${methods.size} entry-points"}
    // This check skips walking the whole method list when debug logging is off.
    if (log.isDebugEnabled) {
      methods.forEach {
        log.debug { "  $it" }
      }
    }

    // Stored under the EntryPoints class, which is the key CallflowAnalyzeCommand requires.
    ScanContext.output = EntryPoints(methods)

    return 0
  }

  companion object {
    private val log = KotlinLogging.logger {}
  }
}
