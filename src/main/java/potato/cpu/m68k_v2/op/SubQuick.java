/*
 * Subtracts a quick value of 1 to 8 from an alterable destination of the opcode's size; unless the
 * destination is an address register, it sets flags through setNegZeroFlags and setSubFlags and
 * copies C into X.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class SubQuick {
	public static final int cycles(int opcode) {
		int si = opcode >> 6;
		int mask = M68kTables.sizeMasks[si & 0x3];
		if (mask == -559038737) {
			return -1;
		}
		si = opcode & 0x38;
		switch (si) {
		case 0:
			if (mask == -1) {
				return 8;
			}
			return 4;
		case 1:
			return 8;
		default:
			if (mask == -1) {
				return 12;
			}
			return 8;
		}
	}

	public static final int execute(M68kCpu cpu) {
		int opcode = cpu.opcode;
		int si = opcode >> 6 & 0x3;
		// Size code 3 fails before the address-register override, so size bits of 11 return 1 even
		// for an address-register destination.
		if (si == 0x3) {
			return 1;
		}
		boolean addressRegister = (opcode & 0x38) == 0x08;
		if (addressRegister) {
			si = 0x2;
		}
		if (si == 0x3) {
			return 1;
		}
		if (!cpu.decodeEffectiveAddress(opcode, si, M68kCpu.ALTERABLE_MODES)) {
			return 1;
		}
		int data = opcode >> 9 & 0x7;
		// A zero field means 8: field 0 on the byte 0x10 gives 0x08.
		int src = data == 0 ? 8 : data;
		int dstData = cpu.readEffectiveAddress(si);
		int result = dstData - src;
		result &= M68kTables.sizeMasks[si];
		cpu.writeEffectiveAddress(result, si);
		// address register destinations leave the flags untouched
		if (!addressRegister) {
			cpu.setNegZeroFlags(result, si);
			cpu.setSubFlags(src, dstData, result, si);
			cpu.extendFlag = cpu.carryFlag;
		}
		return -1;
	}
}
