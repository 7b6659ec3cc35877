package com.telralix.cat.bomxray.cli

import java.util.Properties

/**
 * Reads the version.properties beside the type, filled by Maven's resource filtering at build time.
 */
class VersionLoader(type: Class<*>) {
  private val properties = Properties().apply {
    // The name resolves in the type's package; a missing file leaves the properties empty.
    type.getResourceAsStream("version.properties")?.use { load(it) }
  }

  /**
   * Every absent key reads as "unknown", so year then gives "unkn".
   */
  private fun get(name: String) = properties.getProperty(name, "unknown")

  val version: String get() = get("version")
  val timestamp: String get() = get("timestamp")
  val tag: String get() = get("tag")
  val notes: String get() = get("notes")

  /**
   * The build year, taken from the build timestamp.
   */
  val year: String get() = timestamp.take(4)
}
