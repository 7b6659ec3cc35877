/*
 * Subcommand that reads an argument list from COMMANDS-SOURCE, which defaults to "-", and runs it
 * against a new ApplicationCommand through CommandLineRunner, returning that run's exit code.
 */
package com.telralix.cat.bomxray.cli

import java.util.concurrent.Callable

import javax.inject.Inject
import javax.inject.Provider

import mu.KotlinLogging

import org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

import picocli.CommandLine.Command
import picocli.CommandLine.IFactory
import picocli.CommandLine.Parameters

@Component
@Scope(SCOPE_PROTOTYPE)
@Command(
    name = "batch",
    mixinStandardHelpOptions = true,
    abbreviateSynopsis = true,
    showDefaultValues = true
)
class BatchCommand(
    @Inject private val factory: IFactory,
    @Inject private val applicationCommandProvider: Provider<ApplicationCommand>
) : Callable<Int> {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    @Parameters(index = "0", arity = "1", paramLabel = "COMMANDS-SOURCE", defaultValue = "-")
    var commandsSource: String = "-"

    override fun call(): Int {
        val appCommand = applicationCommandProvider.get()

        log.debug { "Commands source: $commandsSource" }
        // Each line becomes one argument and is not split on spaces, so a source with the lines
        // "scan" and "x.json" yields the arguments [scan, x.json].
        val commands = IoHelper.openSource(commandsSource)
            .use { it.readLines() }

        // Guards the loop so the lines are not iterated when debug logging is off.
        if (log.isDebugEnabled) {
            log.debug { "Commands:" }
            for (arg in commands) {
                log.debug { "  $arg" }
            }
        }

        return CommandLineRunner(factory, appCommand).run(commands)
    }
}
