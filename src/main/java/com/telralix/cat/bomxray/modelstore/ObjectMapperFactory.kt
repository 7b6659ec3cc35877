/*
 * Provides the single Jackson mapper through which SkeletonModelStore reads and writes its JSON.
 * PackageUrl values round-trip as their string form, using toString to write and PackageUrl.parse
 * to read, and documents carrying extra properties still read.
 */
package com.telralix.cat.bomxray.modelstore

import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ObjectWriter
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.sonatype.goodies.packageurl.PackageUrl
import org.springframework.stereotype.Component

/**
 * The one Jackson mapper of the program: knows Kotlin, and writes package URLs as their string.
 */
@Component
class ObjectMapperFactory {
  val mapper: ObjectMapper = jacksonObjectMapper()
    .registerModule(
      SimpleModule("PackageUrl")
        .addSerializer(PackageUrl::class.java, ToStringSerializer.instance)
        .addDeserializer(PackageUrl::class.java, object : FromStringDeserializer<PackageUrl>(PackageUrl::class.java) {
          // Each JSON string goes through PackageUrl.parse; text it rejects makes the read fail.
          override fun _deserialize(value: String, context: DeserializationContext) = PackageUrl.parse(value)
        })
    )
    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)

  /**
   * A non-null type fixes the root type used to pick the serializer; null serializes by each
   * value's runtime class.
   */
  fun createWriter(type: Class<*>? = null, pretty: Boolean = false): ObjectWriter {
    val writer = if (type != null) mapper.writerFor(type) else mapper.writer()
    return if (pretty) writer.withDefaultPrettyPrinter() else writer
  }
}
