/*
 * Decides once whether two Sophisticated Core inventory classes still have the exact bytecode
 * shape a mixin relies on, by reading their class files as resources and parsing them with ASM
 * instead of loading them. supported() reads a flag from the lazy Holder, whose initializer calls
 * inspect(). inspect reads both classes, asks incompatibility() for a reason, and turns any reason
 * or read failure into a stderr message and a false result. incompatibility() checks names, access
 * flags, interfaces, a field and method signatures. It then hands the public insertItem method to
 * forwardsSimulation() and forwardsCachedExecution(), which match its instructions one by one
 * through the variable, field and call helpers.
 */
package com.jalvinex.productivebeesgenesis.compat.sophisticated;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class SophisticatedStorageMixinContract {
	/**
	 * Internal names use slashes because they are compared with ClassNode.name and instruction
	 * owners, and readClass turns them into resource paths.
	 */
	static final String SIMPLE_INSERTER =
			"net/p3pp3rf1y/sophisticatedcore/inventory/IItemHandlerSimpleInserter";

	static final String CACHED_INSERT =
			"net/p3pp3rf1y/sophisticatedcore/inventory/CachedFailedInsertInventoryHandler";

	private static final String MODIFIABLE_HANDLER =
			"net/neoforged/neoforge/items/IItemHandlerModifiable";

	/**
	 * Descriptor form, used to build method descriptors: "(" + ITEM_STACK + "Z)" + ITEM_STACK
	 * gives (Lnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/world/item/ItemStack;.
	 */
	private static final String ITEM_STACK =
			"Lnet/minecraft/world/item/ItemStack;";

	private SophisticatedStorageMixinContract() {
	}

	public static boolean supported() {
		// Reading this field initializes Holder on the first call only, so the inspection and any
		// disabled message happen once and later calls return the cached value.
		return Holder.SUPPORTED;
	}

	private static boolean inspect() {
		try {
			String reason = incompatibility(
					readClass(SIMPLE_INSERTER),
					readClass(CACHED_INSERT));
			// disabled always prints and returns false, so a null reason yields true and any
			// non-null reason yields false.
			return reason == null || disabled(reason);
		} catch (IOException | RuntimeException | LinkageError exception) {
			return disabled(exception.toString());
		}
	}

	/**
	 * Returns the reason the target classes no longer match the expected shape, or null when they do.
	 */
	static String incompatibility(ClassNode simpleInserter, ClassNode cachedInsert) {
		// readClass returns null when no class loader finds the resource.
		if (simpleInserter == null || cachedInsert == null) {
			return "Missing simulation bridge target";
		}
		// The interfaces list holds only directly declared interfaces, so the inserter must be an
		// interface that names IItemHandlerModifiable itself.
		if (!SIMPLE_INSERTER.equals(simpleInserter.name) ||
				(simpleInserter.access & Opcodes.ACC_INTERFACE) == 0 ||
				!simpleInserter.interfaces.contains(MODIFIABLE_HANDLER)) {
			return "Changed simple inserter interface";
		}
		// The mask test demands abstract and public but not static; a public default method, which
		// is not abstract, does not match.
		boolean hasSimulation = simpleInserter.methods.stream()
				.anyMatch(mixinMethod -> mixinMethod.name.equals("insertItem") &&
						mixinMethod.desc.equals(
								"(" + ITEM_STACK + "Z)" + ITEM_STACK) &&
						(mixinMethod.access &
								(Opcodes.ACC_ABSTRACT | Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC)) ==
								(Opcodes.ACC_ABSTRACT | Opcodes.ACC_PUBLIC));
		if (!hasSimulation) {
			return "Missing public whole-inventory simulation method";
		}
		// The wrapper must be a concrete class, neither abstract nor an interface.
		if (!CACHED_INSERT.equals(cachedInsert.name) ||
				(cachedInsert.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE)) != 0 ||
				!cachedInsert.interfaces.contains(MODIFIABLE_HANDLER)) {
			return "Changed external insert wrapper";
		}
		// The field must be private and final but not static.
		boolean hasWrappedSupplier = cachedInsert.fields.stream()
				.anyMatch(field -> field.name.equals("wrappedHandlerGetter") &&
						field.desc.equals("Ljava/util/function/Supplier;") &&
						(field.access &
								(Opcodes.ACC_FINAL | Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE)) ==
								(Opcodes.ACC_FINAL | Opcodes.ACC_PRIVATE));
		if (!hasWrappedSupplier) {
			return "Missing final dynamic inventory supplier";
		}
		// Only the first public, non-abstract, non-native, non-static insertItem(int, ItemStack,
		// boolean) is kept and checked.
		MethodNode external = cachedInsert.methods.stream()
				.filter(mixinMethod -> mixinMethod.name.equals("insertItem") &&
						mixinMethod.desc.equals(
								"(I" + ITEM_STACK + "Z)" + ITEM_STACK) &&
						(mixinMethod.access &
								(Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE
										| Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC)) ==
								Opcodes.ACC_PUBLIC)
				.findFirst()
				.orElse(null);
		if (external == null) {
			return "Missing public external insert method";
		}
		// Both checks read the same method: this one covers its first 11 instructions and the next
		// covers the rest plus the total count.
		if (!forwardsSimulation(external)) {
			return "Changed external simulation policy";
		}
		if (!forwardsCachedExecution(external)) {
			return "Changed external execution policy";
		}
		return null;
	}

	// Matches the cache-refresh, failed-stack lookup and real insert that follow the simulation branch.
	private static boolean forwardsCachedExecution(MethodNode external) {
		List<AbstractInsnNode> instructions = new ArrayList<>(52);
		for (AbstractInsnNode instruction : external.instructions) {
			// Labels and other pseudo-instructions report opcode -1 and are dropped, so indexes
			// count only real instructions.
			if (instruction.getOpcode() >= 0) {
				instructions.add(instruction);
			}
		}
		// Indexes 0 to 10 are the simulate branch already matched by forwardsSimulation. Locals
		// are 0 this, 1 slot, 2 stack, 3 simulate and 4 the result. IF_ACMPNE compares references,
		// so the stack is added to failedInsertStacks only when the wrapped handler returned the
		// very same instance. Any extra or missing instruction changes the count of 52 and fails
		// the match.
		return instructions.size() == 52 &&
				external.tryCatchBlocks.isEmpty() &&
				variable(instructions.get(11), Opcodes.ALOAD, 0) &&
				field(instructions.get(12), Opcodes.GETFIELD, "currentCacheTime", "J") &&
				variable(instructions.get(13), Opcodes.ALOAD, 0) &&
				field(instructions.get(14), Opcodes.GETFIELD,
						"timeSupplier", "Ljava/util/function/LongSupplier;") &&
				call(instructions.get(15), "java/util/function/LongSupplier",
						"getAsLong", "()J") &&
				instructions.get(16).getOpcode() == Opcodes.LCMP &&
				instructions.get(17).getOpcode() == Opcodes.IFEQ &&
				variable(instructions.get(18), Opcodes.ALOAD, 0) &&
				field(instructions.get(19), Opcodes.GETFIELD,
						"failedInsertStacks", "Ljava/util/Set;") &&
				call(instructions.get(20), "java/util/Set", "clear", "()V") &&
				variable(instructions.get(21), Opcodes.ALOAD, 0) &&
				variable(instructions.get(22), Opcodes.ALOAD, 0) &&
				field(instructions.get(23), Opcodes.GETFIELD,
						"timeSupplier", "Ljava/util/function/LongSupplier;") &&
				call(instructions.get(24), "java/util/function/LongSupplier",
						"getAsLong", "()J") &&
				field(instructions.get(25), Opcodes.PUTFIELD, "currentCacheTime", "J") &&
				variable(instructions.get(26), Opcodes.ALOAD, 0) &&
				field(instructions.get(27), Opcodes.GETFIELD,
						"failedInsertStacks", "Ljava/util/Set;") &&
				variable(instructions.get(28), Opcodes.ALOAD, 2) &&
				call(instructions.get(29), "java/util/Set", "contains",
						"(Ljava/lang/Object;)Z") &&
				instructions.get(30).getOpcode() == Opcodes.IFEQ &&
				variable(instructions.get(31), Opcodes.ALOAD, 2) &&
				instructions.get(32).getOpcode() == Opcodes.ARETURN &&
				variable(instructions.get(33), Opcodes.ALOAD, 0) &&
				field(instructions.get(34), Opcodes.GETFIELD,
						"wrappedHandlerGetter", "Ljava/util/function/Supplier;") &&
				call(instructions.get(35), "java/util/function/Supplier",
						"get", "()Ljava/lang/Object;") &&
				instructions.get(36) instanceof TypeInsnNode cast &&
				cast.getOpcode() == Opcodes.CHECKCAST &&
				cast.desc.equals(MODIFIABLE_HANDLER) &&
				variable(instructions.get(37), Opcodes.ILOAD, 1) &&
				variable(instructions.get(38), Opcodes.ALOAD, 2) &&
				instructions.get(39).getOpcode() == Opcodes.ICONST_0 &&
				call(instructions.get(40), MODIFIABLE_HANDLER, "insertItem",
						"(ILnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/world/item/ItemStack;") &&
				variable(instructions.get(41), Opcodes.ASTORE, 4) &&
				variable(instructions.get(42), Opcodes.ALOAD, 4) &&
				variable(instructions.get(43), Opcodes.ALOAD, 2) &&
				instructions.get(44).getOpcode() == Opcodes.IF_ACMPNE &&
				variable(instructions.get(45), Opcodes.ALOAD, 0) &&
				field(instructions.get(46), Opcodes.GETFIELD,
						"failedInsertStacks", "Ljava/util/Set;") &&
				variable(instructions.get(47), Opcodes.ALOAD, 2) &&
				call(instructions.get(48), "java/util/Set", "add", "(Ljava/lang/Object;)Z") &&
				instructions.get(49).getOpcode() == Opcodes.POP &&
				variable(instructions.get(50), Opcodes.ALOAD, 4) &&
				instructions.get(51).getOpcode() == Opcodes.ARETURN;
	}

	private static boolean field(
			AbstractInsnNode instruction,
			int opcode,
			String name,
			String desc
	) {
		// The owner must be the wrapper class itself, so an access to an inherited or other
		// class's field with the same name fails.
		return instruction instanceof FieldInsnNode field &&
				field.getOpcode() == opcode &&
				field.owner.equals(CACHED_INSERT) &&
				field.name.equals(name) &&
				field.desc.equals(desc);
	}

	// Matches the leading "if (simulate) return wrapped.insertItem(slot, stack, true);" branch.
	private static boolean forwardsSimulation(MethodNode external) {
		// An exception handler would change control flow that a linear instruction match cannot
		// see, so any handler fails the match.
		if (!external.tryCatchBlocks.isEmpty()) {
			return false;
		}
		List<AbstractInsnNode> instructions = new ArrayList<>(11);
		for (AbstractInsnNode instruction : external.instructions) {
			if (instruction.getOpcode() < 0) {
				continue;
			}
			instructions.add(instruction);
			// Collection stops at the first return or once 12 are held. If the first ARETURN were
			// the 14th instruction, the list stops at 12 and the size check rejects it.
			if (instruction.getOpcode() == Opcodes.ARETURN || instructions.size() > 11) {
				break;
			}
		}
		// Slot 3 holds the simulate boolean. IFEQ skips the branch when it is false, and ICONST_1
		// passes true to the wrapped handler.
		return instructions.size() == 11 &&
				variable(instructions.get(0), Opcodes.ILOAD, 3) &&
				instructions.get(1) instanceof JumpInsnNode branch &&
				branch.getOpcode() == Opcodes.IFEQ &&
				variable(instructions.get(2), Opcodes.ALOAD, 0) &&
				instructions.get(3) instanceof FieldInsnNode field &&
				field.getOpcode() == Opcodes.GETFIELD &&
				field.owner.equals(CACHED_INSERT) &&
				field.name.equals("wrappedHandlerGetter") &&
				field.desc.equals("Ljava/util/function/Supplier;") &&
				call(instructions.get(4), "java/util/function/Supplier", "get", "()Ljava/lang/Object;") &&
				instructions.get(5) instanceof TypeInsnNode cast &&
				cast.getOpcode() == Opcodes.CHECKCAST &&
				cast.desc.equals(MODIFIABLE_HANDLER) &&
				variable(instructions.get(6), Opcodes.ILOAD, 1) &&
				variable(instructions.get(7), Opcodes.ALOAD, 2) &&
				instructions.get(8).getOpcode() == Opcodes.ICONST_1 &&
				call(instructions.get(9), MODIFIABLE_HANDLER, "insertItem",
						"(ILnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/world/item/ItemStack;") &&
				instructions.get(10).getOpcode() == Opcodes.ARETURN;
	}

	private static boolean variable(AbstractInsnNode instruction, int opcode, int index) {
		// Matches both loads and stores, by opcode and exact local slot.
		return instruction instanceof VarInsnNode variable &&
				variable.getOpcode() == opcode &&
				variable.var == index;
	}

	private static boolean call(
			AbstractInsnNode instruction,
			String owner,
			String name,
			String desc
	) {
		// Only INVOKEINTERFACE is accepted, which fits because every expected owner here is an
		// interface; an invokevirtual to the same method fails.
		return instruction instanceof MethodInsnNode call &&
				call.getOpcode() == Opcodes.INVOKEINTERFACE &&
				call.owner.equals(owner) &&
				call.name.equals(name) &&
				call.desc.equals(desc);
	}

	private static ClassNode readClass(String slashName) throws IOException {
		// Try-with-resources skips closing a null resource, so the null check inside is reached
		// without an exception.
		try (InputStream input = openClass(slashName + ".class")) {
			if (input == null) {
				return null;
			}
			ClassNode node = new ClassNode();
			// SKIP_DEBUG drops line numbers and local variable names, and SKIP_FRAMES drops stack
			// map frames, leaving mostly labels as pseudo-instructions to filter out.
			new ClassReader(input).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
			return node;
		}
	}

	private static InputStream openClass(String resource) {
		// The thread's context loader is tried first, and this class's own loader only when that
		// loader is absent or lacks the resource.
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		if (context != null) {
			InputStream input = context.getResourceAsStream(resource);
			if (input != null) {
				return input;
			}
		}
		return SophisticatedStorageMixinContract.class.getClassLoader()
				.getResourceAsStream(resource);
	}

	private static boolean disabled(String reason) {
		// Printed once per reason, since Holder caches the outcome and the check never reruns.
		System.err.println(
				"[ProductiveBeesGenesis] Sophisticated whole-inventory insertion disabled: " +
						reason
		);
		return false;
	}

	// Lazily runs the inspection once, on first use.
	private static final class Holder {
		private static final boolean SUPPORTED = inspect();
	}
}
