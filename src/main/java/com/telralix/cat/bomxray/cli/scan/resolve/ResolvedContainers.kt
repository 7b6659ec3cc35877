/*
 * Wraps the container list that both resolve commands store in ScanContext.
 */
package com.telralix.cat.bomxray.cli.scan.resolve

import com.telralix.cat.bomxray.container.Container

class ResolvedContainers(
        val containers: List<Container>
)
