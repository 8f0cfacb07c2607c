/*
 * Inverts all bits of a byte, word or long data-alterable operand, writes it back and sets the
 * logic flags; size code 3 returns 1.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class Not {
	/**
	 * Long costs more than byte or word, and modes with bits 5-4 set cost more than those without:
	 * 12 or 8 versus 6 or 4.
	 */
	public static final int cycles(int opcode) {
		int mask = M68kTables.sizeMasks[opcode >> 6 & 0x3];
		if (mask == -559038737) {
			return -1;
		}
		if ((opcode & 0x30) != 0) {
			if (mask == -1) {
				return 12;
			}
			return 8;
		}
		if (mask == -1) {
			return 6;
		}
		return 4;
	}

	public static final int execute(M68kCpu cpu) {
		int opcode = cpu.opcode;
		int si = opcode >> 6 & 0x3;
		if (si == 0x3) {
			return 1;
		}
		if (!cpu.decodeEffectiveAddress(opcode, si, M68kCpu.DATA_ALTERABLE_MODES)) {
			return 1;
		}
		int data = cpu.readEffectiveAddress(si);
		data = ~data;
		cpu.writeEffectiveAddress(data, si);
		cpu.setLogicFlags(data, si);
		return -1;
	}
}
