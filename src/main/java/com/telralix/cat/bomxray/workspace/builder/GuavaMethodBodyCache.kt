package com.telralix.cat.bomxray.workspace.builder

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheBuilderSpec
import com.telralix.cat.bomxray.skeleton.SkeletonBones
import com.telralix.cat.bomxray.skeleton.SkeletonMethod

/**
 * Keeps loaded method bodies in a Guava cache built from the spec, keyed by method (identity).
 */
class GuavaMethodBodyCache(spec: CacheBuilderSpec) {
  private val cache: Cache<SkeletonMethod, SkeletonBones> = CacheBuilder.from(spec).build()

  /**
   * Makes the method's body, if any, load through the cache.
   */
  fun wrap(method: SkeletonMethod) {
    val body = method.body ?: return
    // The previous loader is captured; the cache calls it only when the method is absent, e.g.
    // after an eviction allowed by the spec.
    method.body = { cache.get(method) { body() } }
  }
}
