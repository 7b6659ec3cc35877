/*
 * Turns option text into a PackageUrl with PackageUrl.parse, and the nested Canonical converter
 * also normalizes the parsed value through PackageUrlHelper.canonical.
 */
package com.telralix.cat.bomxray.cli.picocli

import com.telralix.cat.bomxray.common.PackageUrlHelper
import org.sonatype.goodies.packageurl.PackageUrl
import picocli.CommandLine

/**
 * Because a sealed class is abstract, options that need a concrete converter class must name
 * Canonical.
 */
sealed class PackageUrlTypeConverter : CommandLine.ITypeConverter<PackageUrl> {
  override fun convert(value: String): PackageUrl {
    return PackageUrl.parse(value)
  }

  class Canonical : PackageUrlTypeConverter() {
    override fun convert(value: String): PackageUrl {
      return PackageUrlHelper.canonical(super.convert(value))
    }
  }
}
