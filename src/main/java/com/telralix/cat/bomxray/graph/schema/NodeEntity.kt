package com.telralix.cat.bomxray.graph.schema

/**
 * A method node; the id is the method's signature.
 */
data class NodeEntity(val id: String)
