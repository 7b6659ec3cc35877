package com.telralix.cat.bomxray.graph

/**
 * Nodes and the edges between them; each edge names its source and target node.
 */
class Graph<N, E>(val nodes: Set<N>, val edges: Set<E>) {
  /**
   * Counts only, so logging a large graph stays short.
   */
  override fun toString() = "Graph(${nodes.size} nodes, ${edges.size} edges)"
}
