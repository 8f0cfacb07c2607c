/*
 * Branches to a subroutine by pushing pc and jumping to instructionPc plus a displacement. The
 * displacement is the opcode's signed low byte, or a 16-bit extension word when that byte is zero.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Bsr {

	public static final int getCycles(){
		return 18;
	}
	
	public static final int execute(final M68kCpu cpu){
		final int opcode = cpu.opcode;
		short displacement = (byte) ((opcode & 0xff));
		if (displacement == 0) displacement = (short) cpu.readNextWord();
		cpu.pushLong(cpu.pc);
		cpu.pc = (cpu.instructionPc + displacement);
		return -1;
	}
	
}
