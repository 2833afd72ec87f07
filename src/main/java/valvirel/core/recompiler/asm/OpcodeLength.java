/*
 * Maps each JVM opcode byte to the total length of its instruction, opcode byte included, using a
 * 256-entry table that the static initializer fills once and of reads. Positive entries are fixed
 * lengths. Zero marks opcodes the table leaves unset, 202 to 255. The negative constants mark
 * instructions whose length a caller must work out from later bytes: the wide prefix, the operand
 * width it changes, or switch padding and tables.
 */
package valvirel.core.recompiler.asm;

import java.util.Arrays;

public final class OpcodeLength implements AdditionalOpcodes {

    /**
     * Zero is also the array's default value, so any opcode the initializer never touches reads as
     * invalid.
     */
    public static final int INVALID_OPCODE_LENGTH = 0;

    public static final int WIDE_OPCODE_LENGTH = -1;

    public static final int WIDE2_OPCODE_LENGTH = -2;

    public static final int WIDE3_OPCODE_LENGTH = -3;

    public static final int SWITCH_OPCODE_LENGTH = -4;

    /**
     * Takes an unsigned opcode value; anything outside 0 to 255 makes the array access throw
     * ArrayIndexOutOfBoundsException. For example, of(16) returns 2 for bipush: one opcode byte
     * plus one operand byte.
     */
    public static byte of(int opcode) {
        return OPCODE_LENGTHS[opcode];
    }

    private static final byte[] OPCODE_LENGTHS = new byte[256];

    static {
        // every opcode up to goto_w is one byte long unless set otherwise below
        Arrays.fill(OPCODE_LENGTHS, 0, 201, (byte) 1);

        OPCODE_LENGTHS[16] = 2;         // bipush
        OPCODE_LENGTHS[17] = 3;         // sipush
        OPCODE_LENGTHS[18] = 2;         // ldc
        OPCODE_LENGTHS[19] = 3;         // ldc_w
        OPCODE_LENGTHS[20] = 3;         // ldc2_w

        // loads with a local variable index
        OPCODE_LENGTHS[21] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[22] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[23] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[24] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[25] = WIDE2_OPCODE_LENGTH;

        // stores with a local variable index
        OPCODE_LENGTHS[54] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[55] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[56] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[57] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[58] = WIDE2_OPCODE_LENGTH;

        // iinc carries both a local index and a constant, and the wide prefix widens both, so it
        // gets its own marker apart from the single-index loads and stores.
        OPCODE_LENGTHS[132] = WIDE3_OPCODE_LENGTH;     // iinc

        // conditional branches, goto and jsr
        OPCODE_LENGTHS[153] = 3;
        OPCODE_LENGTHS[154] = 3;
        OPCODE_LENGTHS[155] = 3;
        OPCODE_LENGTHS[156] = 3;
        OPCODE_LENGTHS[157] = 3;
        OPCODE_LENGTHS[158] = 3;
        OPCODE_LENGTHS[159] = 3;
        OPCODE_LENGTHS[160] = 3;
        OPCODE_LENGTHS[161] = 3;
        OPCODE_LENGTHS[162] = 3;
        OPCODE_LENGTHS[163] = 3;
        OPCODE_LENGTHS[164] = 3;
        OPCODE_LENGTHS[165] = 3;
        OPCODE_LENGTHS[166] = 3;
        OPCODE_LENGTHS[167] = 3;
        OPCODE_LENGTHS[168] = 3;

        OPCODE_LENGTHS[169] = WIDE2_OPCODE_LENGTH;     // ret
        // Switch lengths depend on padding to a four-byte boundary and on the number of cases, so
        // no single number fits.
        OPCODE_LENGTHS[170] = SWITCH_OPCODE_LENGTH;    // tableswitch
        OPCODE_LENGTHS[171] = SWITCH_OPCODE_LENGTH;    // lookupswitch

        // field access and invocations
        OPCODE_LENGTHS[178] = 3;
        OPCODE_LENGTHS[179] = 3;
        OPCODE_LENGTHS[180] = 3;
        OPCODE_LENGTHS[181] = 3;
        OPCODE_LENGTHS[182] = 3;
        OPCODE_LENGTHS[183] = 3;
        OPCODE_LENGTHS[184] = 3;
        OPCODE_LENGTHS[185] = 5;        // invokeinterface

        OPCODE_LENGTHS[186] = 5;        // invokedynamic

        OPCODE_LENGTHS[187] = 3;        // new
        OPCODE_LENGTHS[188] = 2;        // newarray
        OPCODE_LENGTHS[189] = 3;        // anewarray
        OPCODE_LENGTHS[192] = 3;        // checkcast
        OPCODE_LENGTHS[193] = 3;        // instanceof
        OPCODE_LENGTHS[196] = WIDE_OPCODE_LENGTH;      // wide
        OPCODE_LENGTHS[197] = 4;        // multianewarray
        OPCODE_LENGTHS[198] = 3;        // ifnull
        OPCODE_LENGTHS[199] = 3;        // ifnonnull
        OPCODE_LENGTHS[200] = 5;        // goto_w
        OPCODE_LENGTHS[201] = 5;        // jsr_w
    }


}
