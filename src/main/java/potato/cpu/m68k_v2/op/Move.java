/*
 * Copies a value from a source effective address to a data-alterable destination and sets the
 * logic flags from that value. The source is decoded and read before the destination is decoded,
 * because both decodes go through the same cpu fields. getEaCycles picks the long or word cycle
 * table from source and destination mode indexes.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class Move {

	public static final int getEaCycles(final int opcode){
		final int size = M68kTables.moveSizeMasks[(opcode >> 12) & 3];
		final int srcId = M68kTables.eaModeIndex[opcode & 0x38] & 0xb;
		final int destId = M68kTables.eaModeIndex[(opcode >> 3) & 0x38] & 8;
		// The moveSizeMasks entry is the size index that execute uses, and 2 selects the long
		// table.
		if (size == 2) { // long
			return M68kTables.moveCyclesLong[srcId][destId];
		}
		return M68kTables.moveCyclesWord[srcId][destId];
	}
	
	public static final int execute(final M68kCpu cpu){
		final int opcode = cpu.opcode;
		final int sizeIndex = M68kTables.moveSizeMasks[(opcode >> 12) & 3];
		if(cpu.decodeEffectiveAddress(opcode, sizeIndex,M68kCpu.ALL_MODES)==false){
			return 1;
		}
		final int value = cpu.readEffectiveAddress(sizeIndex);
		// Rebuilds a normal mode-then-register EA field from the swapped destination bits; for
		// 0x2E80 this gives (2 << 3) | 7 = 0x17.
		if(cpu.decodeEffectiveAddress((((opcode >> 6) & 7) << 3) | (opcode >> 9 & 7), sizeIndex, M68kCpu.DATA_ALTERABLE_MODES)==false){
			return 1;
		}
		cpu.writeEffectiveAddress(value, sizeIndex);
		cpu.setLogicFlags(value,sizeIndex);
		return -1;
	}
	
}
