/*
 * Pops a byte into the condition codes, keeping the upper status byte, and then pops a long into
 * pc, in that order.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class ReturnRestoreCcr {

	public static final int getCycles() {
		return 20;
	}

	public static final int execute(final M68kCpu cpu) {
		
		final int ccr = (cpu.getStatusRegister() & 0xFF00) | (cpu.popByte() & 0xFF);
		cpu.setStatusRegister(ccr);
		
		cpu.pc = cpu.popLong();
		
		return -1;
		
	}
	
}
