package com.telralix.cat.bomxray.common

import com.telralix.cat.bomxray.common.text.MoreStrings
import org.sonatype.goodies.packageurl.PackageUrl

/**
 * Helpers for building and normalizing package URLs.
 */
object PackageUrlHelper {
  /**
   * One spelling per component: the type lower-cased, blank parts and qualifiers dropped, and the
   * Maven default type=jar left out.
   */
  fun canonical(purl: PackageUrl): PackageUrl {
    val type = purl.type.lowercase()
    // Keys are lower-cased before filtering, so Type=jar on a Maven URL is dropped too; keys equal
    // after lower-casing keep the later value.
    val qualifiers = purl.qualifiers
      .mapKeys { it.key.lowercase() }
      .filterValues { it.isNotBlank() }
      .filterNot { type == "maven" && it.key == "type" && it.value == "jar" }

    return PackageUrl.builder()
      .type(type)
      .namespace(MoreStrings.blankToNull(purl.namespace))
      .name(purl.name)
      .version(MoreStrings.blankToNull(purl.version))
      .qualifiers(qualifiers)
      .subpath(MoreStrings.blankToNull(purl.subpath))
      .build()
  }

  /**
   * A pkg:maven URL; type and classifier become qualifiers only when not blank.
   */
  fun maven(group: String, name: String, version: String, type: String?, classifier: String?): PackageUrl {
    return PackageUrl.builder()
      .type("maven")
      .namespace(group)
      .name(name)
      .version(version)
      .apply {
        // Null and blank both add no qualifier, so they give the same URL.
        MoreStrings.blankToNull(type)?.let { qualifier("type", it) }
        MoreStrings.blankToNull(classifier)?.let { qualifier("classifier", it) }
      }
      .build()
  }
}

fun PackageUrl.canonical(): PackageUrl = PackageUrlHelper.canonical(this)
