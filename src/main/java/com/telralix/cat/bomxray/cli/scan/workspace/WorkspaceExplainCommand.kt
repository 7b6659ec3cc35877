/*
 * Prints the Workspace held in ScanContext to the info log and changes nothing. A
 * workspace-building step must have stored that Workspace earlier. The output has five sections:
 * per-entry class details, then the namespace, extender and implementor indexes, each as a key
 * followed by its indented members, and last the phantom classes with their fields and methods.
 * Indentation of two, four or six spaces shows how deep each line sits.
 */
package com.telralix.cat.bomxray.cli.scan.workspace

import com.telralix.cat.bomxray.cli.scan.ScanContext
import com.telralix.cat.bomxray.workspace.Workspace
import mu.KotlinLogging
import org.springframework.beans.factory.config.ConfigurableBeanFactory
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import java.util.concurrent.Callable

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@picocli.CommandLine.Command(
    name = "workspace-explain",
    mixinStandardHelpOptions = true,
    abbreviateSynopsis = true,
    showDefaultValues = true,
)
class WorkspaceExplainCommand : Callable<Int> {
    override fun call(): Int {
        // Lookup is by the Workspace type, the same key that workspace-load uses when storing the
        // built workspace.
        val workspace = ScanContext.require(Workspace::class)

        log.info("${workspace.entries.size} entries:")
        workspace.entries.values.forEach { entry ->
            log.info("  ${entry.klass}")

            // Phantom entries skip the container, extends and implements lines and show only the
            // extenders and implementors lines below.
            if (!entry.klass.isPhantom) {
                log.info("    container: ${entry.container}")

                // Extending
                if (entry.supers.isNotEmpty()) {
                    // Two lines are printed here. "extends" uses the direct supers list and
                    // "extends-chain" uses allSupers. Both print each class's name.name.
                    log.info("    extends: ${entry.supers.joinToString(", ") { it.name.name }}")
                    log.info("    extends-chain: ${entry.allSupers.joinToString(", ") { it.name.name }}")
                }

                // Implementing
                if (entry.interfaces.isNotEmpty()) {
                    // The same pattern as above, with interfaces for direct interfaces and
                    // allInterfaces for the chain.
                    log.info("    implements: ${entry.interfaces.joinToString(", ") { it.name.name }}")
                    log.info("    implements-chain: ${entry.allInterfaces.joinToString(", ") { it.name.name }}")
                }
            }

            // Extenders and implementors
            if (entry.extenders.isNotEmpty()) {
                log.info("    extenders: ${entry.extenders.joinToString(", ") { it.name.name }}")
            }
            if (entry.implementors.isNotEmpty()) {
                log.info("    implementors: ${entry.implementors.joinToString(", ") { it.name.name }}")
            }
        }

        log.info("${workspace.namespaces.keys.size} namespaces:")
        workspace.namespaces.keys.forEach { namespace ->
            log.info("  $namespace")
            // The key comes from this map's own key set, so the lookup is expected to find a
            // value. If it were null, the !! would throw NullPointerException and stop the dump.
            workspace.namespaces[namespace]!!.forEach {
                log.info("    ${it.name}")
            }
        }

        log.info("${workspace.extenders.keys.size} extenders:")
        workspace.extenders.keys.forEach { superClass ->
            log.info("  $superClass")
            // Same key-set lookup as the namespace section, here keyed by superclass.
            workspace.extenders[superClass]!!.forEach {
                log.info("    ${it.name}")
            }
        }

        log.info("${workspace.implementors.keys.size} implementors:")
        workspace.implementors.keys.forEach { interfaceClass ->
            log.info("  $interfaceClass")
            workspace.implementors[interfaceClass]!!.forEach {
                log.info("    ${it.name}")
            }
        }

        log.info("${workspace.phantoms.size} phantoms:")
        workspace.phantoms.forEach { phantom ->
            log.info("  $phantom")
            // Fields and methods get a count header and a listing only when the phantom has at
            // least one of them.
            if (phantom.fields.isNotEmpty()) {
                log.info("    ${phantom.fields.size} fields:")
                phantom.fields.forEach { log.info("      $it") }
            }
            if (phantom.methods.isNotEmpty()) {
                log.info("    ${phantom.methods.size} methods:")
                phantom.methods.forEach { log.info("      $it") }
            }
        }

        return 0
    }

    companion object {
        private val log = KotlinLogging.logger { }
    }
}
