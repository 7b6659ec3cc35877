/*
 * Sets up a local file store for later scan steps. It turns the base directory into its canonical
 * path and wraps it in a LocalFileStore. It then stores that LocalFileStore in ScanContext under
 * the FileStore type. The prototype scope gives each lookup a fresh command object.
 */
package com.telralix.cat.bomxray.cli.scan.store

import com.telralix.cat.bomxray.cli.scan.ScanContext
import com.telralix.cat.bomxray.modelstore.FileStore
import com.telralix.cat.bomxray.modelstore.LocalFileStore
import mu.KotlinLogging
import org.springframework.beans.factory.config.ConfigurableBeanFactory
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@picocli.CommandLine.Command(
    name = "store-local",
    mixinStandardHelpOptions = true,
    abbreviateSynopsis = true,
    showDefaultValues = true,
)
class StoreLocalCommand: Callable<Int> {
    @CommandLine.Option(
        names = ["--base-directory", "--basedir"],
        paramLabel = "directory",
    )
    /**
     * Defaults to the relative directory named in DEFAULT_BASE_DIRECTORY and can be overridden
     * with either option name.
     */
    var baseDir = DEFAULT_BASE_DIRECTORY

    override fun call(): Int {
        // canonicalFile resolves a relative path such as "local-store" against the working
        // directory, so the store and the log use the absolute path.
        baseDir = baseDir.canonicalFile
        log.info { "Base directory: $baseDir" }

        val store = LocalFileStore(baseDir)
        log.debug { "Store: $store" }

        // The store is registered under the FileStore type, not LocalFileStore, so later steps
        // look it up by that type.
        ScanContext.put(FileStore::class, store)

        return 0
    }

    companion object {
        val DEFAULT_BASE_DIRECTORY = File("local-store")
        private val log = KotlinLogging.logger { }
    }
}
