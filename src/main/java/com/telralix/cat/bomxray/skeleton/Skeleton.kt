package com.telralix.cat.bomxray.skeleton

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonValue

/**
 * A class name, in its dotted form (java.lang.Object).
 */
data class SkeletonName @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(@JsonValue val name: String) {
  /**
   * The package part of the name; blank for the default package.
   */
  @get:JsonIgnore
  val namespace: String get() = name.substringBeforeLast('.', "")

  /**
   * Bare dotted name, as in JSON.
   */
  override fun toString() = name
}

/**
 * Access and kind words of a class, field or method: "public", "static", "abstract", ...
 */
data class SkeletonQualifiers @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(@JsonValue val values: Set<String>) {
  /**
   * False when called with no words.
   */
  fun hasAny(vararg qualifiers: String) = qualifiers.any { it in values }

  override fun toString() = values.joinToString(" ")
}

/**
 * A plain class, so equality and hashing are by identity; Workspace's sets rely on that.
 */
class SkeletonClass(
  val name: SkeletonName,
  val superName: SkeletonName?,
  val interfaceNames: List<SkeletonName>,
  val qualifiers: SkeletonQualifiers,
  val fields: List<SkeletonField>,
  val methods: List<SkeletonMethod>,
  val isPhantom: Boolean = false,
) {
  override fun toString() = name.name
}

/**
 * A data class, so equal fields collapse in sets; the builder dedupes referenced fields this way.
 */
data class SkeletonField(
  val owner: SkeletonName,
  val name: String,
  val descriptor: String,
  val qualifiers: SkeletonQualifiers,
) {
  override fun toString() = "$name:$descriptor"
}

/**
 * A plain class, so the body cache keys each method by identity, not by name and descriptor.
 */
class SkeletonMethod(
  val owner: SkeletonName,
  val name: String,
  val descriptor: String,
  val qualifiers: SkeletonQualifiers,
) {
  /**
   * Loads the method's bones on demand; null for abstract methods and phantoms.
   */
  @JsonIgnore
  var body: (() -> SkeletonBones)? = null

  /**
   * Unique within its owner, not across classes.
   */
  override fun toString() = "$name$descriptor"
}

/**
 * What a method body does that the analysis needs: its calls, the types it instantiates and the
 * fields it accesses.
 */
data class SkeletonBones(
  val invocations: List<SkeletonInvocation> = emptyList(),
  val instantiations: List<SkeletonName> = emptyList(),
  val fieldAccesses: List<SkeletonFieldAccess> = emptyList(),
)

data class SkeletonInvocation(
  val kind: Kind,
  val owner: SkeletonName,
  val name: String,
  val descriptor: String,
) {
  /**
   * Mirrors the JVM invoke instructions.
   */
  enum class Kind { STATIC, SPECIAL, VIRTUAL, INTERFACE }
}

data class SkeletonFieldAccess(
  val owner: SkeletonName,
  val name: String,
  val descriptor: String,
  val isStatic: Boolean,
)
