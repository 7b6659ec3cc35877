package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethodSignature
import org.springframework.stereotype.Component

/**
 * Turns an ASM owner (internal or dotted name), method name and descriptor into a signature.
 */
@Component
class MethodSignatureFactory {
  /**
   * Only slashes become dots, so a/b/C and a.b.C give the same owner.
   */
  fun create(owner: String, name: String, descriptor: String) =
    WorkspaceMethodSignature(owner.replace('/', '.'), name, descriptor)
}
