/*
 * Adds a word or long source to an address register and changes no condition flags. A word source
 * is sign-extended to 32 bits before the add. cyclesFor picks a cost from opcode bit 8 and the
 * source mode, and execute decodes the operand, reads it and adds.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class AddAddress {

	public static final int cyclesFor(final int opcode) {
		
		// Bit 8 picks long (all-ones mask) over word. Only a long source whose mode is neither a
		// register nor immediate costs 6; every other case costs 8.
		final int mask = ((opcode & 256) != 0) ? 0xFFFFFFFF : 0xFFFF;
		
		if (mask != 0xFFFFFFFF) // size != long ?
			return 8;
		
		if ((opcode & 0x30) == 0 || (opcode & 0x3F) == 0x3C) // register or immediate ?
			return 8;
		
		return 6;
		
	}

	public static final int execute(final M68kCpu cpu) {
		
		final int opcode = cpu.opcode;
		final int size = (opcode & 256) != 0 ? 2 : 1;
		final int regNum = opcode >> 9 & 7;
		
		if (!cpu.decodeEffectiveAddress(opcode, size, M68kCpu.ALL_MODES))
			return 1;
	
		final int value = cpu.readEffectiveAddress(size);
		final int fullValue;
		
		// The resolved index is used both to read the register and to write the sum, so the result
		// goes back into the slot it came from.
		int adr = cpu.resolveAddressRegister(regNum);
		fullValue = cpu.addressRegisters[adr];
		if (size == 2)
			cpu.addressRegisters[adr] = value + fullValue;
		else
			cpu.addressRegisters[adr] = (short)value + fullValue;
			
		return -1;
		
	}
	
}
