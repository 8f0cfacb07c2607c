/*
 * Subtracts a source operand from a whole address register without setting any flags. Opcode bit 8
 * selects a long or a word source.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class SubAddress {

	public static final int getEaCycles(final int opcode){
		final int size = (opcode & 0x100) != 0 ? 0xffffffff : 0xffff;
		if (size == 0xffffffff) {
			// A long source costs 6 cycles when the mode bits are nonzero and the EA field is not
			// 0x3c; every other case costs 8.
			if (((opcode & 0x30) != 0) && ((opcode & 0x3f) != 0x3c)) return 6;
			return 8;
		}
		return 8;
	}
	
	public static final int execute(final M68kCpu cpu){
		final int opcode = cpu.opcode;
		final int sizeIndex = ((opcode & 0x100) != 0 ? 2 : 1);
		final int reg = (opcode >> 9) & 7;
		if(!cpu.decodeEffectiveAddress(opcode, sizeIndex,M68kCpu.ALL_MODES)){
			return 1;
		}
		int value = cpu.readEffectiveAddress(sizeIndex);
		if(sizeIndex==1){
			// A word source is sign-extended before subtracting, so 0xFFFF counts as -1 and the
			// register goes up by 1.
			value = (short) (value&0xffff);
		}
		cpu.addressRegisters[cpu.resolveAddressRegister(reg)] -= value;
		return -1;
	}
	
}
