/*
 * Picocli mixin; either option makes picocli print usage or version text instead of running the
 * command.
 */
package com.telralix.cat.bomxray.cli

import picocli.CommandLine.Option

/**
 * Mixin with --help and --version.
 */
class HelpOptions {
  @Option(names = ["-h", "--help"], usageHelp = true)
  var help: Boolean = false

  @Option(names = ["--version"], versionHelp = true)
  var version: Boolean = false
}
