/*
 * Turns class-file bytes into skeleton classes with ASM. inspect makes one pass that skips code
 * and records the class header, fields and methods. Each non-abstract method gets a body closure
 * that runs bones: a second pass over the same bytes that collects only that method's calls,
 * instantiations and field accesses. Because those closures capture the bytes, a class's bytes
 * stay alive as long as any of its methods does.
 */
package com.telralix.cat.bomxray.java.asm

import com.telralix.cat.bomxray.skeleton.SkeletonBones
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.skeleton.SkeletonField
import com.telralix.cat.bomxray.skeleton.SkeletonFieldAccess
import com.telralix.cat.bomxray.skeleton.SkeletonInvocation
import com.telralix.cat.bomxray.skeleton.SkeletonInvocation.Kind
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.skeleton.SkeletonName
import com.telralix.cat.bomxray.skeleton.SkeletonQualifiers
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.FieldVisitor
import org.objectweb.asm.Handle
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Reads class-file bytes into a [SkeletonClass]; method bodies are read from the bytes again when
 * first asked for.
 */
@Component
@Scope("prototype")
class ClassInspector {
  fun inspect(bytes: ByteArray): SkeletonClass {
    val fields = mutableListOf<SkeletonField>()
    val methods = mutableListOf<SkeletonMethod>()
    // Assigned in visit, which ASM calls before any field or method, so it is set by the time
    // inspect returns.
    lateinit var klass: SkeletonClass

    ClassReader(bytes).accept(object : ClassVisitor(Opcodes.ASM9) {
      lateinit var owner: SkeletonName

      override fun visit(version: Int, access: Int, name: String, signature: String?, superName: String?, interfaces: Array<out String>?) {
        owner = nameOf(name)
        // The class is handed the fields and methods lists themselves while they are still empty;
        // visitField and visitMethod fill them afterwards.
        klass = SkeletonClass(
          name = owner,
          superName = superName?.let { nameOf(it) },
          interfaceNames = interfaces.orEmpty().map { nameOf(it) },
          qualifiers = qualifiers(access),
          fields = fields,
          methods = methods,
        )
      }

      override fun visitField(access: Int, name: String, descriptor: String, signature: String?, value: Any?): FieldVisitor? {
        fields.add(SkeletonField(owner, name, descriptor, qualifiers(access)))
        return null
      }

      override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<out String>?): MethodVisitor? {
        val method = SkeletonMethod(owner, name, descriptor, qualifiers(access))
        // Only non-abstract methods get a body closure; native methods get one too and yield empty
        // bones, because they carry no code.
        if (access and Opcodes.ACC_ABSTRACT == 0) {
          // Captures the bytes, name and descriptor; the second parse runs each time the closure
          // is invoked, not here.
          method.body = { bones(bytes, name, descriptor) }
        }
        methods.add(method)
        return null
      }
    }, ClassReader.SKIP_CODE or ClassReader.SKIP_DEBUG or ClassReader.SKIP_FRAMES)

    return klass
  }

  /**
   * The bones of one method; a native method has none.
   */
  private fun bones(bytes: ByteArray, methodName: String, methodDescriptor: String): SkeletonBones {
    val invocations = mutableListOf<SkeletonInvocation>()
    val instantiations = mutableListOf<SkeletonName>()
    val fieldAccesses = mutableListOf<SkeletonFieldAccess>()

    // This pass keeps the code but still skips debug info and frames, which the instruction
    // callbacks below do not need.
    ClassReader(bytes).accept(object : ClassVisitor(Opcodes.ASM9) {
      override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<out String>?): MethodVisitor? {
        // Name plus descriptor picks out exactly one method, even among overloads; every other
        // method is skipped without visiting its code.
        if (name != methodName || descriptor != methodDescriptor) return null

        return object : MethodVisitor(Opcodes.ASM9) {
          override fun visitMethodInsn(opcode: Int, owner: String, name: String, descriptor: String, isInterface: Boolean) {
            val kind = when (opcode) {
              Opcodes.INVOKESTATIC -> Kind.STATIC
              Opcodes.INVOKESPECIAL -> Kind.SPECIAL
              Opcodes.INVOKEINTERFACE -> Kind.INTERFACE
              else -> Kind.VIRTUAL
            }
            invocations.add(SkeletonInvocation(kind, nameOf(owner), name, descriptor))
          }

          override fun visitTypeInsn(opcode: Int, type: String) {
            // Only NEW records an instantiation; ANEWARRAY, CHECKCAST and INSTANCEOF also arrive
            // here and are ignored.
            if (opcode == Opcodes.NEW) instantiations.add(nameOf(type))
          }

          override fun visitFieldInsn(opcode: Int, owner: String, name: String, descriptor: String) {
            // GETFIELD and PUTFIELD count as instance accesses; reads and writes are not told
            // apart.
            val static = opcode == Opcodes.GETSTATIC || opcode == Opcodes.PUTSTATIC
            fieldAccesses.add(SkeletonFieldAccess(nameOf(owner), name, descriptor, static))
          }

          // A lambda or method reference counts as a call of its implementation method.
          override fun visitInvokeDynamicInsn(name: String, descriptor: String, bsm: Handle, vararg bsmArgs: Any?) {
            if (bsm.owner != "java/lang/invoke/LambdaMetafactory") return
            // For LambdaMetafactory, the second bootstrap argument is the implementation method
            // handle; if it is missing or not a Handle, the instruction is skipped.
            val impl = bsmArgs.getOrNull(1) as? Handle ?: return
            val kind = when (impl.tag) {
              Opcodes.H_INVOKESTATIC -> Kind.STATIC
              Opcodes.H_INVOKEINTERFACE -> Kind.INTERFACE
              Opcodes.H_INVOKEVIRTUAL -> Kind.VIRTUAL
              else -> Kind.SPECIAL
            }
            // A constructor reference such as ArrayList::new also instantiates its class, besides
            // being recorded as a special call.
            if (impl.tag == Opcodes.H_NEWINVOKESPECIAL) instantiations.add(nameOf(impl.owner))
            invocations.add(SkeletonInvocation(kind, nameOf(impl.owner), impl.name, impl.desc))
          }
        }
      }
    }, ClassReader.SKIP_DEBUG or ClassReader.SKIP_FRAMES)

    return SkeletonBones(invocations, instantiations, fieldAccesses)
  }

  companion object {
    private val QUALIFIERS = listOf(
      Opcodes.ACC_PUBLIC to "public",
      Opcodes.ACC_PROTECTED to "protected",
      Opcodes.ACC_PRIVATE to "private",
      Opcodes.ACC_STATIC to "static",
      Opcodes.ACC_FINAL to "final",
      Opcodes.ACC_ABSTRACT to "abstract",
      Opcodes.ACC_NATIVE to "native",
      Opcodes.ACC_INTERFACE to "interface",
      Opcodes.ACC_SYNTHETIC to "synthetic",
    )

    /**
     * Example: access 0x0019 sets ACC_PUBLIC, ACC_STATIC and ACC_FINAL, which gives {public,
     * static, final}.
     */
    private fun qualifiers(access: Int) =
      SkeletonQualifiers(QUALIFIERS.filter { access and it.first != 0 }.map { it.second }.toSet())

    /**
     * Internal names use slashes, so java/util/List becomes java.util.List; the dollar sign in
     * nested class names is kept.
     */
    private fun nameOf(internalName: String) = SkeletonName(internalName.replace('/', '.'))
  }
}
