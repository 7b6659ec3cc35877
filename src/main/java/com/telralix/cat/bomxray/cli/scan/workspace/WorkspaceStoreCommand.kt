/*
 * Persists a resolved workspace. It reads the Workspace and FileStore from ScanContext and wraps
 * the store in a SkeletonModelStore. For each distinct non-phantom container, it writes every
 * class, then each of that class's methods as bones, and last a manifest. A container without
 * coordinates gets a package URL built from its type and id, so each one has coordinates to be
 * stored under.
 */
package com.telralix.cat.bomxray.cli.scan.workspace

import com.telralix.cat.bomxray.cli.scan.ScanContext
import com.telralix.cat.bomxray.container.PhantomContainer
import com.telralix.cat.bomxray.container.SkeletonContainer
import com.telralix.cat.bomxray.modelstore.FileStore
import com.telralix.cat.bomxray.modelstore.ObjectMapperFactory
import com.telralix.cat.bomxray.modelstore.SkeletonModelStore
import com.telralix.cat.bomxray.workspace.Workspace
import mu.KotlinLogging
import org.sonatype.goodies.packageurl.PackageUrl
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import picocli.CommandLine.Command
import java.util.concurrent.Callable
import javax.inject.Inject

@Component
@Scope("prototype")
@Command(
  name = "workspace-store",
  mixinStandardHelpOptions = true,
  abbreviateSynopsis = true,
  showDefaultValues = true,
)
internal class WorkspaceStoreCommand(

  @Inject private val mapperFactory: ObjectMapperFactory,
) : Callable<Int> {

  companion object {
    private val log = KotlinLogging.logger {}
  }

  override fun call(): Int {
    val workspace = ScanContext.require(Workspace::class)
    val fileStore = ScanContext.require(FileStore::class)
    val modelStore = SkeletonModelStore(mapperFactory, fileStore)

    // Several workspace entries can point at one container, so the set collapses equal containers
    // and each is stored once. Phantom containers are filtered out and never stored.
    val uniqueContainers = workspace.entries.values
      .asSequence()
      .map { it.container }
      .filter { it !is PhantomContainer }
      .toSet()

    log.info { "Storing ${uniqueContainers.size} containers" }

    uniqueContainers.forEach { container ->
      val coordinates = coordinatesOf(container)
      log.debug { "Storing container: $container" }

      container.classes.forEach { klass ->
        modelStore.storeClass(coordinates, klass)

        klass.methods.forEach { method ->
          modelStore.storeBones(coordinates, method)
        }
      }

      modelStore.storeManifest(coordinates, container)
    }

    return 0
  }

  /**
   * Used only when the container's own coordinates are null. The URL then has type
   * "bomxray-container", the container's runtime class simple name as namespace and its id as
   * name.
   */
  private fun coordinatesOf(container: SkeletonContainer): PackageUrl =
      container.coordinates ?: PackageUrl.builder()
        .type("bomxray-container")
        .namespace(container.javaClass.simpleName)
        .name(container.id)
        .build()
}
