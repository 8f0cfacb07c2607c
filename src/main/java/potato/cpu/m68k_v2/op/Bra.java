package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Bra {

	/**
	 * 10 cycles
	 * @return (int)(10)
	 */
	
	public static final int getCycles(){
		return 10;
	}
	
	/**
	 * Executes the branch instruction
	 * @param cpu the instance of cpu that will be executed
	 * @return -1
	 */
	
	public static final int execute(final M68kCpu cpu){
		final int opcode = cpu.opcode;
		// The 8-bit displacement is sign-extended. A value of 0 means a 16-bit displacement word
		// follows. The target is relative to instructionPc.
		short displacement = (byte) ((opcode & 0xff));
		if (displacement == 0) displacement = (short) cpu.readNextWord();
		cpu.pc = (cpu.instructionPc + displacement);
		return -1;
	}
	
}
