/*
 * Copies between an address register and slot 7 of the address register array, but only in
 * supervisor mode; otherwise it returns 2.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class MoveUsp {

	public static final int getCycles(){
		return 4;
	}
	
	public static final int execute(final M68kCpu cpu){
		if(cpu.supervisorFlag == false){
			return 2;
		}
		final int opcode = cpu.opcode;
		int reg = opcode & 7;
		// Register number 7 from the opcode is redirected to slot 8.
		if(reg == 7){
			reg = 8;
		}
		final int[] addr = cpu.addressRegisters;
		// With bit 3 set, slot 7 is copied into the register; with it clear, the register is
		// copied into slot 7.
		if((opcode & 8) != 0){
			addr[reg] = addr[7];
		}else{
			addr[7] = addr[reg];
		}
		return -1;
	}
	
}
