/*
 * Runs a command object through picocli, with option defaults taken from system properties, and
 * returns the resulting exit code.
 */
package com.telralix.cat.bomxray.cli

import mu.KotlinLogging

import picocli.CommandLine
import picocli.CommandLine.IExecutionStrategy
import picocli.CommandLine.IFactory
import picocli.CommandLine.PropertiesDefaultProvider
import picocli.CommandLine.RunAll

@Suppress("MemberVisibilityCanBePrivate")
class CommandLineRunner(
    private val factory: IFactory,
    private val command: Any
) {

    companion object {
        private val log = KotlinLogging.logger {}
    }

    fun run(args: List<String>): Int {
        val line = CommandLine(command, factory).apply {
            // Defaults are looked up in system properties, into which Application merges the -D
            // pairs before this run.
            defaultValueProvider = PropertiesDefaultProvider(System.getProperties())
            isUsageHelpAutoWidth = true
            // Wraps execution so that a CliApplication command is initialised before RunAll and
            // destroyed afterwards, even when a command throws.
            executionStrategy = IExecutionStrategy { parsed ->
                if (command is CliApplication) {
                    command.init()
                }

                try {
                    RunAll().execute(parsed)
                } finally {
                    if (command is CliApplication) {
                        command.destroy()
                    }
                }
            }
        }

        log.debug { "Execute: $args" }

        val code = try {
            line.execute(*args.toTypedArray())
        } catch (n: ExitNotification) {
            n.code
        }

        log.debug { "Exit-code: $code" }

        return code
    }
}
