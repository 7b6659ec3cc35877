/*
 * Root picocli command, created fresh per request as a prototype Spring bean, that registers the
 * help, scan and batch subcommands and holds the global verbosity, -D and -V options.
 * CommandLineRunner calls init before the parsed commands execute and destroy afterwards, so the
 * log level is set before any subcommand runs. When -V is given, call logs build, platform, user,
 * memory and directory details, and it returns 0 either way.
 */
package com.telralix.cat.bomxray.cli

import com.telralix.cat.bomxray.cli.scan.ScanCommand

import java.util.concurrent.Callable

import org.slf4j.Logger
import org.slf4j.event.Level
import org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

import picocli.CommandLine.ArgGroup
import picocli.CommandLine.Command
import picocli.CommandLine.HelpCommand
import picocli.CommandLine.Mixin
import picocli.CommandLine.Option

@Component
@Scope(SCOPE_PROTOTYPE)
@Command(
    name = "bomxray",
    subcommands = [HelpCommand::class, ScanCommand::class, BatchCommand::class],
    versionProvider = VersionProviderImpl::class,
    mixinStandardHelpOptions = true,
    abbreviateSynopsis = true,
    resourceBundle = "com.telralix.cat.bomxray.cli.Messages"
)
class ApplicationCommand : CliApplication, Callable<Int> {
    /**
     * A getter, so the logger is looked up on every access instead of being stored once.
     */
    private val log: Logger get() = Logging.getLogger(javaClass)

    class Verbosity {
        @Option(names = ["--debug"])
        var debug: Boolean = false

        @Option(names = ["--trace"])
        var trace: Boolean = false

        @Option(names = ["--quiet"])
        var quiet: Boolean = false
    }

    @Mixin
    private var help: HelpOptions = HelpOptions()

    @ArgGroup(headingKey = "bomxray.verbosityHeading")
    var verbosity: Verbosity = Verbosity()

    /**
     * Accepted here so -D passes the full parse, since Application has already merged these pairs
     * into system properties from its own pre-parse.
     */
    @Option(names = ["-D", "--define"], paramLabel = "NAME=VALUE")
    var properties: Map<String, String>? = null

    @Option(names = ["-V", "--show-version"])
    var showVersion: Boolean = false

    override fun init() {
        //
        // Initialize logging
        //

        // apply verbosity change
        verbosity.also {
            // Checked in the order quiet, trace, debug, and only the first flag that is set
            // applies; with none set, the level is left unchanged.
            when {
                it.quiet -> Logging.setLevel(Level.WARN)
                it.trace -> Logging.setLevel(Level.TRACE)
                it.debug -> Logging.setLevel(Level.DEBUG)
            }
        }

        Logging.init()
    }

    override fun call(): Int {
        if (showVersion) {
            // VersionLoader reads the same build fields that VersionProviderImpl uses for the
            // version help text.
            VersionLoader(VersionProviderImpl::class.java)
                .run {
                    // app info

                    log.info(
                        "BOM-Xray v$version ($timestamp, $tag)" + if (!verbosity.debug) "" else "; $notes"
                    )
                    log.info("Copyright (c) $year-present Example Labs Ltd. All rights reserved.")

                    // platform

                    log.info("Java: {}, {}, {}, {}",
                        System.getProperty("java.version"),
                        System.getProperty("java.vm.name"),
                        System.getProperty("java.vm.vendor"),
                        System.getProperty("java.vm.version")
                    )

                    log.info("OS: {}, {}, {}",
                        System.getProperty("os.name"),
                        System.getProperty("os.version"),
                        System.getProperty("os.arch")
                    )

                    log.info("User: {}, {}, {}",
                        System.getProperty("user.name"),
                        System.getProperty("user.language"),
                        System.getProperty("user.home")
                    )

                    Runtime.getRuntime().let { rt ->
                        log.info("Processor: {}", rt.availableProcessors())
                        // Free, total and max memory as Runtime reports them, in bytes.
                        log.info("Memory: {}, {}, {}", rt.freeMemory(), rt.totalMemory(), rt.maxMemory())
                    }

                    log.info("CWD: {}", System.getProperty("user.dir"))
                    log.info("TMP: {}", System.getProperty("java.io.tmpdir"))
                }
        }

        // Returns 0 whether or not version details were logged.
        return 0
    }

    override fun destroy() {
        log.trace("Destroyed")
    }
}
