/*
 * Exchanges the two 16-bit halves of a data register and sets the long logic flags, so 0x12345678
 * becomes 0x56781234.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Swap {
	public static final int cycles() {
		return 4;
	}

	public static final int execute(M68kCpu cpu) {
		int reg = cpu.opcode & 0x7;
		int result = ((cpu.dataRegisters[reg] & 0xFFFF) << 16) | ((cpu.dataRegisters[reg] >> 16) & 0xFFFF);
		cpu.dataRegisters[reg] = result;
		cpu.setLogicFlags(result, 2);
		return -1;
	}
}
