/*
 * Clears condition-code bits by ANDing them with an immediate byte, while the upper byte of the
 * status register is carried over unchanged.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class AndCcr {

	public static final int getCycles() {
		return 20;
	}

	public static final int execute(final M68kCpu cpu) {
		
		final int ccr = cpu.getStatusRegister();
		final int imm = cpu.readNextByte();
		
		cpu.setStatusRegister((ccr & 0xFF00) | (ccr & imm));
		
		return -1;
		
	}
	
}
