/*
 * Gives a fixed cost of 4 from cycles and -1 from cyclesAlt.
 */
package potato.cpu.m68k_v2.op;

public final class Reset {
	public static final int cycles() {
		return 4;
	}

	public static final int cyclesAlt() {
		return -1;
	}
}
