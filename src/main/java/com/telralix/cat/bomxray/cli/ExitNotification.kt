package com.telralix.cat.bomxray.cli

/**
 * Thrown to end a run with the given exit code.
 */
class ExitNotification(val code: Int) : RuntimeException("Exit: $code")
