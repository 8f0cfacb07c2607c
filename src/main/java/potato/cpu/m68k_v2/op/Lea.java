/*
 * Loads a computed control-mode effective address into an address register without touching memory
 * or flags. The cost is read from leaCycles through eaModeIndex.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class Lea {

	public static final int getEaCycles(final int opcode){
		return M68kTables.leaCycles[M68kTables.eaModeIndex[opcode & 0x38]];
	}
	
	public static final int execute(final M68kCpu cpu){
		final int opcode = cpu.opcode;
		final int reg = (opcode >> 9) & 7;
		if(cpu.decodeEffectiveAddress(opcode, 2, M68kCpu.CONTROL_MODES)==false){
			return 1;
		}
		// The target register (opcode bits 9-11) is resolved first, so the write lands in
		// whichever slot resolveAddressRegister picks for it.
		cpu.addressRegisters[cpu.resolveAddressRegister(reg)] = cpu.eaAddress;
		return -1;
	}
	
}
