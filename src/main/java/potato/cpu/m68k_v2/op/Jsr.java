/*
 * Jumps to a subroutine: execute decodes a control-mode effective address, pushes pc and loads pc
 * with eaAddress. The cycle cost comes from jsrCycles, indexed through eaModeIndex by the opcode's
 * mode bits.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class Jsr {

	public static final int getEaCycles(final int opcode){
		return M68kTables.jsrCycles[M68kTables.eaModeIndex[opcode & 0x38]];
	}
	
	public static final int execute(final M68kCpu cpu){
		if(cpu.decodeEffectiveAddress(cpu.opcode, 1, M68kCpu.CONTROL_MODES) == false){
			return 1;
		}
		cpu.pushLong(cpu.pc);
		cpu.pc = cpu.eaAddress;
		return -1;
	}
	
}
