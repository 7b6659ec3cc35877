/*
 * Maps null, empty or whitespace-only strings to null; every other string passes through
 * unchanged.
 */
package com.telralix.cat.bomxray.common.text

object MoreStrings {
  fun blankToNull(value: String?): String? = if (value.isNullOrBlank()) null else value
}
