package com.telralix.cat.bomxray.cli

/**
 * A command that CommandLineRunner brackets with [init] before and [destroy] after its run.
 */
interface CliApplication {
  /**
   * Called before the command runs, so the command can set up what it needs.
   */
  fun init()

  fun destroy()
}
