package com.telralix.cat.bomxray.java.callflow2

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethodSignature

/**
 * The reachable methods and the calls between them. Final: the scan context finds it by its exact
 * class.
 */
class Callflow2(
  val graph: Graph<NodeEntity, EdgeEntity>,
  val methods: Set<WorkspaceMethodSignature>,
) {
  /**
   * Counts only, so logging a large call flow stays one short line; calls are the graph's edges.
   */
  override fun toString() = "Callflow2(${methods.size} methods, ${graph.edges.size} calls)"
}
