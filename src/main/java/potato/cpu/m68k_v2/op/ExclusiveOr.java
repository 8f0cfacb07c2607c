/*
 * XORs an immediate into a data-alterable destination, writes it back and sets the logic flags. As
 * in the immediate add, instructionPc is captured before readImmediate, and the immediate is read
 * before decodeEffectiveAddress.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class ExclusiveOr {

	public static final int cyclesFor(final int opcode) {
		
		final int sizeIdx = opcode >> 6 & 3;
		final int mask = M68kTables.SIZE_MASKS[sizeIdx];
		final int srcMode = opcode & 56;
		// A size whose entry is the invalid marker reports -1. Otherwise the cost is 8 or 16 for a
		// register destination and 12 or 20 for other destinations, with the higher value for
		// long.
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
		
		final int imm = cpu.readImmediate(sizeIdx);
		
		final int validModes = M68kCpu.DATA_ALTERABLE_MODES;
		if (!cpu.decodeEffectiveAddress(opcode, sizeIdx, validModes))
			return 1;
		
		final int dst = cpu.readEffectiveAddress(sizeIdx);
		
		// The result is not masked here; the size index travels with it to the write and the flag
		// setter.
		final int result = (imm ^ dst);
		cpu.writeEffectiveAddress(result, sizeIdx);
		cpu.setLogicFlags(result, sizeIdx);
		
		return -1;
		
	}
	
}
