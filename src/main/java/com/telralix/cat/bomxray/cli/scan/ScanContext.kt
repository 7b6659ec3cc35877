package com.telralix.cat.bomxray.cli.scan

import mu.KotlinLogging
import kotlin.reflect.KClass

/**
 * Shared attributes passed between scan sub-commands, keyed by type or name.
 */
object ScanContext {
  private val log = KotlinLogging.logger {}

  /**
   * This is a plain mutable map with no synchronization, so it is only fit for the sequential
   * subcommand chain. Keys are either Class objects or string keys such as OUTPUT_KEY.
   */
  private val attributes = mutableMapOf<Any, Any>()

  private fun put(key: Any, value: Any) {
    log.trace { "Put: $key=$value" }
    attributes[key] = value
  }

  fun <T : Any> put(key: KClass<T>, value: T) {
    put(key.java, value)
  }

  //
  // NOTE: CLI one-off convenience
  //
  fun set(value: Any) {
    // The key is the runtime class, not a declared supertype, so a later get or require must ask
    // for that exact class.
    put(value.javaClass, value)
  }

  fun <T : Any> get(type: Class<T>): T? {
    return get(type as Any) as T?
  }

  fun <T : Any> get(type: KClass<T>): T? {
    return get(type.java)
  }

  private fun get(key: Any): Any? {
    return attributes[key]
  }

  fun <T : Any> require(type: Class<T>): T {
    return require(type as Any) as T
  }

  private fun require(key: Any): Any {
    // This fails with IllegalStateException when an earlier subcommand did not store the value,
    // for example when a step runs before the step that produces its input.
    return attributes[key] ?: error("Missing value for key: $key")
  }

  fun <T : Any> require(type: KClass<T>): T {
    return require(type.java)
  }

  inline fun <reified T : Any> require(): T = require(T::class)

  fun remove(key: Any) {
    log.trace { "Remove: $key" }
    attributes.remove(key)
  }

  /**
   * Clear all values from the scan context.
   */
  fun clear() {
    log.trace { "Clear" }
    attributes.clear()
  }

  val OUTPUT_KEY = "${ScanContext::class.simpleName}.output-key"

  val INPUT_KEY = "${ScanContext::class.simpleName}.input-key"

  // the output key maps to the output's class, which in turn maps to the output value
  var output: Any
    get() = require(require(OUTPUT_KEY))
    set(value) {
      // The value is stored under its class as well, so later steps can also reach the latest
      // output by type.
      put(OUTPUT_KEY, value.javaClass)
      set(value)
    }

  /**
   * Input is the previous step's output, which is what lets chained commands consume each other's
   * results.
   */
  val input: Any
    get() = output
}
