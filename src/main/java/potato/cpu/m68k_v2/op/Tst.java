/*
 * Sets the logic flags from a data-alterable operand of the opcode's size without writing it back.
 * execute returns 1 for size code 3, and cycles returns 1 for the -559038737 mask and 4 for every
 * other case.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class Tst {
	public static final int execute(M68kCpu cpu) {
		int si = cpu.opcode >> 6 & 0x3;
		if (si == 0x3) {
			return 1;
		}
		if (!cpu.decodeEffectiveAddress(cpu.opcode, si, M68kCpu.DATA_ALTERABLE_MODES)) {
			return 1;
		}
		cpu.setLogicFlags(cpu.readEffectiveAddress(si), si);
		return -1;
	}

	public static final int cycles(int opcode) {
		int si = opcode >> 6;
		int mask = M68kTables.sizeMasks[si & 0x3];
		if (mask == -559038737) {
			return 1;
		}
		if ((opcode & 0x30) != 0) {
			if (mask == -1) {
				return 4;
			}
			return 4;
		}
		if (mask == -1) {
			return 4;
		}
		return 4;
	}
}
