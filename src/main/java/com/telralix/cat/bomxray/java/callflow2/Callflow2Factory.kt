/*
 * Runs a call-graph algorithm over a workspace from the given entry points. It uses a
 * BoundedExecutor made for this one run and closed after it, then logs the counts and the time
 * taken.
 */
package com.telralix.cat.bomxray.java.callflow2

import com.google.common.base.Stopwatch
import com.telralix.cat.bomxray.java.callflow2.workspace2.BoundedExecutor
import com.telralix.cat.bomxray.java.callflow2.workspace2.Workspace2
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethod
import mu.KotlinLogging
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * Computes a [Callflow2]; method bodies are loaded concurrently within [concurrencyLimit] (null:
 * one thread per processor; -1: unlimited), and the whole fails past [timeout].
 */
@Component
@Scope("prototype")
class Callflow2Factory {
  var concurrencyLimit: Int? = null

  /**
   * The timeout counts from executor creation, so it covers the whole algorithm run rather than
   * each batch.
   */
  var timeout: Duration = 10.minutes

  fun create(algorithm: CallflowAlgorithm, workspace: Workspace2, entryPoints: Set<WorkspaceMethod>): Callflow2 {
    val stopwatch = Stopwatch.createStarted()
    val callflow = BoundedExecutor(concurrencyLimit, timeout).use { executor ->
      when (algorithm) {
        // A fresh RtaPlus is made on every call, so no reach state carries over between runs.
        CallflowAlgorithm.RTA_PLUS -> RtaPlus(workspace, executor).run(entryPoints)
      }
    }
    log.info { "Callflow: ${callflow.methods.size} reachable methods, ${callflow.graph.edges.size} calls; $stopwatch" }
    return callflow
  }

  companion object {
    private val log = KotlinLogging.logger {}
  }
}
