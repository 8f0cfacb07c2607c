/*
 * Compares a data-alterable destination with an immediate by computing dst - imm masked to the
 * size, then sets N/Z and the subtract flags. Nothing is written back. The operands are read in
 * the same order as in the immediate add, after the size check and the instructionPc capture.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class CompareImmediate {

	/**
	 * The cost depends on whether the destination mode bits are zero and whether the size is long:
	 * 8, 12, 16 or 20.
	 */
	public static final int cyclesFor(final int opcode) {
		
		final int sizeIdx = opcode >> 6 & 3;
		final int mask = M68kTables.SIZE_MASKS[sizeIdx];
		final int srcMode = opcode & 56;
		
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
		
		cpu.instructionPc = cpu.pc;
		
		final int imm = cpu.readImmediate(sizeIdx);
		
		final int validModes = M68kCpu.DATA_ALTERABLE_MODES;
		if (!cpu.decodeEffectiveAddress(opcode, sizeIdx, validModes))
			return 1;
		
		final int dst = cpu.readEffectiveAddress(sizeIdx);
		
		// Example: a byte dst of 0x05 and an imm of 0x07 give (5 - 7) & 0xFF = 0xFE, which both
		// flag setters then receive.
		final int result = (dst - imm) & M68kTables.SIZE_MASKS[sizeIdx];
		
		cpu.setNegZeroFlags(result, sizeIdx);
		cpu.setSubFlags(imm, dst, result, sizeIdx);
		
		return -1;
		
	}
	
}
