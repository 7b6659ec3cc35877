package com.telralix.cat.bomxray.java.callflow2

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.java.callflow2.workspace2.BoundedExecutor
import com.telralix.cat.bomxray.java.callflow2.workspace2.Workspace2
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethod
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethodSignature
import com.telralix.cat.bomxray.skeleton.SkeletonBones
import com.telralix.cat.bomxray.skeleton.SkeletonInvocation.Kind

/**
 * Rapid type analysis. Static and special calls go to their resolved target; virtual and interface
 * calls go to the override in each instantiated subtype of the owner, and a type instantiated
 * later dispatches the call sites already seen. Classes used get their static initialiser called.
 * Newly reached bodies are loaded a round at a time on the executor.
 */
internal class RtaPlus(private val workspace: Workspace2, private val executor: BoundedExecutor) {
  /**
   * One virtual call site; the caller is kept so that a later dispatch can add its edge.
   */
  private data class Site(val caller: WorkspaceMethod, val name: String, val descriptor: String)

  /**
   * Keeps the order of reaching, so the output follows discovery order.
   */
  private val reached = LinkedHashSet<WorkspaceMethod>()
  private val pending = ArrayList<WorkspaceMethod>()
  private val edges = LinkedHashSet<EdgeEntity>()
  private val used = HashSet<String>()
  /**
   * Types already instantiated; a second instantiation only reaches initialisers again.
   */
  private val types = HashSet<String>()

  /** Instantiated types under each of their supertypes. */
  private val instantiated = HashMap<String, MutableSet<String>>()

  /** Virtual call sites under the owner type they name. */
  private val sites = HashMap<String, MutableSet<Site>>()

  fun run(entryPoints: Set<WorkspaceMethod>): Callflow2 {
    entryPoints.forEach {
      reach(null, it)
      // An entry point's own class counts as instantiated, so virtual calls on it dispatch.
      instantiate(null, it.declaringClass.name.name)
    }
    while (pending.isNotEmpty()) {
      // Copy, then clear, because scan queues newly reached methods during this round.
      val batch = pending.toList().also { pending.clear() }
      // Only body loading runs in parallel; scan runs on this thread in batch order, so the sets
      // need no lock. A null body is not scanned.
      executor.map(batch) { it.body?.invoke() }.forEachIndexed { i, bones -> bones?.let { scan(batch[i], it) } }
    }
    val nodes = reached.map { NodeEntity(it.signature.toString()) }.toSet()
    return Callflow2(Graph(nodes, edges), reached.map { it.signature }.toSet())
  }

  private fun scan(caller: WorkspaceMethod, bones: SkeletonBones) {
    bones.instantiations.forEach { instantiate(caller, it.name) }
    bones.fieldAccesses.filter { it.isStatic }.forEach { use(caller, it.owner.name) }
    for (call in bones.invocations) {
      val owner = call.owner.name
      when (call.kind) {
        Kind.STATIC, Kind.SPECIAL -> {
          // Only a static call uses its owner; special calls leave initialisation to NEW.
          if (call.kind == Kind.STATIC) use(caller, owner)
          // A target with no resolvable body, such as a class outside the workspace, adds no edge.
          resolve(owner, call.name, call.descriptor)?.let { reach(caller, it) }
        }
        Kind.VIRTUAL, Kind.INTERFACE -> {
          val site = Site(caller, call.name, call.descriptor)
          // A new site dispatches to types already instantiated, and instantiate handles later
          // ones; a repeated site is skipped.
          if (sites.getOrPut(owner) { HashSet() }.add(site)) instantiated[owner]?.forEach { dispatch(site, it) }
        }
      }
    }
  }

  private fun instantiate(caller: WorkspaceMethod?, type: String) {
    use(caller, type)
    // use runs before this check, so every instantiating caller gets its edge to the initialiser.
    if (!types.add(type)) return
    for (supertype in workspace.supertypes(type)) {
      instantiated.getOrPut(supertype) { HashSet() }.add(type)
      // Replays the call sites already seen on this supertype for the new type.
      sites[supertype]?.forEach { dispatch(it, type) }
    }
  }

  /**
   * Reaches the static initialiser of the type and its superclasses; a class's own code does not
   * count as a use.
   */
  private fun use(caller: WorkspaceMethod?, type: String) {
    if (caller?.declaringClass?.name?.name == type) return
    // Runs before the used check, so each caller gets its edge; only the superclass walk happens
    // once.
    workspace.method(WorkspaceMethodSignature(type, "<clinit>", "()V"))?.let { reach(caller, it) }
    if (used.add(type)) workspace.classes[type]?.superName?.let { use(caller, it.name) }
  }

  private fun dispatch(site: Site, type: String) {
    // Resolves from the instantiated type, not the site's owner, so its own override wins.
    resolve(type, site.name, site.descriptor)?.let { reach(site.caller, it) }
  }

  /**
   * The first method with a body up the type's superclasses, then in its interfaces (defaults).
   */
  private fun resolve(type: String, name: String, descriptor: String) =
    workspace.supertypes(type).firstNotNullOfOrNull { owner ->
      workspace.method(WorkspaceMethodSignature(owner, name, descriptor))?.takeIf { it.body != null }
    }

  private fun reach(caller: WorkspaceMethod?, target: WorkspaceMethod) {
    // Entry points have no caller and add no edge; an edge is added even when the target is
    // already reached.
    caller?.let { edges.add(EdgeEntity(it.signature.toString(), target.signature.toString())) }
    // Each method is queued once, the first time it is reached.
    if (reached.add(target)) pending.add(target)
  }
}
