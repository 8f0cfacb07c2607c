/*
 * Returns 2 outside supervisor mode; otherwise it pops a byte status and then a long pc, restores
 * both, and points instructionPc at the new pc.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class ReturnFromException {
	public static final int cycles() {
		return 20;
	}

	public static final int execute(M68kCpu cpu) {
		if (!cpu.supervisorFlag) {
			return 2;
		}
		int status = cpu.popByte();
		cpu.pc = cpu.popLong();
		cpu.setStatusRegister(status);
		cpu.instructionPc = cpu.pc;
		return -1;
	}
}
