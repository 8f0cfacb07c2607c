/*
 * Signed division of a 32-bit data register by a sign-extended word source. The remainder goes to
 * the high word and the quotient to the low word. A zero divisor returns 8 before any register or
 * flag changes, and an overflow sets only V, leaving the register untouched.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class DivideSigned {

	public static final int getCycles() {
		return 158;
	}

	public static final int execute(final M68kCpu cpu) {
		
		final int opcode = cpu.opcode;
		
		if (!cpu.decodeEffectiveAddress(opcode, 1, M68kCpu.DATA_MODES))
			return 1;
		
		final int dn = opcode >> 9 & 7;
		
		final int divisor = (short)cpu.readEffectiveAddress(1);
		final int dividend = cpu.dataRegisters[dn];
		
		if (divisor == 0)
			return 8; // divide by zero
		
		boolean overflow;
		
		// check signs: the quotient must fit a signed word, -32768 to 32767
		if ((divisor < 0 && dividend >= 0) || (divisor >= 0 && dividend < 0))
			overflow = ((long) dividend / -divisor) > 0x8000;
		else
			overflow = ((long) dividend / divisor) > 0x7FFF;
		
		if (overflow)
			cpu.overflowFlag = true;
		else {
			
			cpu.overflowFlag = false;
			cpu.carryFlag = false;
			
			final short quotient = (short)(dividend / divisor);
			final short remainder = (short)(dividend % divisor);
			// Example: 100 / 7 gives quotient 14 and remainder 2, so dn becomes 0x0002000E.
			cpu.dataRegisters[dn] = ((remainder & 0xFFFF) << 16) | (quotient & 0xFFFF);
			cpu.setNegZeroFlags(quotient, 1);
			
		}
		
		return -1;
		
	}
	
}
