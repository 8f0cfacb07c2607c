/*
 * Compares two memory operands, each addressed by an address register, by computing x minus y only
 * for the flags. Both registers then step forward by the operand size. getEaCycles gives 20 cycles
 * for long and 12 otherwise.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class Cmpm {

	public static final int getEaCycles(final int opcode){
		final int size = M68kTables.sizeMasks[(opcode >> 6) & 3];
		if(size == 0xdeadbeef){
			return -1;
		}
		if (size == 0xffffffff) {
			return 20;
		}
		return 12;
	}
	
	public static final int execute(final M68kCpu cpu){
		final int opcode = cpu.opcode;
		final int sizeIndex = (opcode >> 6) & 3;
		if(sizeIndex==3){
			return 1;
		}
		// Both register numbers go through resolveAddressRegister, so a resolved index of 7 or
		// above is treated as a stack register.
		final int oax = cpu.resolveAddressRegister((opcode >> 9) & 7);
		final int oay = cpu.resolveAddressRegister(opcode & 7);
		final boolean isStackX = (oax >= 7);
		final boolean isStackY = (oay >= 7);
		final int y = cpu.readMemory(cpu.addressRegisters[oay], sizeIndex);
		final int x = cpu.readMemory(cpu.addressRegisters[oax], sizeIndex);
		// For example, x 0x05 minus y 0x07 at byte size gives (0x05 - 0x07) & 0xff = 0xFE.
		final int res  = (x - y) & M68kTables.sizeMasks[sizeIndex];
		switch (sizeIndex) {
		case 0:
			cpu.addressRegisters[oax]++;
			cpu.addressRegisters[oay]++;
			// At byte size, a stack register on either side prints a message and ends the process
			// after the increments.
			if(isStackX || isStackY){
				System.out.println("CMPM error");
				System.exit(-1);
			}
			break;
		case 1:
			cpu.addressRegisters[oax] += 2;
			cpu.addressRegisters[oay] += 2;
			break;
		case 2:
			cpu.addressRegisters[oax] += 4;
			cpu.addressRegisters[oay] += 4;
			break;
		}
		cpu.setNegZeroFlags(res,sizeIndex);
		cpu.setSubFlags(y,x,res,sizeIndex);
		return -1;
	}
	
}
