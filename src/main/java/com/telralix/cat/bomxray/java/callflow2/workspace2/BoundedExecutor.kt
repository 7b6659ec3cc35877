/*
 * Runs batches of work on a daemon thread pool under one overall deadline. map submits every item
 * first, then waits on each in order with whatever time is left; close shuts the pool down.
 */
package com.telralix.cat.bomxray.java.callflow2.workspace2

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.time.Duration

/**
 * Runs work on up to [limit] threads (null: one per processor; -1: unlimited) and fails with a
 * TimeoutException once [timeout] has passed since it was made.
 */
internal class BoundedExecutor(limit: Int?, private val timeout: Duration) : AutoCloseable {
  /**
   * Fixed at construction, so every map call on this executor shares one time budget.
   */
  private val deadline = System.nanoTime() + timeout.inWholeNanoseconds

  private val pool: ExecutorService = run {
    val daemons = ThreadFactory { Thread(it).apply { isDaemon = true } }
    when {
      limit == null -> Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), daemons)
      limit < 0 -> Executors.newCachedThreadPool(daemons)
      else -> Executors.newFixedThreadPool(limit.coerceAtLeast(1), daemons)
    }
  }

  fun <T, R> map(items: Collection<T>, transform: (T) -> R): List<R> =
    items.map { pool.submit(Callable { transform(it) }) }.map {
      val left = deadline - System.nanoTime()
      try {
        // A timeout, including one already past, becomes a TimeoutException naming the configured
        // duration; tasks still running keep going until close interrupts them.
        if (left <= 0) throw TimeoutException()
        it.get(left, TimeUnit.NANOSECONDS)
      } catch (e: TimeoutException) {
        throw TimeoutException("Timed out after $timeout")
      }
    }

  override fun close() {
    pool.shutdownNow()
  }
}
