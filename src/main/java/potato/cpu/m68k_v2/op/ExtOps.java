package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class ExtOps
{
    public static final int baseCycles() { return 4; }

    /** "EXT.X" opcode. Uses the op mode field to determine if the source
        field (starting from bit 0) is a byte or a word; sign-extends
        the value stored in the data register to a word or a long.
     */
    public static final int execute(final M68kCpu cpu)
    {
        final int code      = cpu.opcode;
        // The register number is in bits 0-2 and the size bit is bit 6.
        final int operand   = code & 0x7;
        final int opMode    = (code & 0x40) >> 6;

        final int[] dataRegs = cpu.dataRegisters;
        switch(opMode)
            {
            case 0:
                {
                    final int src = dataRegs[operand];

                    // Byte to word: bit 7 is copied into bits 8-15 and the upper 16 bits are left
                    // as they are, for example 0x0000_0080 becomes 0x0000_FF80.
                    if((src & 0x0000_0080) != 0)
                        dataRegs[operand] = dataRegs[operand] | 0x0000_FF00;
                    else
                        dataRegs[operand] = dataRegs[operand] & ~0x0000_FF00;
                }
                break;

            case 1:
                {
                    final int src = dataRegs[operand];

                    // Word to long: bit 15 is copied into bits 16-31, for example 0x0000_8000
                    // becomes 0xFFFF_8000.
                    if((src & 0x0000_8000) != 0)
                        dataRegs[operand] = dataRegs[operand] | 0xFFFF_0000;
                    else
                        dataRegs[operand] = dataRegs[operand] & 0x0000_FFFF;
                }
                break;

            default: break;
            }

        // opMode + 1 turns the size bit into the size code for flags: 1 for a word result, 2 for a
        // long one.
        cpu.setLogicFlags(dataRegs[operand], opMode + 1);

        return -1; // executed
    }

}
