package com.telralix.cat.bomxray.java.callflow2.workspace2

import com.telralix.cat.bomxray.skeleton.SkeletonBones
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.skeleton.SkeletonQualifiers

/**
 * A method of a workspace class; [body] loads its bones, null when abstract.
 */
class WorkspaceMethod(
  val signature: WorkspaceMethodSignature,
  val qualifiers: SkeletonQualifiers,
  val declaringClass: SkeletonClass,
  val body: (() -> SkeletonBones)?,
) {
  /**
   * Shown as its signature, the same text getMethodSignature parses back.
   */
  override fun toString() = signature.toString()
}
