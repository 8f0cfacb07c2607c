/*
 * ORs the next byte from the instruction stream into the status register, so bits can be set here
 * but never cleared.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class OrToStatus {
	public static final int cycles() {
		return 20;
	}

	public static final int execute(M68kCpu cpu) {
		int sr = cpu.getStatusRegister();
		sr |= cpu.readNextByte();
		cpu.setStatusRegister(sr);
		return -1;
	}
}
