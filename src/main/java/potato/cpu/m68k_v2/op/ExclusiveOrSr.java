/*
 * XORs the whole 16-bit status register with an immediate word. Outside supervisor mode it returns
 * 2 without reading the immediate.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class ExclusiveOrSr {

	public static final int getCycles() {
		return 20;
	}

	public static final int execute(final M68kCpu cpu) {
		
		if (!cpu.supervisorFlag)
			return 2; // privilege violation
			
		final int sr = cpu.getStatusRegister();
		final int imm = cpu.readNextWord();
		
		cpu.setStatusRegister(sr ^ imm);
		
		return -1;
		
	}
	
}
