/*
 * Pushes the decoded effective address itself, not the value stored there, as a long. The cost is
 * looked up in PEA_CYCLES through EA_MODE_INDEX on the mode bits.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class Pea {

	public static final int cyclesFor(final int opcode) {
		
		final int mode = opcode & 0x38;
		final int modeIdx = M68kTables.EA_MODE_INDEX[mode];
		return M68kTables.PEA_CYCLES[modeIdx];
		
	}

	public static final int execute(final M68kCpu cpu) {
		
		if (!cpu.decodeEffectiveAddress(cpu.opcode, 2, M68kCpu.CONTROL_MODES))
			return 1;
		
		// eaAddress is filled by decodeEffectiveAddress; no operand read is needed.
		cpu.pushLong(cpu.eaAddress);
		return -1;
		
	}
	
}
