/*
 * Multiplies the low words of a data-mode operand and a data register as signed 16-bit numbers.
 * The full 32-bit product goes into the register, and the logic flags are set at long size.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class Muls {

	public static final int getCycles(){
		return 70;
	}
	
	public static final int execute(final M68kCpu cpu){
		final int opcode = cpu.opcode;
		if(cpu.decodeEffectiveAddress(opcode, 1, M68kCpu.DATA_MODES) == false){
			return 1;
		}
		final int reg = (opcode >> 9) & 7;
		// A product of two shorts always fits in an int; for example, 0xFFFF times 2 is -1 * 2 =
		// 0xFFFFFFFE.
		final int result = ((short)(cpu.readEffectiveAddress(1) & 0xffff) * (short)(cpu.dataRegisters[reg] & 0xffff));
		cpu.dataRegisters[reg] = result;
		cpu.setLogicFlags(result,2);
		return -1;
	}
	
}
