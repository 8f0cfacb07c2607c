/*
 * Subtracts a source packed-decimal byte and X from a destination byte, working either on the low
 * bytes of two data registers or on memory bytes under two predecremented address registers.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class SubDecimal {
	public static final int cycles(int opcode) {
		if ((opcode & 0x8) != 0) {
			return 18;
		}
		return 6;
	}

	public static final int execute(M68kCpu cpu) {
		int opcode = cpu.opcode;
		int dstReg = opcode >> 9 & 0x7;
		int srcReg = opcode & 0x7;
		int dstData, srcData;
		if ((opcode & 0x8) != 0) {
			// memory form with predecrement of both address registers
			dstReg = cpu.resolveAddressRegister(dstReg);
			srcReg = cpu.resolveAddressRegister(srcReg);
			// Both decrements happen before either read, so when both fields resolve to the same
			// index that register drops by two and both reads use the lower address.
			cpu.addressRegisters[dstReg] -= 1;
			cpu.addressRegisters[srcReg] -= 1;
			srcData = cpu.readMemory(cpu.addressRegisters[srcReg], 0);
			dstData = cpu.readMemory(cpu.addressRegisters[dstReg], 0);
		} else {
			srcData = cpu.dataRegisters[srcReg];
			dstData = cpu.dataRegisters[dstReg];
		}
		// For 0x42 minus 0x15 with X clear, 2-5=-3 becomes 7 with a borrow, then 4-1-1=2, giving
		// 0x27 with C and X clear.
		int lowNibble = (dstData & 0xF) - (srcData & 0xF) - (cpu.extendFlag ? 1 : 0);
		int borrow = 0;
		if (lowNibble < 0) {
			lowNibble += 10;
			borrow = 1;
		}
		int highNibble = (dstData >> 4 & 0xF) - (srcData >> 4 & 0xF) - borrow;
		borrow = 0;
		if (highNibble < 0) {
			highNibble += 10;
			borrow = 1;
		}
		int result = lowNibble + (highNibble << 4);
		if ((opcode & 0x8) != 0) {
			cpu.writeMemory(result, cpu.addressRegisters[dstReg], 0);
		} else {
			cpu.dataRegisters[dstReg] &= ~0xFF;
			cpu.dataRegisters[dstReg] |= result & 0xFF;
		}
		cpu.carryFlag = cpu.extendFlag = borrow != 0;
		if (result != 0) {
			cpu.zeroFlag = false;
		}
		return -1;
	}
}
