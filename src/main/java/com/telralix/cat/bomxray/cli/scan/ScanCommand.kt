/*
 * Defines the top-level scan command, which only groups the scan subcommands. The scan command
 * itself only empties the shared ScanContext. Each subcommand reads its inputs from that context
 * and stores its results there, so later subcommands can pick them up. Because subcommands are
 * repeatable, one command line can chain steps and run some of them more than once. Example chain:
 * resolve a workspace, pick entry points, analyze callflow, then export. The order on the command
 * line matters, because each step requires values that an earlier step placed in the context.
 */
package com.telralix.cat.bomxray.cli.scan

import com.telralix.cat.bomxray.cli.scan.callflow.CallflowAnalyzeCommand
import com.telralix.cat.bomxray.cli.scan.callflow.CallflowEntrypointStrategyCommand
import com.telralix.cat.bomxray.cli.scan.callflow.CallflowEvidenceGraphCommand
import com.telralix.cat.bomxray.cli.scan.callflow.CallflowMethodSinksCommand
import com.telralix.cat.bomxray.cli.scan.callflow.CallflowReachableMethodsCommand
import com.telralix.cat.bomxray.cli.scan.callflow.CallflowVulnerableMethodsCommand
import com.telralix.cat.bomxray.cli.scan.compress.CompressFileCommand
import com.telralix.cat.bomxray.cli.scan.graph.GraphExportCommand
import com.telralix.cat.bomxray.cli.scan.json.JsonExportCommand
import com.telralix.cat.bomxray.cli.scan.resolve.ResolveArtifactCommand
import com.telralix.cat.bomxray.cli.scan.resolve.ResolveFilesCommand
import com.telralix.cat.bomxray.cli.scan.store.StoreLocalCommand
import com.telralix.cat.bomxray.cli.scan.workspace.WorkspaceExplainCommand
import com.telralix.cat.bomxray.cli.scan.workspace.WorkspaceLoadCommand
import com.telralix.cat.bomxray.cli.scan.workspace.WorkspaceResolveCommand
import com.telralix.cat.bomxray.cli.scan.workspace.WorkspaceStoreCommand
import com.telralix.cat.bomxray.cli.scan.workspace2.Workspace2ResolveCommand
import mu.KotlinLogging
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import picocli.CommandLine
import java.util.concurrent.Callable

/**
 * Prototype scope gives each lookup a new command instance, so option fields are not shared
 * between runs.
 */
@Component
@Scope("prototype")
@CommandLine.Command(
  name = "scan",
  subcommands = [
    StoreLocalCommand::class,
    ResolveArtifactCommand::class,
    ResolveFilesCommand::class,
    WorkspaceResolveCommand::class,
    WorkspaceLoadCommand::class,
    WorkspaceExplainCommand::class,
    WorkspaceStoreCommand::class,
    Workspace2ResolveCommand::class,
    CallflowAnalyzeCommand::class,
    CallflowEntrypointStrategyCommand::class,
    CallflowMethodSinksCommand::class,
    CallflowVulnerableMethodsCommand::class,
    CallflowReachableMethodsCommand::class,
    CallflowEvidenceGraphCommand::class,
    JsonExportCommand::class,
    GraphExportCommand::class,
    CompressFileCommand::class,
  ],
  subcommandsRepeatable = true,
  mixinStandardHelpOptions = true,
  abbreviateSynopsis = true,
  showDefaultValues = true,
)
/**
 * Returns exit code 0 and leaves all real work to the subcommands.
 */
class ScanCommand : Callable<Int> {
  override fun call(): Int {
    // ScanContext is a process-wide singleton object, so values left by an earlier invocation
    // would otherwise still be visible to these subcommands.
    ScanContext.clear()
    log.debug { "Context cleared" }

    return 0
  }

  companion object {
    private val log = KotlinLogging.logger {}
  }
}
