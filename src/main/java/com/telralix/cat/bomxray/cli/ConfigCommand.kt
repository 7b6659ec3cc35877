/*
 * Lenient pre-parse target that picks out only the -D pairs and the help or version flags, leaving
 * every other argument unmatched for Application to inspect.
 */
package com.telralix.cat.bomxray.cli

import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Option

@Command(mixinStandardHelpOptions = true)
internal class ConfigCommand {
    @Mixin
    private var help: HelpOptions = HelpOptions()

    @Option(names = ["-D", "--define"])
    var properties: Map<String, String>? = null

    // collects all arguments not handled here
    @picocli.CommandLine.Unmatched
    var remainder: List<String>? = null
}
