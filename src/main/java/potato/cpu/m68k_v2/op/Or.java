/*
 * ORs a data register with an operand of the opcode's size; when opcode bit 8 is set the result
 * goes to a memory-alterable address, and when it is clear it goes into the data register.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class Or {
	public static final int cycles(int opcode) {
		int si = opcode >> 6;
		int mask = M68kTables.sizeMasks[si & 0x3];
		if ((opcode & 0x100) != 0) {
			if (mask == -1) {
				return 12;
			}
			return 8;
		}
		if (mask == -1) {
			// A long operand costs 6 when bits 5-4 are set and the low six bits are not 0x3C, and
			// 8 otherwise.
			if (((opcode & 0x30) != 0) && ((opcode & 0x3F) != 0x3C)) {
				return 6;
			}
			return 8;
		}
		return 4;
	}

	public static final int execute(M68kCpu cpu) {
		int[] dataRegisters = cpu.dataRegisters;
		int opcode = cpu.opcode;
		int validModes = (opcode & 0x100) != 0 ? M68kCpu.MEMORY_ALTERABLE_MODES : M68kCpu.DATA_MODES;
		int si = opcode >> 6 & 0x3;
		if (si == 0x3) {
			return 1;
		}
		int data = opcode >> 9 & 0x7;
		int mask = M68kTables.sizeMasks[si];
		if (!cpu.decodeEffectiveAddress(opcode, si, validModes)) {
			return 1;
		}
		int result = (dataRegisters[data] & mask) | cpu.readEffectiveAddress(si);
		if ((opcode & 0x100) != 0) {
			cpu.writeEffectiveAddress(result, si);
		} else {
			// Only bits under the mask change: a byte OR into 0x12345600 keeps 0x123456 above the
			// new low byte.
			dataRegisters[data] = (dataRegisters[data] & ~mask) | (result & mask);
		}
		cpu.setLogicFlags(result, si);
		return -1;
	}
}
