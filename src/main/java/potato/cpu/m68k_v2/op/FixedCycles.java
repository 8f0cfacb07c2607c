/*
 * Both getters return a constant cost of 4 cycles.
 */
package potato.cpu.m68k_v2.op;

public final class FixedCycles {
	public static final int cycles() {
		return 4;
	}

	public static final int cyclesAlt() {
		return 4;
	}
}
