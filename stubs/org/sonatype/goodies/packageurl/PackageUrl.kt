/*
 * Stand-in for the package-URL type of the maker's own library, which is not to be had here.
 * Written from its callers; parsing and rendering are handed on to packageurl-java.
 */
package org.sonatype.goodies.packageurl

import com.github.packageurl.PackageURL
import com.github.packageurl.PackageURLBuilder

/**
 * A package URL; equal when the canonical strings are equal.
 */
class PackageUrl private constructor(private val purl: PackageURL) {
  val type: String get() = purl.type
  val namespace: String? get() = purl.namespace
  val name: String get() = purl.name
  val version: String? get() = purl.version
  val qualifiers: Map<String, String> get() = purl.qualifiers ?: emptyMap()
  val subpath: String? get() = purl.subpath

  override fun equals(other: Any?) = other is PackageUrl && toString() == other.toString()

  override fun hashCode() = toString().hashCode()

  override fun toString(): String = purl.canonicalize()

  class Builder {
    private val builder = PackageURLBuilder.aPackageURL()

    fun type(value: String) = apply { builder.withType(value) }
    fun namespace(value: String?) = apply { builder.withNamespace(value) }
    fun name(value: String) = apply { builder.withName(value) }
    fun version(value: String?) = apply { builder.withVersion(value) }
    fun qualifier(key: String, value: String) = apply { builder.withQualifier(key, value) }
    fun qualifiers(values: Map<String, String>) = apply { values.forEach { (k, v) -> builder.withQualifier(k, v) } }
    fun subpath(value: String?) = apply { builder.withSubpath(value) }
    fun build() = PackageUrl(builder.build())
  }

  companion object {
    @JvmStatic
    fun parse(value: String) = PackageUrl(PackageURL(value))

    @JvmStatic
    fun builder() = Builder()
  }
}
