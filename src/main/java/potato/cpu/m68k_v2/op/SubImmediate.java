/*
 * Executes the immediate-form subtract. It reads an immediate of the size in opcode bits 6-7,
 * subtracts it from a data-alterable effective address, writes the size-masked result back and
 * sets the flags. getCycles gives its cycle count.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class SubImmediate
{
    public static final int getCycles(final int code)
    {
        // A 0xffff_ffff mask is the 32-bit size and costs more cycles in both branches.
        final int operationMask = M68kTables.operandMasks[(code >> 6) & 3];

        // 0xdeadbeef marks an invalid operand size
        if(operationMask == 0xdead_beef)
            return -1;

        // Nonzero mode bits 3-5 mean a memory operand rather than a data register, which adds 4
        // cycles.
        if((code & 0x38) != 0)
            {
                if(operationMask == 0xffff_ffff)
                    return 20;
                else
                    return 12;
            }
        else
            {
                if(operationMask == 0xffff_ffff)
                    return 16;
                else
                    return 8;
            }

    }

    public static final int execute(final M68kCpu cpu)
    {
        final int code  = cpu.opcode;
        final int size  = (code >> 6) & 0x3;
        final int mask  = M68kTables.operandMasks[size];

        // 0xdeadbeef marks an invalid operand size
        if(mask == 0xdead_beef)
            return 1; // illegal instruction

        cpu.instructionPc = cpu.pc;

        final int imm   = cpu.readImmediate(size);

        // operand size, allowed addressing modes mask
        if(cpu.decodeEffectiveAddress(code, size, M68kCpu.DATA_ALTERABLE_MODES) == false)
            {
                return 1; // illegal instruction
            }

        final int dest   = cpu.readEffectiveAddress(size);
        // The mask keeps the result to the operand size; e.g. with 0xff, 5 - 7 gives 0xFE.
        final int result = (dest - imm) & mask;

        cpu.writeEffectiveAddress(result, size);

        cpu.setNegZeroFlags(result, size);
        cpu.setSubFlags(imm, dest, result, size);

        cpu.extendFlag = cpu.carryFlag;

        return -1; // executed
    }
}
