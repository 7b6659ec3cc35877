/*
 * Skips resolution and treats each file argument directly as a container, wrapping it in a
 * TFileContainer. The list is stored in ScanContext as ResolvedContainers, the same type
 * ResolveArtifactCommand stores.
 */
package com.telralix.cat.bomxray.cli.scan.resolve

import com.telralix.cat.bomxray.cli.scan.ScanContext
import com.telralix.cat.bomxray.container.Container
import com.telralix.cat.bomxray.container.truezip.TFileContainer
import mu.KotlinLogging
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@Component
@Scope("prototype")
@CommandLine.Command(
        name = "resolve-files",
        mixinStandardHelpOptions = true,
        abbreviateSynopsis = true,
        showDefaultValues = true
)
class ResolveFilesCommand : Callable<Int> {
    /**
     * Arity 1..* requires at least one file, so picocli sets the lateinit list before call() runs.
     */
    @CommandLine.Parameters(index = "0", arity = "1..*", paramLabel = "file")
    lateinit var files: List<File>

    override fun call(): Int {
        val containers = mutableListOf<Container>()

        // simply use each file as a container directly
        log.info { "Including ${files.size} files:" }
        for (file in files) {
            log.info { "  $file" }
            // Files keep their command-line order, and this code does not check whether they
            // exist.
            containers.add(TFileContainer(file))
        }

        ScanContext.set(ResolvedContainers(containers))

        return 0
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
