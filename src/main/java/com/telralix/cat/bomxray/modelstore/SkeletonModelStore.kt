package com.telralix.cat.bomxray.modelstore

import com.google.common.hash.Hashing
import com.telralix.cat.bomxray.container.SkeletonContainer
import com.telralix.cat.bomxray.skeleton.SkeletonBones
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import org.sonatype.goodies.packageurl.PackageUrl
import java.net.URLEncoder
import kotlin.text.Charsets.UTF_8

/**
 * Stores containers as JSON models in a [FileStore]: per package URL a manifest, one document per
 * class and the bones of each method with a body.
 */
class SkeletonModelStore(
  private val mapperFactory: ObjectMapperFactory,
  private val fileStore: FileStore,
) {
  data class Manifest(val id: String, val classes: List<ClassRef>)

  /**
   * A class of the manifest, with the path of its document.
   */
  data class ClassRef(val path: String, val name: String)

  fun storeManifest(purl: PackageUrl, container: SkeletonContainer) =
    write("${dir(purl)}/manifest.json", Manifest(container.id, container.classes.map { ClassRef(classPath(purl, it.name.name), it.name.name) }))

  fun storeClass(purl: PackageUrl, klass: SkeletonClass) = write(classPath(purl, klass.name.name), klass)

  fun storeBones(purl: PackageUrl, method: SkeletonMethod) {
    // A method with no body gets no bones file; readBones then gives null.
    val body = method.body ?: return
    // Calling body loads the bones, through the method body cache when it is wrapped.
    write(bonesPath(purl, method), body())
  }

  fun readManifest(purl: PackageUrl): Manifest? = read("${dir(purl)}/manifest.json")

  fun readClass(purl: PackageUrl, className: String): SkeletonClass? = read(classPath(purl, className))

  fun readBones(purl: PackageUrl, method: SkeletonMethod): SkeletonBones? = read(bonesPath(purl, method))

  private fun write(path: String, value: Any) = fileStore.write(path, mapperFactory.mapper.writeValueAsBytes(value))

  /**
   * Reified so the target class reaches Jackson; absent files give null, not an error.
   */
  private inline fun <reified T> read(path: String): T? =
    fileStore.read(path)?.let { mapperFactory.mapper.readValue(it, T::class.java) }

  /**
   * The encoded package URL is the directory name, e.g. pkg:maven/a/b@1 becomes
   * pkg%3Amaven%2Fa%2Fb%401.
   */
  private fun dir(purl: PackageUrl) = safe(purl.toString())

  private fun classPath(purl: PackageUrl, className: String) = "${dir(purl)}/classes/${safe(className)}.json"

  private fun bonesPath(purl: PackageUrl, method: SkeletonMethod) =
    "${dir(purl)}/bones/${safe(method.owner.name)}/${safe(method.name + method.descriptor)}.json"

  companion object {
    /**
     * URL-encoded, so distinct texts give distinct names; a long one is cut and ends in "~" and
     * its hash ("~" is always encoded), keeping names within file-system limits.
     */
    private fun safe(text: String): String {
      val encoded = URLEncoder.encode(text, UTF_8)
      // A 250-character encoding becomes its first 100 characters, "~" and 64 hex digits: 165 in
      // all. The hash is of the raw text, not the encoding.
      return if (encoded.length <= 200) encoded
      else encoded.take(100) + "~" + Hashing.sha256().hashString(text, UTF_8)
    }
  }
}
