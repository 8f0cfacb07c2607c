/*
 * Test, decrement and branch loop. If the condition is false, the low word of the data register is
 * decremented and the branch is taken unless that word wrapped to 0xFFFF. Example: 0x12340000
 * becomes 0x1234FFFF and falls through, with pc skipping the displacement word.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class DecrementBranch {

	public static final int getCycles() {
		return 12;
	}

	public static final int execute(final M68kCpu cpu) {
		
		final int opcode = cpu.opcode;
		
		final int reg = opcode & 7;
		
		if (!cpu.evaluateCondition((opcode >> 8) & 15)) {
			
			// decrement and check for -1
			
			cpu.dataRegisters[reg] = (cpu.dataRegisters[reg] & 0xFFFF0000) | ((short)((cpu.dataRegisters[reg] - 1) & 0xFFFF) & 0xFFFF);
			
			if ((cpu.dataRegisters[reg] & 0xFFFF) == 0xFFFF) {
				
				cpu.pc += 2;
				cpu.cycles += 2;
				
			} else {
				
				// branch
				
				cpu.cycles -= 2;
				
				// The displacement read at pc is added to instructionPc, not to pc.
				final short disp = (short)cpu.readMemory(cpu.pc, 1);
				cpu.pc = cpu.instructionPc + disp;
				
			}
			
		} else
			cpu.pc += 2;
		
		return -1;
		
	}
	
}
