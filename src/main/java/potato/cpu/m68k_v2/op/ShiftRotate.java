/*
 * Shifts or rotates either a memory word by one bit or a data register of byte, word or long size.
 * execute first fixes the mask, size as the index of the top bit, the count, a two-bit type and
 * the unshifted value previous. It then switches on type: 0 is an arithmetic shift, 1 a logical
 * shift, 2 a rotate through extend and 3 a plain rotate, and opcode bit 8 picks left or right in
 * each case. Every branch writes the result back, merging it into the register under the mask, and
 * then sets the flags; V can end set only after an arithmetic left shift.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class ShiftRotate {
	/**
	 * Memory forms cost 8; register forms cost 8 for long and 6 otherwise, and execute adds 2 per
	 * shift on top of that.
	 */
	public static final int cycles(int opcode) {
		if ((opcode & 0xC0) == 0xC0) {
			return 8;
		}
		int mask = M68kTables.sizeMasks[opcode >> 6 & 0x3];
		// -559038737 marks a size code without a valid mask
		if (mask == -559038737) {
			return 1;
		}
		if (mask == -1) {
			return 8;
		}
		return 6;
	}

	public static final int execute(M68kCpu cpu) {
		int opcode = cpu.opcode;
		int shifter = 0, size, mask, bit;
		int si;
		int dstData;
		int previous;
		int shiftCount;
		int type;
		// When bits 7-6 are both set, the memory form is used, and its type comes from bits 10-9
		// instead of 4-3.
		if ((opcode & 0xC0) == 0xC0) {
			// memory form: word size, shift by one
			if (!cpu.decodeEffectiveAddress(opcode, 1, M68kCpu.MEMORY_ALTERABLE_MODES)) {
				return 1;
			}
			si = 1;
			mask = 65535;
			size = 15;
			shiftCount = 1;
			type = opcode & 0x600;
			dstData = previous = cpu.readEffectiveAddress(1);
			type >>= 9;
		} else {
			si = opcode >> 6 & 0x3;
			mask = M68kTables.sizeMasks[si];
			if (mask == -559038737) {
				return 1;
			}
			// size is the index of the top bit: 31 for long, 15 for word and 7 for byte.
			if (mask == -1) {
				size = 31;
			} else if (mask == 65535) {
				size = 15;
			} else {
				size = 7;
			}
			// With bit 5 set, the count comes from a data register modulo 64, so counts above the
			// width can occur; with bit 5 clear, bits 11-9 give the count and 0 means 8.
			if ((opcode & 0x20) != 0) {
				shiftCount = cpu.dataRegisters[opcode >> 9 & 0x7] & 0x3F;
			} else {
				shiftCount = opcode >> 9 & 0x7;
				if (shiftCount == 0) {
					shiftCount = 8;
				}
			}
			shifter = opcode & 0x7;
			// previous keeps the unshifted value, which right shifts use to find their carry.
			dstData = previous = cpu.dataRegisters[shifter] & mask;
			type = (opcode >> 3) & 0x3;
			// A count of 5 adds 10 cycles; a register count of 0 adds none.
			cpu.cycles += 2 * shiftCount;
		}
		int leftShift = opcode & 0x100;
		switch (type) {
		case 0:
			if (leftShift != 0) {
				// V ends set if any step changes bit size: byte 0x40 shifted left once gives 0x80
				// and sets V.
				int bitOut = 0;
				cpu.overflowFlag = false;
				for (int i = 0; i < shiftCount; i++) {
					bitOut = (dstData >> size) & 0x1;
					dstData <<= 1;
					if (bitOut != ((dstData >> size) & 0x1)) {
						cpu.overflowFlag = true;
					}
				}
				int result = dstData & mask;
				// A zero count clears V and C but keeps X.
				if (shiftCount == 0) {
					cpu.overflowFlag = false;
					cpu.carryFlag = false;
				} else {
					cpu.carryFlag = cpu.extendFlag = bitOut != 0;
				}
				cpu.setNegZeroFlags(result, si);
				if ((opcode & 0xC0) == 0xC0) {
					cpu.writeEffectiveAddress(result, si);
				} else {
					cpu.dataRegisters[shifter] = (cpu.dataRegisters[shifter] & ~mask) | (result & mask);
				}
			} else {
				// The original top bit is copied back on each step: byte 0x80 shifted right by 2
				// gives 0xE0.
				bit = (dstData >> size) & 0x1;
				for (int i = 0; i < shiftCount; i++) {
					dstData >>= 1;
					dstData = bit != 0 ? dstData | (1 << size) : dstData & ~(1 << size);
					dstData &= mask;
				}
				if ((opcode & 0xC0) == 0xC0) {
					cpu.writeEffectiveAddress(dstData, si);
				} else {
					cpu.dataRegisters[shifter] = (cpu.dataRegisters[shifter] & ~mask) | (dstData & mask);
				}
				if (shiftCount == 0) {
					cpu.carryFlag = false;
				} else if (shiftCount <= size) {
					cpu.carryFlag = cpu.extendFlag = (previous >> (shiftCount - 1) & 0x1) != 0;
				} else {
					cpu.carryFlag = cpu.extendFlag = bit != 0;
				}
				cpu.overflowFlag = false;
				cpu.setNegZeroFlags(dstData, si);
			}
			break;
		case 1:
			if (leftShift != 0) {
				int bitOut = 0;
				// bitOut ends as the last bit moved past bit size.
				for (int i = 0; i < shiftCount; i++) {
					bitOut = (dstData >> size) & 0x1;
					dstData <<= 1;
				}
				int result = dstData & mask;
				if ((opcode & 0xC0) == 0xC0) {
					cpu.writeEffectiveAddress(result, si);
				} else {
					cpu.dataRegisters[shifter] = (cpu.dataRegisters[shifter] & ~mask) | (result & mask);
				}
				if (shiftCount == 0) {
					cpu.carryFlag = false;
				} else if (shiftCount > size) {
					cpu.carryFlag = cpu.extendFlag = false;
				} else {
					cpu.carryFlag = cpu.extendFlag = bitOut != 0;
				}
				cpu.overflowFlag = false;
				cpu.setNegZeroFlags(result, si);
			} else {
				// Zeros fill from the top: byte 0x81 shifted right once gives 0x40, with C and X
				// set from bit 0 of previous.
				for (int i = 0; i < shiftCount; i++) {
					dstData >>>= 1;
				}
				dstData &= mask;
				if ((opcode & 0xC0) == 0xC0) {
					cpu.writeEffectiveAddress(dstData, si);
				} else {
					cpu.dataRegisters[shifter] = (cpu.dataRegisters[shifter] & ~mask) | (dstData & mask);
				}
				dstData &= mask;
				if (shiftCount == 0) {
					cpu.carryFlag = false;
				} else if (shiftCount <= size) {
					cpu.carryFlag = cpu.extendFlag = (previous >> (shiftCount - 1) & 0x1) != 0;
				} else if (shiftCount > size) {
					cpu.carryFlag = cpu.extendFlag = false;
				}
				cpu.overflowFlag = false;
				cpu.setNegZeroFlags(dstData, si);
			}
			break;
		case 2:
			if (leftShift != 0) {
				if (shiftCount == 0) {
					// A zero count copies X into C and keeps the value.
					cpu.carryFlag = cpu.extendFlag;
				} else {
					// Each step moves bit size into C and X and the old X into bit 0: byte 0x80
					// with X clear gives 0x00 and sets X.
					for (int i = 0; i < shiftCount; i++) {
						bit = (dstData >> size) & 0x1;
						int x = cpu.extendFlag ? 1 : 0;
						dstData <<= 1;
						dstData = (dstData & mask) | (x != 0 ? 0x1 : dstData & ~0x1);
						dstData &= mask;
						cpu.carryFlag = cpu.extendFlag = bit != 0;
					}
				}
				if ((opcode & 0xC0) == 0xC0) {
					cpu.writeEffectiveAddress(dstData, si);
				} else {
					cpu.dataRegisters[shifter] = (cpu.dataRegisters[shifter] & ~mask) | (dstData & mask);
				}
				cpu.setNegZeroFlags(dstData, si);
				cpu.overflowFlag = false;
			} else {
				if (shiftCount == 0) {
					cpu.carryFlag = cpu.extendFlag;
				} else {
					// Bit 0 goes to C and X, and the old X goes into bit size: byte 0x01 with X
					// set gives 0x80 and leaves X set.
					for (int i = 0; i < shiftCount; i++) {
						bit = dstData & 0x1;
						int x = cpu.extendFlag ? 1 : 0;
						dstData = (dstData & mask) >>> 1;
						dstData = (x != 0 ? dstData | (1 << size) : dstData & ~(1 << size)) & mask;
						cpu.carryFlag = cpu.extendFlag = bit != 0;
					}
				}
				if ((opcode & 0xC0) == 0xC0) {
					cpu.writeEffectiveAddress(dstData, si);
				} else {
					cpu.dataRegisters[shifter] = (cpu.dataRegisters[shifter] & ~mask) | (dstData & mask);
				}
				cpu.setNegZeroFlags(dstData, si);
				cpu.overflowFlag = false;
			}
			break;
		case 3:
			if (leftShift != 0) {
				if (shiftCount == 0) {
					cpu.carryFlag = false;
				} else {
					// The bit leaving the top re-enters at bit 0 and goes to C only, while X is
					// kept: byte 0x81 gives 0x03 with C set.
					for (int i = 0; i < shiftCount; i++) {
						bit = (dstData >> size) & 0x1;
						dstData = dstData << 1;
						dstData = (dstData & mask) | (bit != 0 ? 0x1 : dstData & ~0x1);
						dstData &= mask;
						cpu.carryFlag = bit != 0;
					}
				}
				if ((opcode & 0xC0) == 0xC0) {
					cpu.writeEffectiveAddress(dstData, si);
				} else {
					cpu.dataRegisters[shifter] = (cpu.dataRegisters[shifter] & ~mask) | (dstData & mask);
				}
				cpu.setNegZeroFlags(dstData, si);
				cpu.overflowFlag = false;
			} else {
				if (shiftCount == 0) {
					cpu.carryFlag = false;
				} else {
					// Bit 0 re-enters at bit size: byte 0x01 gives 0x80 with C set.
					for (int i = 0; i < shiftCount; i++) {
						bit = dstData & 0x1;
						dstData = (dstData & mask) >>> 1;
						dstData = (bit != 0 ? dstData | (1 << size) : dstData & ~(1 << size)) & mask;
						cpu.carryFlag = bit != 0;
					}
				}
				if ((opcode & 0xC0) == 0xC0) {
					cpu.writeEffectiveAddress(dstData, si);
				} else {
					cpu.dataRegisters[shifter] = (cpu.dataRegisters[shifter] & ~mask) | (dstData & mask);
				}
				cpu.setNegZeroFlags(dstData, si);
				cpu.overflowFlag = false;
			}
			break;
		}
		return -1;
	}
}
