/*
 * ORs an immediate of the opcode's size into a data-alterable operand and sets the logic flags;
 * memory destinations cost 12, or 20 for long, and registers cost 8, or 16 for long.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class OrImmediate {
	public static final int cycles(int opcode) {
		int si = opcode >> 6;
		int mask = M68kTables.sizeMasks[si & 0x3];
		if (mask == -559038737) {
			return -1;
		}
		si = opcode & 0x38;
		if (si != 0) {
			if (mask == -1) {
				return 20;
			}
			return 12;
		}
		if (mask == -1) {
			return 16;
		}
		return 8;
	}

	public static final int execute(M68kCpu cpu) {
		int opcode = cpu.opcode;
		int si = opcode >> 6 & 0x3;
		if (si == 0x3) {
			return 1;
		}
		// instructionPc is set to the current pc, and the immediate is read before the destination
		// is decoded.
		cpu.instructionPc = cpu.pc;
		int imm = cpu.readImmediate(si);
		if (!cpu.decodeEffectiveAddress(opcode, si, M68kCpu.DATA_ALTERABLE_MODES)) {
			return 1;
		}
		int result = imm | cpu.readEffectiveAddress(si);
		cpu.writeEffectiveAddress(result, si);
		cpu.setLogicFlags(result, si);
		return -1;
	}
}
