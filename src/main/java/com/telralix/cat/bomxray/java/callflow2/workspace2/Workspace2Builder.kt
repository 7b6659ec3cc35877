/*
 * Builds the class and method index for call-flow analysis. Each container is read on the executor
 * with its own ClassInspector. The results are then merged on the calling thread: classes are
 * deduplicated by name, and one WorkspaceMethod is made per skeleton method, carrying its lazy
 * body.
 */
package com.telralix.cat.bomxray.java.callflow2.workspace2

import com.google.common.base.Stopwatch
import com.telralix.cat.bomxray.container.Container
import com.telralix.cat.bomxray.java.asm.ClassInspector
import com.telralix.cat.bomxray.java.asm.skeleton.MethodSignatureFactory
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import mu.KotlinLogging
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import javax.inject.Inject
import javax.inject.Provider
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * Reads the containers, concurrently within [concurrencyLimit], into a [Workspace2]; fails when
 * that takes longer than [timeout]. A class found in several containers is taken from the first.
 */
@Component
@Scope("prototype")
class Workspace2Builder(
  @Inject private val inspectorFactory: Provider<ClassInspector>,
  @Inject private val signatureFactory: MethodSignatureFactory,
) {
  private var containers = emptyList<Container>()

  /**
   * Null: one thread per processor; -1: unlimited.
   */
  var concurrencyLimit: Int? = null

  var timeout: Duration = 10.minutes

  /**
   * Returns the builder, so containers(list).build() can be chained.
   */
  fun containers(list: List<Container>) = apply { containers = list }

  fun build(): Workspace2 {
    val stopwatch = Stopwatch.createStarted()
    // Each container gets its own inspector from the provider; all of them are created on the
    // calling thread before any work is submitted.
    val read = BoundedExecutor(concurrencyLimit, timeout).use { executor ->
      executor.map(containers.map { it to inspectorFactory.get() }) { (container, inspector) ->
        mutableListOf<SkeletonClass>().apply { container.forEachClass { add(inspector.inspect(it)) } }
      }
    }

    val classes = LinkedHashMap<String, SkeletonClass>()
    // The executor returns results in container order, so putIfAbsent keeps the copy from the
    // earliest container in the list.
    read.flatten().forEach { classes.putIfAbsent(it.name.name, it) }
    // Signatures include the class name, and duplicate classes were already dropped, so keys only
    // collide within a single class.
    val methods = classes.values.flatMap { klass ->
      klass.methods.map {
        WorkspaceMethod(signatureFactory.create(klass.name.name, it.name, it.descriptor), it.qualifiers, klass, it.body)
      }
    }.associateBy { it.signature }

    log.info { "Workspace2: ${containers.size} containers, ${classes.size} classes, ${methods.size} methods; $stopwatch" }
    return Workspace2(classes, methods)
  }

  companion object {
    private val log = KotlinLogging.logger {}
  }
}
