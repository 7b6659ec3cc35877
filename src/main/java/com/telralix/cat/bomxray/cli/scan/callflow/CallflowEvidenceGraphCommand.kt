/*
 * Builds an evidence graph document from a callflow and a set of method sinks, both taken from
 * ScanContext. It needs an earlier step to have stored the Callflow2 and the MethodSinks, and it
 * publishes the document as the new context output.
 */
package com.telralix.cat.bomxray.cli.scan.callflow

import com.telralix.cat.bomxray.cli.scan.ScanContext
import com.telralix.cat.bomxray.java.callflow2.Callflow2
import com.telralix.cat.bomxray.java.callflow2.evidence.evidenceGraphDocument
import mu.KotlinLogging
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import picocli.CommandLine
import java.util.concurrent.Callable

@Component
@Scope("prototype")
@CommandLine.Command(
  name = "callflow-evidence-graph",
  mixinStandardHelpOptions = true,
  abbreviateSynopsis = true,
  showDefaultValues = true,
)
class CallflowEvidenceGraphCommand : Callable<Int> {
  override fun call(): Int {
    val callflow = ScanContext.require(Callflow2::class)
    val methodSinks = ScanContext.require(MethodSinks::class)

    // Only the sink signatures are passed, so other MethodSinks data plays no part in the
    // document.
    ScanContext.output = callflow.evidenceGraphDocument(methodSinks.signatures)

    return 0
  }

  companion object {
    private val log = KotlinLogging.logger {}
  }
}
