package com.telralix.cat.bomxray.graph.jackson

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * A graph as written to JSON, nodes and edges in a stable order.
 */
data class GraphDocument(val nodes: List<NodeEntity>, val edges: List<EdgeEntity>) {
  companion object {
    val TYPE = GraphDocument::class.java

    /**
     * Sorted so the same graph always writes the same JSON: nodes by id, edges by source then
     * target.
     */
    fun create(graph: Graph<NodeEntity, EdgeEntity>) = GraphDocument(
      graph.nodes.sortedBy { it.id },
      graph.edges.sortedWith(compareBy({ it.source }, { it.target })),
    )
  }
}
