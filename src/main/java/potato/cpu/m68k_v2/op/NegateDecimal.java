/*
 * Negates a packed two-digit decimal byte in place by subtracting it and the extend flag from
 * zero.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class NegateDecimal {
	public static final int cycles(int opcode) {
		if ((opcode & 0x30) != 0) {
			return 8;
		}
		return 6;
	}

	public static final int execute(M68kCpu cpu) {
		if (!cpu.decodeEffectiveAddress(cpu.opcode, 0, M68kCpu.DATA_ALTERABLE_MODES)) {
			return 1;
		}
		int dstData = cpu.readEffectiveAddress(0);
		// Each digit is taken from 10: 0x25 with X clear gives 5 with a borrow, then 10-2-1=7, so
		// the result is 0x75 with C and X set.
		int lowNibble = 10 - (dstData & 0xF) - (cpu.extendFlag ? 1 : 0);
		int borrow = lowNibble < 10 ? 1 : 0;
		int highNibble = 10 - (dstData >> 4 & 0xF) - borrow;
		borrow = highNibble < 10 ? 1 : 0;
		// A digit with no borrow is 10 here and wraps to 0.
		int result = (lowNibble % 10) + ((highNibble % 10) << 4);
		cpu.carryFlag = cpu.extendFlag = (borrow != 0);
		cpu.writeEffectiveAddress(result, 0);
		// Z is cleared on a nonzero result and otherwise kept as it was.
		if (result != 0) {
			cpu.zeroFlag = false;
		}
		return -1;
	}
}
