package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class SccOps
{
    public static final int baseCycles() { return 0; }

    /** "SCC" opcode. Decodes a condition code, and sets the
        adequate byte in a given memory position.
    */
    public static final int execute(final M68kCpu cpu)
    {
        final int code       = cpu.opcode;

        // byte operand size, allowed addressing modes mask
        if(cpu.decodeEffectiveAddress(code, 0, M68kCpu.DATA_ALTERABLE_MODES) == false)
            {
                return 1; // illegal instruction
            }


        // Bits 8-11 of the opcode hold the condition code; the result is all ones (0xff) when it
        // holds and zero otherwise.
        final boolean condition   = cpu.evaluateCondition((code >> 8) & 0xf);

        if(condition == true)
            cpu.writeEffectiveAddress(0xff, 0);
        else
            cpu.writeEffectiveAddress(0x00, 0);


        // Bits 4-5 clear means a data register destination, costing 6 cycles when set and 4 when
        // clear; any memory destination costs a flat 8.
        if((code & 0x30) == 0)
            cpu.cycles += condition ? 6 : 4;
        else
            cpu.cycles += 8;


        return -1; // executed
    }

}
