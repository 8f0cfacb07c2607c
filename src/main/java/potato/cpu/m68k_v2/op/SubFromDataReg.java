/*
 * Subtracts between a data register and an effective address. With bit 8 set, the register is
 * subtracted from a memory-alterable destination and the result is written there; otherwise the
 * operand is subtracted from the register's low bits. Both paths then set N/Z and the subtract
 * flags from the masked result and copy carry into extend.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class SubFromDataReg {

	public static final int cyclesFor(final int opcode) {
		
		final int sizeIdx = opcode >> 6 & 3;
		final int mask = M68kTables.SIZE_MASKS[sizeIdx];
		
		if (mask == 0xDEADBEEF) // invalid size
			return -1;
		
		// With bit 8 set the cost is 8, or 12 for long. Otherwise a long costs 8 with a register
		// or immediate source and 6 with any other source, and a byte or word costs 4.
		if ((opcode & 256) != 0) { // dn EA
			
			if (mask == 0xFFFFFFFF)
				return 12;
			
			return 8;
			
		}
		
		// EA Dn 
		if (mask == 0xFFFFFFFF) { // long?
			
			if ((opcode & 0x30) == 0 || (opcode & 0x3F) == 0x3C) // reg or imm
				return 8;
			
			return 6;
			
		}
		
		return 4;
		
	}

	public static final int execute(final M68kCpu cpu) {
		
		final int opcode = cpu.opcode;
		final int validModes = ((opcode & 256) != 0) ? M68kCpu.MEMORY_ALTERABLE_MODES : M68kCpu.ALL_MODES;
		final int sizeIdx = opcode >> 6 & 3;
		final int regNum = opcode >> 9 & 7;
		final int mask = M68kTables.SIZE_MASKS[sizeIdx];
		
		if (mask == 0xDEADBEEF) // invalid size
			return 1;
			
		if (!cpu.decodeEffectiveAddress(opcode, sizeIdx, validModes))
			return 1;
		
		int result, subtractor, subtractee;
	
		if ((opcode & 256) != 0) { // dn EA
		
			subtractor = cpu.dataRegisters[regNum] & mask;
			subtractee = cpu.readEffectiveAddress(sizeIdx);
			
			result = (subtractee - subtractor) & mask;
		
			cpu.writeEffectiveAddress(result, sizeIdx);
			
		} else { // EA Dn
			
			subtractor = cpu.readEffectiveAddress(sizeIdx);
			subtractee = cpu.dataRegisters[regNum] & mask;
						
			// subtract and merge the result into the low part of dn
			result = (subtractee - subtractor) & mask;
			// Only the bits under the mask change. Example: a word D0 of 0x12340005 minus 7 gives
			// (5 - 7) & 0xFFFF = 0xFFFE, so D0 becomes 0x1234FFFE.
			cpu.dataRegisters[regNum] = (cpu.dataRegisters[regNum] & ~mask) | result;
			
			// mask DN values
			result = (cpu.dataRegisters[regNum]) & mask;
			
		}
		
		cpu.setNegZeroFlags(result, sizeIdx);
		cpu.setSubFlags(subtractor, subtractee, result, sizeIdx);
		
		// Extend is copied from carryFlag only after setSubFlags has run, so these two steps must
		// stay in this order.
		cpu.extendFlag = cpu.carryFlag;
		
		return -1;
		
	}
	
}
