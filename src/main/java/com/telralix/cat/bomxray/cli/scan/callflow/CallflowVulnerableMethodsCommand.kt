/*
 * Asks a remote service for the vulnerable method signatures of every artifact on the resolved
 * classpath and publishes them as the scan output in a MethodSinks value. The resolved classpath
 * must already be in ScanContext. Each artifact is sent as a canonical package URL, the fetcher
 * returns signatures grouped by component, and all of them are merged into one set of sinks.
 */
package com.telralix.cat.bomxray.cli.scan.callflow

import com.telralix.cat.bomxray.cli.scan.ScanContext
import com.telralix.cat.bomxray.common.canonical
import com.telralix.cat.bomxray.iqclient.VulnerableMethodSignaturesFetcher
import com.telralix.cat.bomxray.java.callflow2.workspace2.getMethodSignature
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethodSignature
import com.telralix.cat.bomxray.maven.ResolvedClasspath
import com.telralix.cat.bomxray.maven.toPackageUrl
import mu.KotlinLogging
import picocli.CommandLine
import java.net.URI
import java.util.concurrent.Callable
import javax.inject.Inject
import javax.inject.Provider
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

@Component
@Scope("prototype")
@CommandLine.Command(
    name = "callflow-vulnerable-methods",
    mixinStandardHelpOptions = true,
    abbreviateSynopsis = true,
    showDefaultValues = true
)
class CallflowVulnerableMethodsCommand(
    @Inject
    private val vulnerableMethodSignaturesFetcherFactory: Provider<VulnerableMethodSignaturesFetcher>,
) : Callable<Int> {
    @CommandLine.Option(names = ["--endpoint-url", "--url", "-u"], required = true, paramLabel = "url")
    lateinit var endpointUrl: URI

    @CommandLine.Option(names = ["--license-fingerprint", "--license", "-l"], required = true, paramLabel = "fingerprint")
    lateinit var licenseFingerprint: String

    override fun call(): Int {
        val classpath = ScanContext.require<ResolvedClasspath>()

        // A fresh fetcher is taken from the provider on each run and given the endpoint and
        // license before fetch is called; picocli requires both options, so they are set by then.
        val fetcher = vulnerableMethodSignaturesFetcherFactory.get()
        fetcher.endpointUrl = endpointUrl
        fetcher.licenseFingerprint = licenseFingerprint

        val coords = classpath.artifacts.map { it.toPackageUrl().canonical() }

        val componentSignatures = fetcher.fetch(coords)

        // A set, so a method listed under several components is kept only once.
        val sinks = mutableSetOf<WorkspaceMethodSignature>()

        log.debug { "Component signatures:" }
        for (component in componentSignatures.components) {
            log.debug { "  ${component.packageUrl}" }
            for (fd in component.signatures.map { it.functionSignature.functionDescriptor }) {
                val signature = fd.getMethodSignature()
                log.debug { "    $signature" }
                sinks.add(signature)
            }
        }

        ScanContext.output = MethodSinks(sinks)

        return 0
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
