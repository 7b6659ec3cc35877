/*
 * Data class around a signature set, so two instances are equal when their sets hold the same
 * signatures.
 */
package com.telralix.cat.bomxray.cli.scan.callflow

import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethodSignature

data class MethodSinks(val signatures: Set<WorkspaceMethodSignature>)
