/*
 * Conditional branch: when the condition in bits 8-11 holds, pc becomes instructionPc plus the
 * sign-extended displacement byte, or plus a 16-bit word read at pc when that byte is zero.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Branch {

	public static final int getCycles() {
		return 10;
	}

	public static final int execute(final M68kCpu cpu) {
		
		final int opcode = cpu.opcode;
		final short disp = (byte)(opcode & 255);
		
		if (cpu.evaluateCondition((opcode >> 8) & 15)) {
			
			// branch
			final int newPc = cpu.instructionPc;
			
			if (disp == 0) // 16bit displacement?
				cpu.pc = newPc + (short)cpu.readMemory(cpu.pc, 1);
			else
				cpu.pc = newPc + disp;
	
			return -1;
			
		}
		
		// When the branch is not taken, pc skips the unread displacement word. The cycle count is
		// adjusted by +2 for the short form and by -2 for the word form.
		if (disp == 0) // 16bit displacement?
			cpu.pc += 2;
		
		cpu.cycles += ((opcode & 255) != 0) ? 2 : -2;
		
		return -1;
		
	}
	
}
