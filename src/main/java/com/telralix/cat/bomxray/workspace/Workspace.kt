package com.telralix.cat.bomxray.workspace

import com.fasterxml.jackson.databind.annotation.JsonSerialize
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer
import com.fasterxml.jackson.databind.util.StdConverter
import com.telralix.cat.bomxray.container.PhantomContainer
import com.telralix.cat.bomxray.container.SkeletonContainer
import com.telralix.cat.bomxray.skeleton.SkeletonClass

/**
 * The classes of some containers with their hierarchy. Phantoms, the classes referenced but in no
 * container, have entries too. In JSON, classes other than the entries' own are written as names.
 */
class Workspace(containers: List<SkeletonContainer>, phantomContainer: PhantomContainer) {
  /**
   * Every list holds only classes present in the workspace; names outside it are dropped.
   */
  class Entry(
    val klass: SkeletonClass,
    @get:JsonSerialize(using = ToStringSerializer::class) val container: SkeletonContainer,
    @get:JsonSerialize(converter = Names::class) val supers: List<SkeletonClass>,
    @get:JsonSerialize(converter = Names::class) val allSupers: List<SkeletonClass>,
    @get:JsonSerialize(converter = Names::class) val interfaces: List<SkeletonClass>,
    @get:JsonSerialize(converter = Names::class) val allInterfaces: List<SkeletonClass>,
    @get:JsonSerialize(converter = Names::class) val extenders: List<SkeletonClass>,
    @get:JsonSerialize(converter = Names::class) val implementors: List<SkeletonClass>,
  )

  /**
   * The phantom container's whole list, even a class whose name a real container holds and so gets
   * no entry.
   */
  @get:JsonSerialize(converter = Names::class)
  val phantoms: List<SkeletonClass> = phantomContainer.classes

  /**
   * Class to container; the first container holding a class wins.
   */
  private val classes = LinkedHashMap<String, Pair<SkeletonClass, SkeletonContainer>>().apply {
    (containers + phantomContainer).forEach { container ->
      container.classes.forEach { putIfAbsent(it.name.name, it to container) }
    }
  }

  /**
   * Keyed by package; the default package is the blank key.
   */
  @get:JsonSerialize(contentConverter = Names::class)
  val namespaces: Map<String, List<SkeletonClass>> = classes.values.map { it.first }.groupBy { it.name.namespace }

  /**
   * Class name to its direct subclasses.
   */
  @get:JsonSerialize(contentConverter = Names::class)
  val extenders: Map<String, List<SkeletonClass>> = classes.values.map { it.first }
    .filter { it.superName?.name in classes }
    .groupBy { it.superName!!.name }

  /**
   * Interface name to the classes and interfaces naming it directly.
   */
  @get:JsonSerialize(contentConverter = Names::class)
  val implementors: Map<String, List<SkeletonClass>> = classes.values.map { it.first }
    .flatMap { klass -> klass.interfaceNames.filter { it.name in classes }.map { it.name to klass } }
    .groupBy({ it.first }, { it.second })

  /**
   * One entry per class, in container order, phantom classes last.
   */
  val entries: Map<String, Entry> = classes.mapValues { (name, value) ->
    val (klass, container) = value
    // Computed once; gives both the direct superclass and the interfaces of all supers.
    val allSupers = supers(klass)
    // supers is the first link of the chain only, empty when the superclass lies outside the
    // workspace.
    Entry(
      klass = klass,
      container = container,
      supers = allSupers.take(1),
      allSupers = allSupers,
      interfaces = interfaces(klass),
      allInterfaces = allInterfaces(listOf(klass) + allSupers),
      extenders = extenders[name].orEmpty(),
      implementors = implementors[name].orEmpty(),
    )
  }

  /**
   * Null for a null name or a name outside the workspace.
   */
  private fun lookup(name: String?) = classes[name]?.first

  /**
   * The superclass chain within the workspace, nearest first.
   */
  private fun supers(klass: SkeletonClass): List<SkeletonClass> {
    val chain = LinkedHashSet<SkeletonClass>()
    var next = lookup(klass.superName?.name)
    // Stops at a name outside the workspace or at a repeat, so a cyclic hierarchy ends. C extends
    // B extends A gives [B, A].
    while (next != null && chain.add(next)) next = lookup(next.superName?.name)
    return chain.toList()
  }

  /**
   * Direct interfaces only, those outside the workspace dropped.
   */
  private fun interfaces(klass: SkeletonClass) = klass.interfaceNames.mapNotNull { lookup(it.name) }

  /**
   * The interfaces of the given classes and, transitively, their super-interfaces.
   */
  private fun allInterfaces(types: List<SkeletonClass>): List<SkeletonClass> {
    val found = LinkedHashSet<SkeletonClass>()
    // Breadth-first, starting from the direct interfaces of the class and every superclass.
    val queue = ArrayDeque(types.flatMap { interfaces(it) })
    while (queue.isNotEmpty()) {
      val next = queue.removeFirst()
      // Only a first visit enqueues, so shared or cyclic super-interfaces appear once.
      if (found.add(next)) queue.addAll(interfaces(next))
    }
    return found.toList()
  }

  /**
   * Writes classes as their names.
   */
  class Names : StdConverter<List<SkeletonClass>, List<String>>() {
    /**
     * Only the names go to JSON, so no class is written twice or recursively.
     */
    override fun convert(value: List<SkeletonClass>) = value.map { it.name.name }
  }
}
