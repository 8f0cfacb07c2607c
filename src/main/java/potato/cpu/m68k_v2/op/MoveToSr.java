/*
 * Loads the status register from a word source operand. Supervisor mode is checked before the
 * operand is decoded, so a privilege violation returns 2 with nothing decoded.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class MoveToSr {

	public static final int getCycles() {
		return 12;
	}

	public static final int execute(final M68kCpu cpu) {
		
		if (!cpu.supervisorFlag)
			return 2; // privilege violation
			
		if (!cpu.decodeEffectiveAddress(cpu.opcode, 1, M68kCpu.DATA_MODES))
			return 1;
		
		final int sr = cpu.readEffectiveAddress(1);
		cpu.setStatusRegister(sr);
		
		return -1;
		
	}
	
}
