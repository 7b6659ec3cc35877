/*
 * Prototype-scoped builder: chained setters collect settings and inputs, then build() inspects the
 * raw containers on a thread pool and appends the given models. Next, when a cache is set, it
 * routes every method body through that cache. It then gathers each container's references in
 * parallel and turns the referenced classes found in no container into a phantom container for the
 * Workspace. An inspector must be set whenever a container is added, or build fails on
 * inspector!!.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.telralix.cat.bomxray.container.Container
import com.telralix.cat.bomxray.container.PhantomContainer
import com.telralix.cat.bomxray.container.SkeletonContainer
import com.telralix.cat.bomxray.java.asm.ClassInspector
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.skeleton.SkeletonField
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.skeleton.SkeletonName
import com.telralix.cat.bomxray.skeleton.SkeletonQualifiers
import com.telralix.cat.bomxray.workspace.Workspace
import mu.KotlinLogging
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import java.util.concurrent.Executors

/**
 * Builds a [Workspace] from containers, inspected on [threadCount] threads, and from already
 * inspected models. Every method body is loaded once, to find the phantoms.
 */
@Component
@Scope("prototype")
class WorkspaceBuilder {
  /**
   * Becomes the fixed pool size, so it must be positive; newFixedThreadPool rejects zero or less.
   */
  private var threadCount = 1
  private var inspector: ClassInspector? = null
  private var cache: GuavaMethodBodyCache? = null
  private val containers = mutableListOf<Container>()
  private val models = mutableListOf<SkeletonContainer>()

  fun threadCount(count: Int) = apply { threadCount = count }
  fun inspector(inspector: ClassInspector) = apply { this.inspector = inspector }
  fun methodBodyCache(cache: GuavaMethodBodyCache) = apply { this.cache = cache }
  fun container(container: Container) = apply { containers.add(container) }
  fun model(model: SkeletonContainer) = apply { models.add(model) }

  fun build(): Workspace {
    val executor = Executors.newFixedThreadPool(threadCount)
    try {
      // All tasks are submitted before any get, so they run concurrently, yet results keep
      // container order; a failing inspection resurfaces from get as an ExecutionException.
      val inspected = containers.map { container ->
        executor.submit<SkeletonContainer> {
          log.info { "Inspecting: ${container.id}" }
          val classes = mutableListOf<SkeletonClass>()
          container.forEachClass { classes.add(inspector!!.inspect(it)) }
          SkeletonContainer(container.id, container.coordinates, classes)
        }
      }.map { it.get() }
      // Inspected containers precede models, and Workspace keeps the first holder of a name, so an
      // inspected class wins over a model class with the same name.
      val all = inspected + models
      // Wrapping must come before references(), so the one body load per method done there fills
      // the cache for later analysis.
      cache?.let { cache -> all.forEach { it.classes.forEach { klass -> klass.methods.forEach(cache::wrap) } } }

      val references = all.map { container -> executor.submit<References> { references(container.classes) } }.map { it.get() }
      return Workspace(all, phantoms(all, references))
    } finally {
      // Shut down in finally so the pool threads end even when a task fails; tasks already running
      // are not interrupted.
      executor.shutdown()
    }
  }

  /**
   * What a container's classes refer to: class names, and the fields and methods used on them.
   */
  private class References(
    val classes: MutableSet<SkeletonName> = mutableSetOf(),
    val fields: MutableSet<SkeletonField> = mutableSetOf(),
    val methods: MutableSet<Triple<SkeletonName, String, String>> = mutableSetOf(),
  )

  /**
   * Starts from supertypes, then adds what each body instantiates, invokes and accesses; the last
   * step also adds the owners of used members, so a class reached only through a call or field
   * access still counts as referenced.
   */
  private fun references(classes: List<SkeletonClass>) = References().apply {
    classes.forEach { klass ->
      this.classes += listOfNotNull(klass.superName) + klass.interfaceNames
      klass.methods.forEach { method ->
        val bones = method.body?.invoke() ?: return@forEach
        this.classes += bones.instantiations
        bones.invocations.forEach { methods += Triple(it.owner, it.name, it.descriptor) }
        // Qualifiers are fixed to NONE so equal accesses from different methods collapse in the
        // set by data-class equality.
        bones.fieldAccesses.forEach { fields += SkeletonField(it.owner, it.name, it.descriptor, NONE) }
      }
    }
    this.classes += methods.map { it.first } + fields.map { it.owner }
  }

  /**
   * The classes referred to but in no container (arrays aside), with the members used on them.
   */
  private fun phantoms(containers: List<SkeletonContainer>, references: List<References>): PhantomContainer {
    val known = containers.flatMap { container -> container.classes.map { it.name } }.toSet()
    // Array types, whose names start with "[", never become phantoms; distinct drops names
    // referenced by several containers.
    val names = references.flatMap { it.classes }.filter { it !in known && !it.name.startsWith("[") }.distinct()
    val fields = references.flatMap { it.fields }.distinct().groupBy { it.owner }
    // SkeletonMethod has no value equality, so duplicates are removed on the triples before
    // methods are created; members owned by known classes are built but never looked up.
    val methods = references.flatMap { it.methods }.distinct().groupBy({ it.first }, { SkeletonMethod(it.first, it.second, it.third, NONE) })
    return PhantomContainer(names.map { name ->
      SkeletonClass(name, null, emptyList(), NONE, fields[name].orEmpty(), methods[name].orEmpty(), isPhantom = true)
    })
  }

  companion object {
    private val log = KotlinLogging.logger {}
    /**
     * Empty qualifier set given to phantom classes, their members and collected field accesses.
     */
    private val NONE = SkeletonQualifiers(emptySet())
  }
}
