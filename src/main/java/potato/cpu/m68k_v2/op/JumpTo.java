/*
 * Jumps to the address produced by effective-address decoding. cyclesFor maps mode bits 3-5
 * through EA_MODE_INDEX into JMP_CYCLES.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

public final class JumpTo {

	public static final int cyclesFor(final int opcode) {
		
		final int mode = opcode & 0x38;
		final int modeIdx = M68kTables.EA_MODE_INDEX[mode];
		return M68kTables.JMP_CYCLES[modeIdx];
		
	}

	public static final int execute(final M68kCpu cpu) {
		
		if (!cpu.decodeEffectiveAddress(cpu.opcode, 1, M68kCpu.CONTROL_MODES))
			return 1;
		
		// Only the decoded address is used; the operand at that address is never read.
		cpu.pc = cpu.eaAddress;
		return -1;
		
	}
	
}
