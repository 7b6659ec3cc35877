/*
 * Wraps a set of workspace methods in one typed value, so no method appears twice.
 */
package com.telralix.cat.bomxray.cli.scan.callflow

import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethod

class EntryPoints(val methods: Set<WorkspaceMethod>)
