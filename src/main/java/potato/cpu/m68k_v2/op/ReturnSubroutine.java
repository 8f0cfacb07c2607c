/*
 * Returns by popping a long from the stack into pc; the cost is a fixed 16.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class ReturnSubroutine {

	public static final int getCycles() {
		return 16;
	}

	public static final int execute(final M68kCpu cpu) {
	
		cpu.pc = cpu.popLong();
		
		return -1;
		
	}
	
}
