/*
 * Exports the graph held in ScanContext as GraphDocument JSON to the named target, which is "-" by
 * default. Call fetches the graph and builds a Jackson writer that leaves the target open. It
 * serializes through a byte-counting wrapper, appends a line separator for "-" and flushes. Then
 * it logs the byte count and the Guava stopwatch's elapsed time. A graph must already be stored in
 * ScanContext before this command runs.
 */
package com.telralix.cat.bomxray.cli.scan.graph

import com.fasterxml.jackson.core.JsonGenerator
import com.google.common.base.Stopwatch
import com.telralix.cat.bomxray.cli.IoHelper
import com.telralix.cat.bomxray.cli.scan.ScanContext
import com.telralix.cat.bomxray.common.io.ByteCountWriter
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.jackson.GraphDocument
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.modelstore.ObjectMapperFactory
import mu.KotlinLogging
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import java.util.concurrent.Callable
import javax.inject.Inject

@Component
@Scope("prototype")
@Command(
    name = "graph-export",
    mixinStandardHelpOptions = true,
    abbreviateSynopsis = true,
    showDefaultValues = true
)
class GraphExportCommand
@Inject
constructor(
    private val mapperFactory: ObjectMapperFactory,
) : Callable<Int> {
    @Parameters(index = "0", paramLabel = "OUTPUT-TARGET", arity = "1", defaultValue = "-")
    lateinit var outputTarget: String

    @Option(names = ["--pretty"], defaultValue = "false")
    var pretty: Boolean = false

    override fun call(): Int {
        log.info { "Output target: $outputTarget" }
        log.info { "Pretty: $pretty" }

        // Generic types are erased, so this cast checks only that the value is a Graph, not its
        // node and edge types.
        @Suppress("UNCHECKED_CAST")
        val input = ScanContext.require(Graph::class) as Graph<NodeEntity, EdgeEntity>
        log.debug { "Graph: $input" }

        val stopwatch = Stopwatch.createStarted()

        val stdout = outputTarget == "-"

        log.info { "Exporting graph${if (!stdout) ": $outputTarget" else " ..."}" }

        // AUTO_CLOSE_TARGET is turned off so writeValue leaves the stream open for the trailing
        // separator and flush; only the use block closes it.
        val writer =
            mapperFactory.createWriter(type = GraphDocument.TYPE, pretty = pretty)
                .without(JsonGenerator.Feature.AUTO_CLOSE_TARGET)

        IoHelper.openTarget(outputTarget).use { out ->
            // the counting wrapper is left open; closing the target is enough
            val counter = ByteCountWriter(out)
            writer.writeValue(counter, GraphDocument.create(input))

            // The separator goes through the counter, so the logged byte count includes it.
            if (stdout) {
                counter.write(System.lineSeparator())
            }

            counter.flush()

            log.info { "Graph exported; ${counter.byteCount} bytes; $stopwatch" }
        }

        return 0
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
