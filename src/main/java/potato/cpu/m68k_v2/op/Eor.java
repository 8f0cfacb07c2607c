/*
 * Exclusive-ORs a data register (opcode bits 9-11) into a data-alterable effective address and
 * sets the logic flags. The cost is 12 or 8 cycles when the EA mode is not a data register, and 8
 * or 4 when it is; the larger value is for long size.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class Eor {

	/**
	 * EOR.B Dn,<ea>
	 * EOR.W Dn,<ea>
	 * EOR.L Dn,<ea>
	 */
	
	public static final int getEaCycles(final int opcode) {
		int size = M68kTables.sizeMasks[(opcode >> 6) & 3];
		if ((size == 0xdeadbeef)) {
			return -1;
		}
		if ((opcode & 0x38) != 0) {
			if (size == 0xffffffff) {
				return 12;
			}
			return 8;
		} else {
			if (size == 0xffffffff) {
				return 8;
			}
			return 4;
		}
	}

	public static final int execute(final M68kCpu cpu) {
		final int opcode = cpu.opcode;
		final int sizeIndex = (opcode >> 6) & 3;
		if (sizeIndex == 3) {
			return 1;
		}
		if (cpu.decodeEffectiveAddress(opcode, sizeIndex, M68kCpu.DATA_ALTERABLE_MODES) == false) {
			return 1;
		}
		// The register is masked to the operand size before the XOR, so bits above the size never
		// reach the result.
		final int res = (cpu.dataRegisters[(opcode >> 9) & 7] & M68kTables.sizeMasks[sizeIndex]) ^ cpu.readEffectiveAddress(sizeIndex);
		cpu.writeEffectiveAddress(res, sizeIndex);
		cpu.setLogicFlags(res,sizeIndex);
		return -1;
	}
	
}
