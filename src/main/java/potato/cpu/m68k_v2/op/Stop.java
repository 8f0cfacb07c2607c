/*
 * In supervisor mode, loads the status register from an immediate word and returns 5. A trace flag
 * that was set beforehand stays set even if the new word clears it.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Stop {

	public static final int getCycles() {
		return 4;
	}

	public static final int execute(final M68kCpu cpu) {
		if (!cpu.supervisorFlag)
			return 2; // privilege violation
		
		final boolean oldTrace = cpu.traceFlag;
		
		cpu.setStatusRegister(cpu.readNextWord());
		
		if (oldTrace)
			cpu.traceFlag = true;
		
		return 5;
		
	}
	
}
