package com.telralix.cat.bomxray.graph.schema

/**
 * A call edge, from the calling method's node id to the called one's.
 */
data class EdgeEntity(val source: String, val target: String)
