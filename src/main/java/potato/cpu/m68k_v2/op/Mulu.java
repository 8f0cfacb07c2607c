/*
 * Multiplies the low words of a data-mode operand and a data register as unsigned 16-bit numbers.
 * The 32-bit product goes into the register, and the logic flags are set at long size.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Mulu {

	public static final int getCycles(){
		return 70;
	}
	
	public static final int execute(final M68kCpu cpu){
		final int opcode = cpu.opcode;
		if(cpu.decodeEffectiveAddress(opcode, 1, M68kCpu.DATA_MODES) == false){
			return 1;
		}
		final int reg = (opcode >> 9) & 7;
		// The multiply is done in a long, so 0xFFFF times 0xFFFF gives 0xFFFE0001, which stays as
		// that bit pattern in the int register.
		long resultLong = ((long) (cpu.readEffectiveAddress(1) & 0xffff) * (cpu.dataRegisters[reg] & 0xffff));
		final int result = (int) (resultLong & 0xffffffff);
		cpu.dataRegisters[reg] = result;
		cpu.setLogicFlags(result,2);
		return -1;
	}
	
}
