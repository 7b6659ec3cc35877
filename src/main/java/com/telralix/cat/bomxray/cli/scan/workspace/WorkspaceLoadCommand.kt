/*
 * Builds the class Workspace from stored skeleton models. It needs a ResolvedClasspath and a
 * FileStore already in ScanContext, for example from store-local. For each classpath artifact, it
 * reads the manifest and every listed class through a SkeletonModelStore. Non-abstract methods get
 * lazy body loaders. Each artifact then becomes one SkeletonContainer fed to a single
 * WorkspaceBuilder. The built Workspace goes back into ScanContext under the Workspace type.
 */
package com.telralix.cat.bomxray.cli.scan.workspace

import com.telralix.cat.bomxray.cli.scan.ScanContext
import com.telralix.cat.bomxray.common.PackageUrlHelper
import com.telralix.cat.bomxray.container.SkeletonContainer
import com.telralix.cat.bomxray.maven.ResolvedClasspath
import com.telralix.cat.bomxray.modelstore.FileStore
import com.telralix.cat.bomxray.modelstore.ObjectMapperFactory
import com.telralix.cat.bomxray.modelstore.SkeletonModelStore
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.workspace.Workspace
import com.telralix.cat.bomxray.workspace.builder.WorkspaceBuilder
import mu.KotlinLogging
import org.springframework.beans.factory.config.ConfigurableBeanFactory
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import java.util.concurrent.Callable
import javax.inject.Inject
import javax.inject.Provider

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@picocli.CommandLine.Command(
    name = "workspace-load",
    mixinStandardHelpOptions = true,
    abbreviateSynopsis = true,
    showDefaultValues = true,
)
class WorkspaceLoadCommand(
    @Inject private val workspaceBuilderFactory: Provider<WorkspaceBuilder>,
    @Inject private val mapperFactory: ObjectMapperFactory,
) : Callable<Int> {
    override fun call(): Int {
        val classpath = ScanContext.require(ResolvedClasspath::class.java)
        val fileStore = ScanContext.require(FileStore::class.java)

        val modelStore = SkeletonModelStore(mapperFactory, fileStore)
        // One builder from the provider collects the containers of every artifact in this call.
        val builder = workspaceBuilderFactory.get()

        classpath.artifacts.forEach { artifact ->
            val coordinates = PackageUrlHelper.maven(
                group = artifact.groupId,
                name = artifact.artifactId,
                version = artifact.version,
                type = artifact.extension,
                classifier = artifact.classifier,
            )

            // An artifact without a stored manifest makes !! throw NullPointerException, which
            // aborts the whole load.
            val manifest = modelStore.readManifest(coordinates)!!
            log.info { "Manifest: $manifest" }

            val classes = mutableListOf<SkeletonClass>()
            // Only the second component of each manifest entry, the class name, is used.
            manifest.classes.forEach { (_, className) ->
                val klass = modelStore.readClass(coordinates, className)!!

                // Method bodies of non-abstract methods are loaded on demand
                klass.methods.filter {
                    !it.qualifiers.hasAny("abstract")
                }.forEach { method ->
                    log.info { "Attaching method body: $method" }
                    // The lambda captures coordinates and method. The bones are read only when the
                    // body is invoked, so a missing entry throws then, not during this load.
                    method.body = { modelStore.readBones(coordinates, method)!! }
                }

                log.info { "Class: $klass" }
                classes.add(klass)
            }

            // Each container has the manifest's id and the artifact's package URL, for example a
            // Maven purl built from group, name and version.
            builder.model(
                SkeletonContainer(
                    id = manifest.id,
                    uri = coordinates,
                    classes = classes
                )
            )
        }

        // build runs once, after every artifact has been modelled.
        val workspace = builder.build()
        ScanContext.put(Workspace::class, workspace)

        return 0
    }

    companion object {
        private val log = KotlinLogging.logger { }
    }
}
