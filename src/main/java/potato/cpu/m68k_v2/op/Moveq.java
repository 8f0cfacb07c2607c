/*
 * Loads the opcode's low byte, sign-extended to 32 bits, into a data register and sets the logic
 * flags at long size. For example, byte 0xFF becomes -1 (0xFFFFFFFF).
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Moveq {

	public static final int getCycles(){
		return 4;
	}
	
	public static final int execute(final M68kCpu cpu){
		final int opcode = cpu.opcode;
		final int reg = (opcode >> 9) & 7;
		final int[] dataRegs = cpu.dataRegisters;
		dataRegs[reg] = (byte)(opcode&0xff);
		cpu.setLogicFlags(dataRegs[reg],2);
		return -1;
	}
	
}
