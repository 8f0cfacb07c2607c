/*
 * Writes the status register as a word to a data-alterable destination, costing 6 cycles when
 * opcode bits 5-4 are clear and 8 otherwise.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class MoveFromStatus {
	public static final int cycles(int opcode) {
		if ((opcode & 0x30) != 0) {
			return 8;
		}
		return 6;
	}

	public static final int execute(M68kCpu cpu) {
		if (!cpu.decodeEffectiveAddress(cpu.opcode, 1, M68kCpu.DATA_ALTERABLE_MODES)) {
			return 1;
		}
		cpu.writeEffectiveAddress(cpu.getStatusRegister(), 1);
		return -1;
	}
}
