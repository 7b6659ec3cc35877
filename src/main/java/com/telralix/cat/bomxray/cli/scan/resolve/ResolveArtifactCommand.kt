/*
 * Builds Maven resolver settings from the command-line options, resolves the single package URL
 * argument (and, with --transitive, its dependencies), and stores two results in ScanContext.
 * Options are mutable fields that picocli fills before call() runs. call() logs the settings,
 * builds a MavenResolverConfiguration and a ComponentResolverConfiguration and joins them in a
 * ComponentResolver. It then stores the ResolvedClasspath first and a ResolvedContainers holding
 * one ArtifactContainer per resolved artifact second. Prototype scope gives each Spring lookup a
 * fresh instance, so option values do not carry over between commands.
 */
package com.telralix.cat.bomxray.cli.scan.resolve

import com.google.common.base.Stopwatch
import com.telralix.cat.bomxray.cli.picocli.PackageUrlTypeConverter
import com.telralix.cat.bomxray.cli.scan.ScanContext
import com.telralix.cat.bomxray.common.PackageUrlHelper
import com.telralix.cat.bomxray.container.artifact.ArtifactContainer
import com.telralix.cat.bomxray.maven.ComponentResolver
import com.telralix.cat.bomxray.maven.ComponentResolverConfiguration
import com.telralix.cat.bomxray.maven.MavenResolver
import com.telralix.cat.bomxray.maven.MavenResolverConfiguration
import com.telralix.cat.bomxray.maven.RepositoryChecksumPolicy
import com.telralix.cat.bomxray.maven.RepositoryUpdatePolicy
import com.telralix.cat.bomxray.maven.ResolvedClasspath
import com.telralix.cat.bomxray.maven.packageUrltoArtifact
import mu.KotlinLogging
import org.sonatype.goodies.packageurl.PackageUrl
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import picocli.CommandLine
import java.io.File
import java.net.URI
import java.util.concurrent.Callable

/**
 * Resolves an artifact and, optionally, its transitive dependencies.
 */
@Component
@Scope("prototype")
@CommandLine.Command(
        name = "resolve-artifact",
        mixinStandardHelpOptions = true,
        abbreviateSynopsis = true,
        showDefaultValues = true
)
class ResolveArtifactCommand : Callable<Int> {
    companion object {
        private val log = KotlinLogging.logger {}

        /**
         * This path is relative, so call() resolves it against the process working directory when
         * it canonicalizes it.
         */
        val DEFAULT_REPOSITORY_DIR = File("maven-repository")

        val DEFAULT_REMOTE_REPOSITORY_URL = URI.create("https://repo1.maven.org/maven2")
    }

    @CommandLine.Option(names = ["--repository-directory", "--repodir"], paramLabel = "directory")
    var repositoryDir: File = DEFAULT_REPOSITORY_DIR

    /**
     * The list becomes a set when the configuration is built, so a URL given twice is used only
     * once.
     */
    @CommandLine.Option(names = ["--remote-repository-url", "--remoteurl"], paramLabel = "url")
    var remoteRepositoryUrls: List<URI> = listOf(DEFAULT_REMOTE_REPOSITORY_URL)

    @CommandLine.Option(names = ["--snapshots-enabled", "--snapshots"])
    var snapshotsEnabled: Boolean = false

    /**
     * Both snapshot policies are passed to the configuration even when snapshots are disabled;
     * they are only logged when snapshots are enabled.
     */
    @CommandLine.Option(names = ["--snapshots-update-policy"], paramLabel = "policy")
    var snapshotUpdatePolicy: RepositoryUpdatePolicy = MavenResolverConfiguration.DEFAULT_SNAPSHOT_UPDATE_POLICY

    @CommandLine.Option(names = ["--snapshots-checksum-policy"], paramLabel = "policy")
    var snapshotChecksumPolicy: RepositoryChecksumPolicy = MavenResolverConfiguration.DEFAULT_SNAPSHOT_CHECKSUM_POLICY

    /**
     * Being negatable, this also accepts --no-transitive; the default, false, resolves only the
     * root artifact.
     */
    @CommandLine.Option(names = ["--transitive"], negatable = true)
    var transitive = false

    /**
     * Arity 1 makes picocli reject a command line without this argument, so the lateinit field is
     * set before call() runs.
     */
    @CommandLine.Parameters(index = "0", arity = "1", paramLabel = "package-url", converter = [ PackageUrlTypeConverter.Canonical::class ])
    lateinit var coordinates: PackageUrl

    override fun call(): Int {
        // Reassigning the canonical path makes the log and the resolver configuration use the same
        // absolute path; canonicalFile can throw IOException.
        repositoryDir = repositoryDir.canonicalFile
        log.info { "Repository directory: $repositoryDir" }

        log.info { "Remote repository urls:" }
        remoteRepositoryUrls.forEach { url ->
            log.info { "  $url" }
        }

        log.info { "Snapshots enabled: $snapshotsEnabled" }
        if (snapshotsEnabled) {
            log.info { "Snapshot update-policy: $snapshotUpdatePolicy" }
            log.info { "Snapshot checksum-policy: $snapshotChecksumPolicy" }
        }

        log.info { "Transitive: $transitive" }

        log.info { "Coordinates: $coordinates" }

        // A single local value keeps the two configurations below in agreement on this flag.
        val ignoreArtifactDescriptorRepositories = false

        val configuration = MavenResolverConfiguration().apply {
            // This turns on the resolver's verbose conflict-resolution property for the session.
            sessionProperties = mutableMapOf(
                    "aether.conflictResolver.verbose" to true
            )

            // toMutableSet drops duplicate URLs and keeps first-seen order, for example [a, b, a]
            // becomes [a, b].
            urls = remoteRepositoryUrls.toMutableSet()
            snapshotsEnabled = this@ResolveArtifactCommand.snapshotsEnabled
            snapshotUpdatePolicy = this@ResolveArtifactCommand.snapshotUpdatePolicy
            snapshotChecksumPolicy = this@ResolveArtifactCommand.snapshotChecksumPolicy
            repositoryDirectory = repositoryDir
            // Inside apply the bare name would mean the local val, so "this." is needed to assign
            // the configuration's property.
            this.ignoreArtifactDescriptorRepositories = ignoreArtifactDescriptorRepositories
        }

        val componentResolverConfiguration = ComponentResolverConfiguration().apply {
            this.ignoreArtifactDescriptorRepositories = ignoreArtifactDescriptorRepositories
        }

        val resolver = ComponentResolver(componentResolverConfiguration, MavenResolver(configuration))

        log.debug { "Resolving artifacts: $coordinates" }
        // The watch starts before the package URL is converted, so the time logged below covers
        // conversion and resolution together.
        val watch = Stopwatch.createStarted()
        val root = PackageUrlHelper.packageUrltoArtifact(coordinates)

        // resolve components

        val request = ComponentResolver.Request(
                root = root,
                transitive = transitive
        )
        val result = resolver.resolve(request)
        log.debug { "Result: $result" }

        val resolved = ResolvedClasspath(root, result)
        // The classpath is stored before the containers, so ScanContext holds both results once
        // call() returns.
        ScanContext.set(resolved)
        log.info { "Resolved ${resolved.size} artifacts; $watch:" }

        for (artifact in resolved) {
            log.info("  $artifact")
        }

        // map artifacts to containers

        val containers = resolved.artifacts.map { ArtifactContainer(it) }
        // Each ArtifactContainer is built from a resolved artifact, in the order of
        // resolved.artifacts.
        ScanContext.set(ResolvedContainers(containers = containers))

        // Every run that reaches this line returns exit code 0.
        return 0
    }
}
