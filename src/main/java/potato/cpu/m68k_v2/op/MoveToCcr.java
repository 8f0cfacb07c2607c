/*
 * Replaces the low byte of the status register with the low byte of a word source, keeping bits
 * 15-8 as they were.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class MoveToCcr {
	public static final int cycles() {
		return 12;
	}

	public static final int execute(M68kCpu cpu) {
		if (!cpu.decodeEffectiveAddress(cpu.opcode, 1, M68kCpu.DATA_MODES)) {
			return 1;
		}
		int sr = cpu.getStatusRegister();
		sr &= 0xFF00;
		sr |= cpu.readEffectiveAddress(1) & 0xFF;
		cpu.setStatusRegister(sr);
		return -1;
	}
}
