/*
 * Chooses the entry-point methods for call-flow analysis. Each strategy filters every workspace
 * method by the shared namespace test and its own accept rule on qualifiers or signature.
 * setNamespaces must be called before create to have any effect.
 */
package com.telralix.cat.bomxray.java.callflow2.entrypoint

import com.telralix.cat.bomxray.java.callflow2.workspace2.Workspace2
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethod

/**
 * Picks the workspace methods that [accept] takes, in classes of the namespaces: a namespace is a
 * package and its sub-packages; none means every class.
 */
abstract class NamespaceEntrypointStrategy {
  private var namespaces = emptyList<String>()

  fun setNamespaces(list: List<String>) {
    namespaces = list
  }

  fun create(workspace2: Workspace2): Set<WorkspaceMethod> =
    workspace2.methods.values.filter { inNamespaces(it.declaringClass.name.namespace) && accept(it) }.toSet()

  /**
   * Example: namespace com.acme takes com.acme and com.acme.util but not com.acmex, because of the
   * trailing dot.
   */
  private fun inNamespaces(namespace: String) =
    namespaces.isEmpty() || namespaces.any { namespace == it || namespace.startsWith("$it.") }

  protected abstract fun accept(method: WorkspaceMethod): Boolean
}

/**
 * Native methods count as concrete here, as do interface methods that are not flagged abstract.
 */
private val WorkspaceMethod.isConcrete get() = !qualifiers.hasAny("abstract")

class ConcreteEntrypointStrategy : NamespaceEntrypointStrategy() {
  override fun accept(method: WorkspaceMethod) = method.isConcrete
}

class PublicConcreteEntrypointStrategy : NamespaceEntrypointStrategy() {
  override fun accept(method: WorkspaceMethod) =
    method.isConcrete && method.qualifiers.hasAny("public") && method.declaringClass.qualifiers.hasAny("public")
}

class AccessibleConcreteEntrypointStrategy : NamespaceEntrypointStrategy() {
  /**
   * A public or protected method qualifies as long as its declaring class is not private.
   */
  override fun accept(method: WorkspaceMethod) =
    method.isConcrete && method.qualifiers.hasAny("public", "protected") && !method.declaringClass.qualifiers.hasAny("private")
}

class AllEntrypointStrategy : NamespaceEntrypointStrategy() {
  override fun accept(method: WorkspaceMethod) = true
}

/**
 * `public static void main(String[])`.
 */
class JavaMainEntrypointStrategy : NamespaceEntrypointStrategy() {
  /**
   * The name, the exact descriptor, and both the public and static flags must match; other
   * qualifiers may be present too.
   */
  override fun accept(method: WorkspaceMethod) =
    method.signature.methodName == "main" && method.signature.descriptor == "([Ljava/lang/String;)V" &&
      method.qualifiers.values.containsAll(listOf("public", "static"))
}
