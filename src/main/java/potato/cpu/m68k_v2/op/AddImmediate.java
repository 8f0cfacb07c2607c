/*
 * Adds an immediate to a data-alterable destination, writes back the sum masked to the size, and
 * sets N/Z and the add flags. A size field of 3 returns 1 before anything is read. The immediate
 * is read before decodeEffectiveAddress runs, so the immediate is consumed first.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class AddImmediate {

	public static final int cyclesFor(final int opcode) {
		
		final int sizeIdx = opcode >> 6 & 3;
		final int mask = M68kTables.SIZE_MASKS[sizeIdx];
		final int srcMode = opcode & 56;
		// A size whose table entry is the invalid marker reports -1. Otherwise the cost depends on
		// whether the destination mode bits are zero and whether the size is long: byte to (A0)
		// costs 12, and long to D0 costs 16.
		if (mask == 0xDEADBEEF) // invalid size
			return -1;
		
		if (srcMode != 0) {
			
			if (mask == 0xFFFFFFFF)
				return 20;
			
			return 12;
			
		}
		
		if (mask == 0xFFFFFFFF)
			return 16;
		
		return 8;
		
	}

	public static final int execute(final M68kCpu cpu) {
		
		final int opcode = cpu.opcode;
		final int sizeIdx = (opcode >> 6) & 3;
		
		if (sizeIdx == 3)
			return 1;
		
		// TODO we can flag this automatically
		cpu.instructionPc = cpu.pc;
		
		// instructionPc is captured just above this call, so it holds pc as it was before the
		// immediate was read.
		final int imm = cpu.readImmediate(sizeIdx);
		
		final int validModes = M68kCpu.DATA_ALTERABLE_MODES;
		if (!cpu.decodeEffectiveAddress(opcode, sizeIdx, validModes))
			return 1;
		
		final int dst = cpu.readEffectiveAddress(sizeIdx);
		
		// Masking drops the carry out of the top bit: byte 0xF0 + 0x20 gives 0x10. setAddFlags
		// then receives both operands and the masked result.
		final int result = (imm + dst) & M68kTables.SIZE_MASKS[sizeIdx];
		cpu.writeEffectiveAddress(result, sizeIdx);
		
		cpu.setNegZeroFlags(result, sizeIdx);
		cpu.setAddFlags(imm, dst, result, sizeIdx);
		
		return -1;
		
	}
	
}
