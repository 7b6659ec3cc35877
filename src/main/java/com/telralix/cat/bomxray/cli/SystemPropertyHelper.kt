package com.telralix.cat.bomxray.cli

object SystemPropertyHelper {
  /**
   * Puts each entry into the system properties, replacing values already there.
   */
  fun merge(properties: Map<String, String>) {
    // An empty map leaves the system properties as they were.
    properties.forEach { (name, value) -> System.setProperty(name, value) }
  }
}
