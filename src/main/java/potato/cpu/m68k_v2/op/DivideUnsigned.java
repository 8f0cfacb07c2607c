/*
 * Divides a data register, read as an unsigned 32-bit value, by a word operand and stores the
 * remainder above the quotient in that register.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class DivideUnsigned {
	public static final int cycles() {
		return 140;
	}

	public static final int execute(M68kCpu cpu) {
		int opcode = cpu.opcode;
		if (!cpu.decodeEffectiveAddress(opcode, 1, M68kCpu.DATA_MODES)) {
			return 1;
		}
		int data = opcode >> 9 & 0x7;
		int src = cpu.readEffectiveAddress(1);
		if (src == 0) {
			return 8;
		}
		// The 0xFFFFFFFFL mask stops sign extension, so 0xFFFFFFFF divides as 4294967295.
		long dividend = ((long) cpu.dataRegisters[data]) & 0xFFFFFFFFL;
		long result = dividend / src;
		// A quotient over 0xFFFF sets overflow and leaves the register unchanged.
		if (result > 0xFFFF) {
			cpu.overflowFlag = true;
		} else {
			cpu.carryFlag = cpu.overflowFlag = false;
			// remainder in the high word, quotient in the low word
			int resLo = (int) (result & 0xFFFF);
			int resHi = (int) (dividend % src) & 0xFFFF;
			result = (resHi << 16) | resLo;
			cpu.setNegZeroFlags((int) result, 1);
			cpu.dataRegisters[data] = (int) result;
		}
		return -1;
	}
}
