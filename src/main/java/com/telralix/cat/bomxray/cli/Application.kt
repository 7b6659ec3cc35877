package com.telralix.cat.bomxray.cli

import javax.inject.Inject
import javax.inject.Provider

import kotlin.system.exitProcess

import org.springframework.boot.ExitCodeGenerator
import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.context.properties.ConfigurationPropertiesScan

import picocli.CommandLine
import picocli.CommandLine.IFactory

@SpringBootApplication(scanBasePackages = ["com.telralix.cat.bomxray", "picocli.spring"])
@ConfigurationPropertiesScan("com.telralix.cat.bomxray")
class Application(
    @Inject private val factory: IFactory,
    @Inject private val applicationCommandProvider: Provider<ApplicationCommand>
) : org.springframework.boot.CommandLineRunner, ExitCodeGenerator {
    /**
     * Starts as failure, so the process exits with 1 unless one of the branches in run assigns a
     * code.
     */
    private var exitCode: Int = 1

    override fun getExitCode(): Int = exitCode

    override fun run(vararg args: String) {
        val appCommand = applicationCommandProvider.get()

        // parse the args, extracting out any configuration information that we might need to then parse again with that config information
        val extractConfig = ConfigCommand()
        // A first pass with a minimal command, used only to find help flags and -D properties
        // before the real command is parsed.
        val parsed = CommandLine(extractConfig).parseArgs(*args)

        // version help is handled directly, without applying any defaults
        if (parsed.isVersionHelpRequested) {
            // A fresh CommandLine over the real command so the version text and exit code come
            // from its own spec, not from ConfigCommand.
            val cmd = CommandLine(appCommand, factory).apply {
                printVersionHelp(System.out)
            }
            exitCode = cmd.commandSpec.exitCodeOnVersionHelp()
        } else if (!parsed.isUsageHelpRequested && !parsed.unmatched().isEmpty()) {
            // merge default system properties with the provided ones, but only if we weren't asked for help
            extractConfig.properties?.let {
                SystemPropertyHelper.merge(it)
            }

            // Properties are merged into system properties first, because the runner reads
            // defaults from System.getProperties().
            exitCode = CommandLineRunner(factory, appCommand).run(args.toList())
        } else {
            // otherwise print the usage help and set the code
            val cmd = CommandLine(appCommand, factory).apply {
                // Also reached when no arguments are left over at all, so a bare invocation prints
                // usage.
                usage(System.out)
            }
            exitCode = cmd.commandSpec.exitCodeOnUsageHelp()
        }
    }
}

/**
 * Spring calls Application.run, then SpringApplication.exit collects the ExitCodeGenerator value
 * to pass to exitProcess.
 */
fun main(args: Array<String>) {
    // keep Spring Boot from configuring the logging system
    System.setProperty("org.springframework.boot.logging.LoggingSystem", "none")

    val context = SpringApplication.run(Application::class.java, *args)
    exitProcess(SpringApplication.exit(context))
}
