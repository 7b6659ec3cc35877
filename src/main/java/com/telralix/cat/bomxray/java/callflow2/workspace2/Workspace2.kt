package com.telralix.cat.bomxray.java.callflow2.workspace2

import com.telralix.cat.bomxray.skeleton.SkeletonClass

/**
 * The classes read from the containers, by name, and their methods, by signature. Not thread-safe.
 */
class Workspace2(
  val classes: Map<String, SkeletonClass>,
  val methods: Map<WorkspaceMethodSignature, WorkspaceMethod>,
) {
  /**
   * Supertypes cached by name in an unsynchronised HashMap.
   */
  private val supertypes = HashMap<String, List<String>>()

  fun getClassCount() = classes.size

  fun method(signature: WorkspaceMethodSignature) = methods[signature]

  /**
   * The type itself, its superclasses up the chain, then all the interfaces they implement; the
   * walk stops at classes not in the workspace.
   */
  fun supertypes(name: String): List<String> = supertypes.getOrPut(name) {
    // Example: if C extends B, B extends A, and A is not in the workspace, the chain is C, B, A.
    val chain = generateSequence(name) { classes[it]?.superName?.name }.toList()
    val interfaces = LinkedHashSet<String>()
    fun addInterfaces(type: String) {
      // add returns false on a repeat, which stops the walk over diamond or cyclic interface
      // graphs.
      classes[type]?.interfaceNames?.forEach { if (interfaces.add(it.name)) addInterfaces(it.name) }
    }
    chain.forEach(::addInterfaces)
    chain + interfaces
  }

  override fun toString() = "Workspace2(${classes.size} classes, ${methods.size} methods)"
}
