/*
 * Negates a data-alterable operand with extend: the result is (0 - operand - X) masked to the size
 * and written back. N follows the result's sign bit, and this method only clears Z, doing so when
 * the result is nonzero. setBitOpFlags then receives the operand and the result.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class NegateExtended {

	public static final int cyclesFor(final int opcode) {
		
		final int sizeIdx = opcode >> 6 & 3;
		final int mask = M68kTables.SIZE_MASKS[sizeIdx];
		if (mask == 0xDEADBEEF) // invalid size
			return -1;
		
		// Modes with bits 4-5 set cost 8, or 12 for long; the other modes cost 4, or 6 for long.
		if ((opcode & 0x30) != 0) { // memory operand
			
			if (mask == 0xFFFFFFFF)
				return 12;
			
			return 8;
			
		}
		
		if (mask == 0xFFFFFFFF)
			return 6;
		
		return 4;
		
	}

	public static final int execute(final M68kCpu cpu) {
		
		final int opcode = cpu.opcode;
		final int sizeIdx = (opcode >> 6) & 3;
		
		if (sizeIdx == 3)
			return 1;
		
		if (!cpu.decodeEffectiveAddress(opcode, sizeIdx, M68kCpu.DATA_ALTERABLE_MODES))
			return 1;
		
		final int ea = cpu.readEffectiveAddress(sizeIdx);
		// Example: a byte 0x01 with X set gives (0 - 1 - 1) & 0xFF = 0xFE.
		final int result = (0 - ea - (cpu.extendFlag ? 1 : 0)) & M68kTables.SIZE_MASKS[sizeIdx];
		
		cpu.writeEffectiveAddress(result, sizeIdx);
		switch (sizeIdx) {
		
			case 0:
				cpu.negativeFlag = (result & 0b10000000) != 0;
				if ((result & 0xFF) != 0)
					cpu.zeroFlag = false;
				break;
			
			case 1:
				cpu.negativeFlag = (result & 0b1000000000000000) != 0;
				if ((result & 0xFFFF) != 0)
					cpu.zeroFlag = false;
				break;
			
			case 2:
				cpu.negativeFlag = (result & 0b10000000000000000000000000000000) != 0;
				if (result != 0)
					cpu.zeroFlag = false;
				break;
			
		}
		
		cpu.setBitOpFlags(ea, result, sizeIdx);	
		
		return -1;
		
	}
	
}
