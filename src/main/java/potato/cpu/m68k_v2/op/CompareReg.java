/*
 * Compares an address register with a word or long source. A word source is sign-extended, the
 * 32-bit difference is passed to the flag setters at long size, and no register is written.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class CompareReg {

	public static final int getCycles() {
		return 6;
	}

	public static final int execute(final M68kCpu cpu) {
		
		final int opcode = cpu.opcode;
		final int size = (opcode & 256) != 0 ? 2 : 1;
		final int reg = cpu.resolveAddressRegister(opcode >> 9 & 7);
		
		if (!cpu.decodeEffectiveAddress(opcode, size, M68kCpu.ALL_MODES))
			return 1;
		
		int eaValue = cpu.readEffectiveAddress(size);
		
		// Sign extension makes a word 0xFFFF compare as -1, so against a register holding -1 the
		// result is 0.
		if (size == 1) /* word */
			eaValue = (short)eaValue;
		
		final int regValue = cpu.addressRegisters[reg];
		final int result = regValue - eaValue;
		
		cpu.setNegZeroFlags(result, 2);
		cpu.setSubFlags(eaValue, regValue, result, 2);
		
		return -1;
		
	}
	
}
