/*
 * ANDs the next instruction word into the status register; outside supervisor mode it returns 2
 * without reading that word.
 */
package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;

public final class AndiToSr {

	/**
	 * ANDI #,SR
	 */
	
	public static final int getCycles(){
		return 20;
	}
	
	public static final int execute(final M68kCpu cpu){
		if(cpu.supervisorFlag == false){
			return 2;
		}
		cpu.setStatusRegister(cpu.getStatusRegister() & cpu.readNextWord());
		return -1;
	}

	
}
