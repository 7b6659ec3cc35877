package com.telralix.cat.bomxray.maven

import com.telralix.cat.bomxray.common.PackageUrlHelper
import org.eclipse.aether.artifact.Artifact
import org.eclipse.aether.artifact.DefaultArtifact
import org.sonatype.goodies.packageurl.PackageUrl

/**
 * The artifact a pkg:maven URL names; the type qualifier is the extension (jar by default).
 */
fun PackageUrlHelper.packageUrltoArtifact(purl: PackageUrl): Artifact =
  DefaultArtifact(purl.namespace, purl.name, purl.qualifiers["classifier"], purl.qualifiers["type"] ?: "jar", purl.version)

/**
 * The same package URL that PackageUrlHelper.maven gives for the artifact.
 */
fun Artifact.toPackageUrl(): PackageUrl = PackageUrlHelper.maven(groupId, artifactId, version, extension, classifier)
