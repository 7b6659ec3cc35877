package com.telralix.cat.bomxray.java.callflow2.evidence

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.jackson.GraphDocument
import com.telralix.cat.bomxray.java.callflow2.Callflow2
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethodSignature

/**
 * The part of the call graph on paths from the entry points to the sinks. Every node of the graph
 * is reachable from an entry point, so that is the nodes that reach a sink and the edges between
 * them.
 */
fun Callflow2.evidenceGraphDocument(sinks: Set<WorkspaceMethodSignature>): GraphDocument {
  // Reverses the edges: each callee maps to its callers.
  val callers = graph.edges.groupBy({ it.target }, { it.source })
  val found = HashSet<String>()
  // Sinks that were never reached are dropped before the backward walk.
  val queue = ArrayDeque(sinks.filter { it in methods }.map { it.toString() })
  while (queue.isNotEmpty()) {
    val id = queue.removeFirst()
    // found stops cycles, so each node is expanded only once.
    if (found.add(id)) callers[id]?.let { queue.addAll(it) }
  }
  return GraphDocument.create(
    Graph(graph.nodes.filter { it.id in found }.toSet(), graph.edges.filter { it.source in found && it.target in found }.toSet())
  )
}
