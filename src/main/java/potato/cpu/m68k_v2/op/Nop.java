/*
 * Supplies two fixed cycle counts: getCycles returns 4 and getCyclesTaken returns 7.
 */
package potato.cpu.m68k_v2.op;

public final class Nop {

	public static final int getCycles(){
		return 4;
	}

	public static final int getCyclesTaken(){
		return 7;
	}
	
}
