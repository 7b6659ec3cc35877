package com.telralix.cat.bomxray.java.callflow2.workspace2

/**
 * Names one method: dotted class name, method name and JVM descriptor.
 */
data class WorkspaceMethodSignature(
  val className: String,
  val methodName: String,
  val descriptor: String,
) {
  override fun toString() = "$className.$methodName$descriptor"
}

/**
 * Parses the form that [WorkspaceMethodSignature.toString] gives, e.g.
 * `com.example.App.main([Ljava/lang/String;)V`.
 */
fun String.getMethodSignature(): WorkspaceMethodSignature {
  val paren = indexOf('(')
  // Searching back from the parenthesis skips anything after it; in `com.example.App.main(...)`
  // dot is 15 and paren 20.
  val dot = lastIndexOf('.', paren)
  // A missing '(' gives paren -1 and dot -1, so both checks also reject it.
  require(paren > 0 && dot > 0) { "Invalid method signature: $this" }
  return WorkspaceMethodSignature(substring(0, dot), substring(dot + 1, paren), substring(paren))
}
