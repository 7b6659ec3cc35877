package com.telralix.cat.bomxray.java.callflow2

/**
 * Each value added here must be handled in Callflow2Factory's when.
 */
enum class CallflowAlgorithm {
  /**
   * Rapid type analysis: virtual calls go only to types instantiated by reachable code.
   */
  RTA_PLUS,
}
