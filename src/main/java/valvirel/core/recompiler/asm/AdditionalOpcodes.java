package valvirel.core.recompiler.asm;

import org.objectweb.asm.Opcodes;

/**
 * The ASM opcodes plus the constants ASM keeps to itself.
 */
public interface AdditionalOpcodes extends Opcodes {

    /**
     * Verification type of a jsr return address in a simulated frame (stack map tag 7), boxed like
     * TOP..UNINITIALIZED_THIS so frame entries compare by identity.
     */
    Integer RETURN_ADDRESS = 7;

    /**
     * The wide prefix, which widens the local index of the instruction that follows.
     */
    int WIDE = 196;
}
