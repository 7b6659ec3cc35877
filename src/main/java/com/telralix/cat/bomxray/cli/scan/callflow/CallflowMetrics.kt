/*
 * Holds scan size counts and JVM memory readings reported alongside reachable-method results.
 */
package com.telralix.cat.bomxray.cli.scan.callflow

data class CallflowMetrics(
    val containers: Int,
    val bytes: Long,
    val classes: Int,
    val processors: Int,
    val memoryFree: Long,
    val memoryTotal: Long,
    val memoryMax: Long,
)
