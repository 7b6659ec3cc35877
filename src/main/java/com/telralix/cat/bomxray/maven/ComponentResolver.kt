/*
 * Resolves one Maven artifact to files in the local repository through the Aether repository
 * system of a MavenResolver, either the artifact alone or together with its runtime dependency
 * graph. Each call works on a copy of the shared session, so the descriptor-repository switch set
 * here affects only that request.
 */
package com.telralix.cat.bomxray.maven

import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.artifact.Artifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.graph.DependencyFilter
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.ArtifactResult
import org.eclipse.aether.resolution.DependencyRequest
import org.eclipse.aether.util.artifact.JavaScopes
import org.eclipse.aether.util.filter.DependencyFilterUtils
import org.eclipse.aether.util.graph.transformer.ConflictResolver

/**
 * Copied onto each request's session; when true, repositories that dependency POMs declare are not
 * added to the search, leaving only the configured remote repositories.
 */
class ComponentResolverConfiguration {
  var ignoreArtifactDescriptorRepositories = false
}

/**
 * Resolves a root artifact alone, or with its runtime dependencies, into the local repository.
 */
class ComponentResolver(
  private val configuration: ComponentResolverConfiguration,
  private val maven: MavenResolver,
) {
  data class Request(val root: Artifact, val transitive: Boolean)

  /**
   * The results, root first.
   */
  fun resolve(request: Request): List<ArtifactResult> {
    /**
     * Copying the session keeps the setting below off maven.session, which other callers share.
     */
    val session = DefaultRepositorySystemSession(maven.session)
      .setIgnoreArtifactDescriptorRepositories(configuration.ignoreArtifactDescriptorRepositories)
    if (!request.transitive) {
      // Non-transitive requests give a one-element list; a failure surfaces as an
      // ArtifactResolutionException from the repository system.
      return listOf(maven.system.resolveArtifact(session, ArtifactRequest(request.root, maven.repositories, null)))
    }
    /**
     * The root enters as a runtime-scoped dependency, so scope mediation over the collected graph
     * starts from runtime.
     */
    val collect = CollectRequest(Dependency(request.root, JavaScopes.RUNTIME), maven.repositories)
    // a verbose conflict resolver keeps the losers of version conflicts in the graph; leave them out
    val winners = DependencyFilter { node, _ -> node.data[ConflictResolver.NODE_DATA_WINNER] == null }
    /**
     * Both filters must pass: the node's scope belongs on a runtime classpath and the node is not
     * a conflict loser.
     */
    val filter = DependencyFilterUtils.andFilter(DependencyFilterUtils.classpathFilter(JavaScopes.RUNTIME), winners)
    /**
     * A missing artifact in the graph makes resolveDependencies throw a
     * DependencyResolutionException rather than return partial results.
     */
    return maven.system.resolveDependencies(session, DependencyRequest(collect, filter)).artifactResults
  }
}
