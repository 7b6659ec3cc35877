/*
 * Reports which methods the call-flow analysis reached, optionally narrowed to the signatures
 * given on the command line, and attaches size and memory metrics. It reads Callflow2, Workspace2
 * and ResolvedContainers from ScanContext, so earlier steps must have stored all three. It writes
 * a ReachableMethodSignatures value as the scan output.
 */
package com.telralix.cat.bomxray.cli.scan.callflow

import com.telralix.cat.bomxray.cli.scan.ScanContext
import com.telralix.cat.bomxray.cli.scan.resolve.ResolvedContainers
import com.telralix.cat.bomxray.container.Container
import com.telralix.cat.bomxray.java.asm.skeleton.MethodSignatureFactory
import com.telralix.cat.bomxray.java.callflow2.Callflow2
import com.telralix.cat.bomxray.java.callflow2.workspace2.Workspace2
import com.telralix.cat.bomxray.java.callflow2.workspace2.getMethodSignature
import mu.KotlinLogging
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import picocli.CommandLine
import java.util.concurrent.Callable
import javax.inject.Inject

@Component
@Scope("prototype")
@CommandLine.Command(
    name = "callflow-reachable-methods",
    mixinStandardHelpOptions = true,
    abbreviateSynopsis = true,
    showDefaultValues = true
)
class CallflowReachableMethodsCommand(
    @Inject
    private val methodSignatureFactory: MethodSignatureFactory,
) : Callable<Int> {
    @CommandLine.Parameters(index = "0", arity = "0..*", paramLabel = "signatures")
    var signatures: List<String> = emptyList()

    override fun call(): Int {
        signatures = signatures.distinct()

        log.debug { "Signatures: $signatures" }

        val callflow = ScanContext.require<Callflow2>()
        // Built once as a set so each contains check below is a set lookup rather than a walk
        // through the method list.
        val all = callflow.methods.toSet()

        // Given signatures, only those among the reached methods are kept, and an unreached one is
        // dropped without a message; for example, given A and B where only A was reached, found
        // holds just A. With no signatures, every reached method is reported.
        val found = if (signatures.isNotEmpty()) {
            signatures.asSequence()
                .map {
                    it.getMethodSignature()
                }
                .filter { signature -> all.contains(signature) }.toSet()
        } else {
            all.toSet()
        }

        log.info { "Found ${found.size} reachable methods" }
        if (log.isDebugEnabled) found.forEach { log.debug { "  $it" } }

        // Distinct guards against two signatures that render the same text.
        val list = found.map { it.toString() }.distinct()

        val metrics = getMetrics()

        ScanContext.output = ReachableMethodSignatures(list, metrics)

        return 0
    }

    private fun getMetrics(): CallflowMetrics {
        val workspace: Workspace2 = ScanContext.require()
        val containers: ResolvedContainers = ScanContext.require()

        val rt = Runtime.getRuntime()
        // Requesting a collection before reading memory makes the free figure closer to live data,
        // though the JVM may ignore the request.
        rt.gc()

        return CallflowMetrics(
            containers = containers.containers.size,
            bytes = containers.containers.filterIsInstance<Container.HasByteSize>().sumOf { it.byteSize },
            classes = workspace.getClassCount(),
            processors = rt.availableProcessors(),
            memoryFree = rt.freeMemory(),
            memoryTotal = rt.totalMemory(),
            memoryMax = rt.maxMemory()
        )
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
