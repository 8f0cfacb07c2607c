package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Link {

	public static final int getCycles() {
		return 16;
	}

	public static final int execute(final M68kCpu cpu) {
		
		final int[] regs = cpu.addressRegisters;
		final int regNum = cpu.opcode & 7;
		// Stack pointer slot: 7 in user mode, 8 in supervisor mode.
		int spReg = 7;
		
		if (cpu.supervisorFlag)
			spReg++;
		
		// push An, copy sp into An, then add the displacement to sp
		cpu.pushLong(regs[regNum]);
		
		// The copy follows the push, so An gets the stack pointer as the push left it.
		regs[regNum] = regs[spReg];
		
		// The displacement word is sign-extended, so 0xFFF8 moves the stack pointer down by 8.
		regs[spReg] += (short)cpu.readNextWord();
		
		return -1;
		
	}
	
}
