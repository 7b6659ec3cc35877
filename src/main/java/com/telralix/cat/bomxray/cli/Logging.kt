package com.telralix.cat.bomxray.cli

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.slf4j.event.Level

/**
 * Log level control over logback; the level chosen is applied to the root logger by [init].
 */
object Logging {
  private var level: Level = Level.INFO

  fun getLogger(type: Class<*>): Logger = LoggerFactory.getLogger(type)

  /**
   * Takes effect only when init runs next.
   */
  fun setLevel(level: Level) {
    this.level = level
  }

  fun init() {
    // This cast throws ClassCastException unless logback is the SLF4J binding.
    val root = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME) as ch.qos.logback.classic.Logger
    root.level = ch.qos.logback.classic.Level.toLevel(level.name)
  }
}
