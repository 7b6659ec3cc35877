/*
 * Serializes whatever ScanContext.input holds as JSON to the given target, following the same
 * steps as graph-export but with a writer created without a type and with debug-level logging.
 * Jackson's target auto-close is disabled, so the stream stays usable after writeValue. The
 * enclosing use block closes the target once, after an optional line separator for "-" and a
 * flush.
 */
package com.telralix.cat.bomxray.cli.scan.json

import com.fasterxml.jackson.core.JsonGenerator
import com.telralix.cat.bomxray.cli.IoHelper
import com.telralix.cat.bomxray.cli.scan.ScanContext
import com.telralix.cat.bomxray.common.io.ByteCountWriter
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
    name = "json-export",
    mixinStandardHelpOptions = true,
    abbreviateSynopsis = true,
    showDefaultValues = true
)
class JsonExportCommand
@Inject
constructor(
    private val objectMapperFactory: ObjectMapperFactory,
) : Callable<Int> {
    @Parameters(index = "0", paramLabel = "OUTPUT-TARGET", arity = "1", defaultValue = "-")
    lateinit var outputTarget: String

    @Option(names = ["--pretty"], defaultValue = "false")
    var pretty: Boolean = false

    override fun call(): Int {
        log.debug { "Output target: $outputTarget" }
        log.debug { "Pretty: $pretty" }

        // Whatever the previous step stored is exported as is; nothing here checks its type.
        val value = ScanContext.input
        log.trace { "Value: $value" }

        val stdout = outputTarget == "-"

        log.debug { "Exporting${if (!stdout) ": $outputTarget" else " ..."}" }

        val writer =
            objectMapperFactory.createWriter(pretty = pretty)
                .without(JsonGenerator.Feature.AUTO_CLOSE_TARGET)

        IoHelper.openTarget(outputTarget).use { out ->
            // the counting wrapper is left open; closing the target is enough
            val counter = ByteCountWriter(out)
            writer.writeValue(counter, value)

            if (stdout) {
                counter.write(System.lineSeparator())
            }

            counter.flush()

            // When the target is "-", the count includes the trailing separator.
            log.debug { "Wrote ${counter.byteCount} bytes" }
        }

        return 0
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
