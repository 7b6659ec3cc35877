/*
 * Lets picocli options accept Kotlin duration text, such as PT1M30S, and returns it as a
 * java.time.Duration.
 */
package com.telralix.cat.bomxray.cli.picocli

import java.time.Duration

import picocli.CommandLine

class DurationTypeConverter: CommandLine.ITypeConverter<Duration> {
  override fun convert(value: String): Duration {
    val parsed = kotlin.time.Duration.parse(value)

    // Whole seconds plus the nanosecond remainder keeps sub-second precision.
    return Duration.ofSeconds(parsed.inWholeSeconds, parsed.toComponents { _, nanoseconds -> nanoseconds }.toLong())
  }
}
