/*
 * Pairs a list of reachable method signature strings with callflow metrics.
 */
package com.telralix.cat.bomxray.cli.scan.callflow

internal data class ReachableMethodSignatures(
    val signatures: List<String>,
    val metrics: CallflowMetrics,
)
