/*
 * Toggles condition-code bits with an immediate byte; the XOR is masked to 8 bits so the upper
 * status byte is kept.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class EorCcr {

	public static final int getCycles() {
		return 20;
	}

	public static final int execute(final M68kCpu cpu) {
		
		final int ccr = cpu.getStatusRegister();
		final int imm = cpu.readNextByte();
		
		cpu.setStatusRegister((ccr & 0xFF00) | ((ccr ^ imm) & 0xFF));
		
		return -1;
		
	}
	
}
