package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class BitOp {
	/**
	 * A nonzero mode field adds 4 cycles for a memory operand on top of the per-operation base.
	 */
	public static final int cycles(int opcode) {
		int cycles = 0;
		int ea = opcode & 0x38;
		switch (opcode >> 6 & 0x3) {
		case 0:
			cycles += (ea != 0) ? 4 : 6;
			break;
		case 1:
			cycles += 8;
			break;
		case 2:
			cycles += (ea != 0) ? 8 : 10;
			break;
		case 3:
			cycles += 8;
			break;
		}
		if (ea != 0) {
			cycles += 4;
		}
		return cycles;
	}

	public static final int execute(M68kCpu cpu) {
		int bit;
		int opcode = cpu.opcode;
		// bit number comes from a data register or from the instruction stream
		if ((opcode & 0x100) != 0) {
			bit = cpu.dataRegisters[opcode >> 9 & 0x7];
		} else {
			// instructionPc is set to the current pc before the immediate bit number is fetched.
			cpu.instructionPc = cpu.pc;
			bit = cpu.readNextByte();
		}
		int si;
		// Memory operands are bytes, so the bit number is taken modulo 8; data registers are
		// longs, modulo 32. Only the low bits count, so a register holding -1 picks bit 7.
		if ((opcode & 0x38) != 0) {
			bit = bit & 7;
			si = 0;
		} else {
			bit = bit % 32;
			si = 2;
		}
		if (!cpu.decodeEffectiveAddress(opcode, si, M68kCpu.DATA_MODES)) {
			return 1;
		}
		int dstData = cpu.readEffectiveAddress(si);
		// Zero reflects the tested bit before any change is written.
		cpu.zeroFlag = (dstData & (1 << bit)) == 0;
		switch (opcode >> 6 & 0x3) {
		case 0x0:
			break;
		case 0x1:
			// Case 1 flips the bit, case 2 clears it, case 3 sets it.
			if (((dstData >> bit) & 0x1) != 0) {
				cpu.writeEffectiveAddress(dstData & ~(1 << bit), si);
			} else {
				cpu.writeEffectiveAddress(dstData | (1 << bit), si);
			}
			break;
		case 0x2:
			cpu.writeEffectiveAddress(dstData & ~(1 << bit), si);
			break;
		case 0x3:
			cpu.writeEffectiveAddress(dstData | (1 << bit), si);
			break;
		}
		return -1;
	}
}
