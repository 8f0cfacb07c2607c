/*
 * Adds a data register and an effective-address operand at byte, word or long size. Opcode bit 8
 * picks where the sum goes: back to the effective address, or into the data register. getEaCycles
 * works out the extra cycles from the opcode alone, and execute decodes, reads, writes and then
 * sets the flags through the cpu.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class Add {

	/**
	 * ADD.B <ea>,Dn + ADD.B Dn,<ea>
	 * ADD.W <ea>,Dn + ADD.W Dn,<ea>
	 * ADD.L <ea>,Dn + ADD.L Dn,<ea>
	 */
	
	public static final int getEaCycles(final int opcode){
		final int size = M68kTables.sizeMasks[(opcode >> 6) & 3];
		if(size == 0xdeadbeef){
			return -1;
		}
		// With bit 8 set the sum is written to the effective address, which costs 12 cycles at
		// long size and 8 otherwise.
		if ((opcode & 0x100) != 0) {
			if (size == 0xffffffff){
				return 12;
			}
			return 8;
		}else{
			if(size == 0xffffffff){
				// For a long sum into a register the cost is 6 when the mode bits are nonzero and
				// the EA field is not 0x3c: 0x10 gives 6, while 0x00 or 0x3c give 8.
				if((opcode & 0x30)!=0 && (opcode&0x3f)!=0x3c){
					return 6;
				}
				return 8;
			}
			return 4;
		}
	}
	
	public static final int execute(final M68kCpu cpu){
		final int opcode = cpu.opcode;
		final int sizeIndex = (opcode >> 6) & 3;
		if(sizeIndex==3){
			return 1;
		}
		final int size = M68kTables.sizeMasks[sizeIndex];
		final int[] dataRegs = cpu.dataRegisters;
		if(cpu.decodeEffectiveAddress(opcode, sizeIndex==1 ? 1 : sizeIndex,(opcode & 0x100) != 0 ? M68kCpu.MEMORY_ALTERABLE_MODES : M68kCpu.ALL_MODES)==false){
			return 1;
		}
		int src;
		int dst;
		int res;
		final int reg = ((opcode >> 9) & 7);
		if ((opcode & 0x100) != 0) {
			src = dataRegs[reg] & size;
			dst = cpu.readEffectiveAddress(sizeIndex);
			res = (src + dst) & size;
			cpu.writeEffectiveAddress(res, sizeIndex);
		}else{
			src = (cpu.readEffectiveAddress(sizeIndex));
			dst = dataRegs[reg] & size;
			res = ((src + dst) & size);
			// Only bits inside the size mask change, so a byte sum of 0x88 into 0x12345678 gives
			// 0x12345688.
			dataRegs[reg] = ((dataRegs[reg] & ~size) | (res & size));
		}
		cpu.setNegZeroFlags(res,sizeIndex);
		cpu.setAddFlags(src,dst,res,sizeIndex);
		return -1;
	}
	
}
