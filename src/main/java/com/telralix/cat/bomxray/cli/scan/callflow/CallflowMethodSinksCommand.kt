/*
 * Parses the method signatures given as positional arguments and stores them as a MethodSinks
 * value in ScanContext for later scan steps to look up. With no arguments, the stored set is
 * empty.
 */
package com.telralix.cat.bomxray.cli.scan.callflow

import com.telralix.cat.bomxray.cli.scan.ScanContext
import com.telralix.cat.bomxray.java.callflow2.workspace2.getMethodSignature
import mu.KotlinLogging
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import picocli.CommandLine
import java.util.concurrent.Callable

@Component
@Scope("prototype")
@CommandLine.Command(
    name = "callflow-method-sinks",
    mixinStandardHelpOptions = true,
    abbreviateSynopsis = true,
    showDefaultValues = true
)
class CallflowMethodSinksCommand : Callable<Int> {
    @CommandLine.Parameters(index = "0", arity = "0..*", paramLabel = "signatures")
    var signatures: List<String> = emptyList()

    override fun call(): Int {
        // Duplicate strings are dropped first so the debug log lists each once; the later toSet
        // also merges any strings that parse to equal signatures.
        signatures = signatures.distinct()

        log.debug { "Signatures: $signatures" }

        val sinks = signatures.map {
            it.getMethodSignature()
        }.toSet()

        ScanContext.set(MethodSinks(sinks))

        return 0
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
