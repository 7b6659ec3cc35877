/*
 * Sends package URLs to a remote endpoint and parses the vulnerable method signatures it returns.
 * Both lateinit properties must be set before fetch. The request is a JSON POST, and the response
 * maps onto the data classes at the end of the file.
 */
package com.telralix.cat.bomxray.iqclient

import com.telralix.cat.bomxray.modelstore.ObjectMapperFactory
import mu.KotlinLogging
import org.sonatype.goodies.packageurl.PackageUrl
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Asks the vulnerability-data endpoint for the vulnerable method signatures of components.
 *
 * POSTs `{"components":[{"packageUrl":"pkg:..."}]}` with the fingerprint in the
 * [FINGERPRINT_HEADER] header; the answer is a [ComponentSignatures] document.
 */
@Component
@Scope("prototype")
class VulnerableMethodSignaturesFetcher(
  private val mapperFactory: ObjectMapperFactory,
) {
  /**
   * Reading either property before it is assigned throws UninitializedPropertyAccessException, so
   * set both before calling fetch.
   */
  lateinit var endpointUrl: URI

  lateinit var licenseFingerprint: String

  fun fetch(purls: List<PackageUrl>): ComponentSignatures {
    val body = mapperFactory.createWriter().writeValueAsString(
      mapOf("components" to purls.map { mapOf("packageUrl" to it) })
    )
    val request = HttpRequest.newBuilder(endpointUrl)
      .header("Content-Type", "application/json")
      .header(FINGERPRINT_HEADER, licenseFingerprint)
      .POST(HttpRequest.BodyPublishers.ofString(body))
      .build()

    log.debug { "Fetching signatures of ${purls.size} components from $endpointUrl" }
    // A new HttpClient is made for each call, and send blocks until the whole body has arrived as
    // a string.
    val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
    // Any status outside 2xx throws IllegalStateException with the status and body, so an error
    // response never reaches the parser.
    check(response.statusCode() in 200..299) {
      "$endpointUrl answered ${response.statusCode()}: ${response.body()}"
    }

    return mapperFactory.mapper.readValue(response.body(), ComponentSignatures::class.java)
  }

  companion object {
    const val FINGERPRINT_HEADER = "X-License-Fingerprint"

    private val log = KotlinLogging.logger {}
  }
}

/**
 * The nesting mirrors the JSON: a list of components, each with its package URL and a list of
 * signatures, each of which wraps one descriptor.
 */
data class ComponentSignatures(val components: List<ComponentSignature>)

data class ComponentSignature(val packageUrl: PackageUrl, val signatures: List<Signature>)

data class Signature(val functionSignature: FunctionSignature)

data class FunctionSignature(val functionDescriptor: String)
