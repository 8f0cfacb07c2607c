package potato.cpu.m68k_v2.op;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.m68k_v2.M68kTables;

/**
 * Emulates MOVEM. resolveEa and execute share state through static fields, so only one MOVEM can
 * be in progress at a time.
 */
public final class Movem {
	
	private static final int CODE_0                  = 0;
	private static final int CODE_1                  = 1;
	private static final int CODE_2                  = 2;
	private static final int CODE_3                  = 3;
	
	private static final int INDEX_0                 = 0;
	private static final int INDEX_1                 = 1;
	private static final int INDEX_2                 = 2;
	private static final int INDEX_3                 = 3;
	private static final int INDEX_4                 = 4;
	private static final int INDEX_5                 = 5;
	private static final int INDEX_6                 = 6;
	private static final int INDEX_7                 = 7;

	private static final int MODE_0                  = 0;
	private static final int MODE_1                  = 1;
	private static final int MODE_2                  = 2;
	private static final int MODE_3                  = 3;
	private static final int MODE_4                  = 4;
	
	private static final int AA_VALID_DATA_REG              = 1 << 0;
	private static final int AA_VALID_ADDR_REG              = 1 << 1;
	private static final int AA_VALID_ADDR_INDIRECT         = 1 << 2;
	private static final int AA_VALID_ADDR_INDIRECT_POST    = 1 << 3;
	private static final int AA_VALID_ADDR_INDIRECT_PRE     = 1 << 4;
	private static final int AA_VALID_ADDR_REG_DISPLACEMENT = 1 << 5;
	private static final int AA_VALID_ADDR_REG_INDEX        = 1 << 6;
	private static final int AA_VALID_ABSOLUTE_SHORT        = 1 << 7;
	private static final int AA_VALID_ABSOLUTE_LONG         = 1 << 8;
	private static final int AA_VALID_PC_DISPLACEMENT       = 1 << 9;
	private static final int AA_VALID_PC_DISPLACEMENT_INDEX = 1 << 10;
	private static final int AA_VALID_IMMEDIATE             = 1 << 11;
	
	
	public static int savedRegister;
	
	public static int eaRegister = 0;
	static int eaValue = 0;
	
	/*
	 * Validate the potential EA and set the EA cycles
	 */
	
	private static boolean resolveEa(M68kCpu cpu, int opcode, int sizeIndex, int validModes){
		
		int cyclesWord = 0, cyclesLong = 0;
		int opcodeWord = opcode & 0xffff;
		int eaMode, reg; // EA mode and register
		
		// This is a mask, not a byte count: 0xff, 0xffff or 0xffffffff. The size switch below
		// compares against it.
		int size = M68kTables.sizeMasks[sizeIndex];
		
		// The low six opcode bits hold the EA field. For example, 0x27 gives mode 4 and register
		// 7.
		eaMode = ( opcodeWord & 0x3f );			// EA field of the opcode
		
		reg = eaMode & 0x07;						// register
		eaMode  = (eaMode & 0x38) >> 3;			// addr mode
		
		boolean valid = false;
		
		switch ( eaMode ) {
			case 0 : // data register -- illegal
				if( (validModes & AA_VALID_DATA_REG) != 0 ){
					eaRegister = reg; // get register
					valid = true;
				}
				else{
					System.out.println("Illegal EA_MODE_DATA_REG for this opcode, exiting !");
					System.out.println("PC=0x" + Integer.toHexString(cpu.pc) + " Opcode=0x" + Integer.toHexString(opcodeWord));
					System.exit(-1);
				}
					break;
			case 1 : // addr register -- illegal
				if( (validModes & AA_VALID_ADDR_REG) != 0 ){
					eaRegister = cpu.resolveAddressRegister(reg);
					valid = true;
				}
				else{
					System.out.println("Illegal EA_MODE_ADDR_REG mode for this opcode, exiting !");
					System.out.println("PC=0x" + Integer.toHexString(cpu.pc) + " Opcode=0x" + Integer.toHexString(opcodeWord));
					System.exit(-1);
				}
					break;
			case 2 : // addr indirect -- okay
				if( (validModes & AA_VALID_ADDR_INDIRECT) != 0 ){
					eaRegister = cpu.resolveAddressRegister(reg);
					eaValue = addrRegsCopy[eaRegister];
					cyclesLong = 8;
					cyclesWord = 4;
					valid = true;
				}
				else{
					System.out.println("Illegal EA_MODE_ADDR_INDIRECT for this opcode, exiting !");
					System.out.println("PC=0x" + Integer.toHexString(cpu.pc) + " Opcode=0x" + Integer.toHexString(opcodeWord));
					System.exit(-1);
				}
					break;
			case 3 : // addr indirect post increment -- okay
				if( (validModes & AA_VALID_ADDR_INDIRECT_POST) != 0 ){
					// This flag is written only in modes 3 and 4. In every other mode it keeps the
					// value from an earlier call.
					isStackPointer = reg == 7;
					eaRegister = cpu.resolveAddressRegister(reg);
					eaValue = addrRegsCopy[eaRegister];
					cyclesLong = 8;
					cyclesWord = 4;
					valid = true;
				}
				else{
					System.out.println("Illegal EA_MODE_ADDR_INDIRECT_POST for this opcode, exiting !");
					System.out.println("PC=0x" + Integer.toHexString(cpu.pc) + " Opcode=0x" + Integer.toHexString(opcodeWord));
					System.exit(-1);
				}
					break;
			case 4 : // addr indirect pre decrement -- okay
				if( (validModes & AA_VALID_ADDR_INDIRECT_PRE) != 0 ){
					eaRegister = cpu.resolveAddressRegister(reg);
					isStackPointer = reg == 7;
					
					// The decrement is applied to the copy, not the live register. Each repeat
					// call therefore steps one more slot down. A byte step on the stack pointer
					// uses 2 to keep it word aligned.
					switch (size) {
						case 0xffffffff: addrRegsCopy[eaRegister]   -= 4; break;
						case 0xffff:     addrRegsCopy[eaRegister]   -= 2; break;
						case 0xff:       if (isStackPointer) {
											  addrRegsCopy[eaRegister] -= 2;
										 }
										 else {
												 addrRegsCopy[eaRegister]--;
										 }
										 break;
						default:         System.out.println("Illegal size for indirect pre decrement EA mode !");
										 System.exit(-1);
					}
					eaValue = addrRegsCopy[eaRegister];
					cyclesLong = 10;
					cyclesWord = 6;
					valid = true;
				}
				else{
					System.out.println("Illegal EA_MODE_ADDR_INDIRECT_PRE for this opcode, exiting !");
					System.out.println("PC=0x" + Integer.toHexString(cpu.pc) + " Opcode=0x" + Integer.toHexString(opcodeWord));
					System.exit(-1);
				}
					break;
			case 5 : // addr indirect register with displacement -- okay
				if( (validModes & AA_VALID_ADDR_REG_DISPLACEMENT) != 0 ){
					eaRegister = cpu.resolveAddressRegister(reg);
					// The displacement is sign-extended, so 0xFFFE adds -2.
					short displacement = (short) cpu.readNextWord();

					eaValue = addrRegsCopy[eaRegister] + displacement;
					cyclesLong = 12;
					cyclesWord = 8;
					valid = true;
				}
				else{
					System.out.println("Illegal EA mode for this opcode, exiting !");
					System.out.println("PC=0x" + Integer.toHexString(cpu.pc) + " Opcode=0x" + Integer.toHexString(opcodeWord));
					System.exit(-1);
				}
					break;
			case 6 : {// address indirect with index -- okay
				if( (validModes & AA_VALID_ADDR_REG_INDEX) != 0 ){
					eaRegister = cpu.resolveAddressRegister(reg);
					short index = (short) cpu.readNextWord();
					byte offset = (byte) index;
					// In the extension word, bit 15 picks address or data register and bits 12-14
					// pick the register. Bit 11 selects a long index instead of a sign-extended
					// word. The low byte is a signed offset. For example, 0x1804 means D1 as a
					// long, plus 4.
					int[] regs = (index & 0x8000) != 0 ? addrRegsCopy : dataRegsCopy;
					int i = (index & 0x7000) >> 12;
					if( (index & 0x8000) != 0 ){		 // determine address or data register
						i = cpu.resolveAddressRegister(i);
					}
					int tmp = regs[i];
					if ((index & 0x800) == 0) {
						tmp = (short) tmp;
					}
					eaValue = (addrRegsCopy[eaRegister] + offset + tmp);
					cyclesLong = 14;
					cyclesWord = 10;
					valid = true;
				}
				else{
					System.out.println("Illegal EA mode for this opcode, exiting !");
					System.out.println("PC=0x" + Integer.toHexString(cpu.pc) + " Opcode=0x" + Integer.toHexString(opcodeWord));
					System.exit(-1);
				}
					break;
			}
			case 7 : // special - further resolve
				switch (reg) {
					case 0  : // absolute word address -- okay
								 if( (validModes & AA_VALID_ABSOLUTE_SHORT) != 0 ){
									 eaValue = ((short)cpu.readNextWord()) & 0xFFFFFFFF;	    // sign extended
									 cyclesLong = 12;
									 cyclesWord = 8;
									 valid = true;
								 }
								 else{
									 System.out.println("Illegal EA mode for this opcode, exiting !");
									 System.out.println("PC=0x" + Integer.toHexString(cpu.pc) + " Opcode=0x" + Integer.toHexString(opcodeWord));
									 System.exit(-1);
								 }
									break;	
					case 1  : // absolute long address -- okay
								 if( (validModes & AA_VALID_ABSOLUTE_LONG) != 0 ){
									 eaValue = cpu.readNextLong();
									 cyclesLong = 16;
									 cyclesWord = 12;
									 valid = true;
								 }
								 else{
									 System.out.println("Illegal EA mode for this opcode, exiting !");
									 System.out.println("PC=0x" + Integer.toHexString(cpu.pc) + " Opcode=0x" + Integer.toHexString(opcodeWord));
									 System.exit(-1);
								 }
									break;										
					case 2  : // pc indirect with displacement -- okay
								 if( (validModes & AA_VALID_PC_DISPLACEMENT) != 0 ){
									 // This is relative to instructionPc, which execute sets after
									 // reading the mask word.
									 eaValue = cpu.instructionPc + ((short)cpu.readNextWord());
									 cyclesLong = 12;
									 cyclesWord = 8;
									 valid = true;
								 }
								 else{
									 System.out.println("Illegal EA mode for this opcode, exiting !");
									 System.out.println("PC=0x" + Integer.toHexString(cpu.pc) + " Opcode=0x" + Integer.toHexString(opcodeWord));
									 System.exit(-1);
								 }
									break;
					case 3  : // pc with index register address -- okay
								 if( (validModes & AA_VALID_PC_DISPLACEMENT_INDEX) != 0 ){
									 final int pc = cpu.instructionPc;
									 int index = cpu.readNextWord();
									 final byte offset = (byte) index;
									 int i       = (index & 0x7000) >> 12;
									 int[] regs  = (index & 0x8000) != 0 ? addrRegsCopy : dataRegsCopy;
									 if( (index & 0x8000) != 0 ){		 // determine address or data register
										 i = cpu.resolveAddressRegister(i);
									 }
									 int tmp = regs[i];
									 if ((index & 0x800) == 0) {
										 tmp = (short) tmp;
									 }
									 eaValue = pc +  (offset + tmp);
									 cyclesLong = 14;
									 cyclesWord = 10;
									 valid = true;
								 }
								 else{
									 System.out.println("Illegal EA mode for this opcode, exiting !");
									 System.out.println("PC=0x" + Integer.toHexString(cpu.pc) + " Opcode=0x" + Integer.toHexString(opcodeWord));
									 System.exit(-1);
								 }
									break;
					case 4  : // immediate data addressing mode -- okay
								if( (validModes & AA_VALID_IMMEDIATE) != 0 ){
									// The EA points at the data inside the instruction stream.
									// readImmediate then moves pc past that data.
									eaValue = cpu.pc;
									cpu.readImmediate(sizeIndex);
									cyclesLong = 8;
									cyclesWord = 4;
									valid = true;
								}
								else{
									System.out.println("Illegal EA mode for this opcode, exiting !");
									System.out.println("PC=0x" + Integer.toHexString(cpu.pc) + " Opcode=0x" + Integer.toHexString(opcodeWord));
									System.exit(-1);
								}
								 break;
					default : // illegal mode
						System.out.println("Illegal MOVEM EA mode");
						System.out.println("PC=0x" + Integer.toHexString(cpu.pc) + " Opcode=0x" + Integer.toHexString(opcodeWord));
						System.exit(-1);
				}
					break;
		}
		// execute calls this once per listed register; the EA cycles are charged on the first call.
		if (movemCount++ == 0) {
			cpu.cycles += ( size == 0xffffffff ?  cyclesLong : cyclesWord );
		}
		return valid;
	}
	
	private static int getEaValue() {
		return eaValue;
	}

	/**
	 * @param opcode the opcode we use to look up the number of cycles needed
	 * 
	 * Looks up the EA cycles of the movem opcode
	 */
	
	public final static int getEaCycles(int opcode) {

		// Bit 10 gives the direction. The table index comes from the mode bits only.
		final boolean dir   = (opcode & 0x400) != 0;					// memory to registers
		final int i = M68kTables.eaModeIndex[opcode & 0x38];
		if (dir) {											            // mem -> regs
			return M68kTables.movemCyclesToReg[i];
		}
		else {									                        // regs -> mem
			return M68kTables.movemCyclesFromReg[i];
		}
	}
	
	/*
	 * Snapshot of the registers, used while resolving the EA of each transfer
	 */
	
	static int[] addrRegsCopy = new int[9];
	static int[] dataRegsCopy = new int[8];
	static int eaSize;
	static boolean isStackPointer = false;
	
	static int movemCount;
	static boolean pendingFlag;
	
	/*
	 * Value of the EA address register before a predecrement transfer
	 */
	
	static int savedDestValue;
	
	/*
	 * This routine is making real the MOVEM operation 
	 */
	
	public static int execute(M68kCpu cpu) {

		final int opcode = cpu.opcode;
		int value = 0;
		
		// The mask is read before instructionPc is saved. Rewinding pc then re-reads only the EA
		// extension words.
		final int mask      = cpu.readNextWord();// register mask

		cpu.instructionPc = cpu.pc;
		
		final int sizeIndex;    
		
		// movem data size -- word (0x0) or long (0x40)
		if ((opcode & 0x40) != 0) {             // size
			// sizeIndex is 2 for long and 1 for word, the same index used by sizeMasks and the
			// memory accessors.
			sizeIndex = 2;
		}
		else {
			sizeIndex = 1;
		}

		final int size           = M68kTables.sizeMasks[sizeIndex];    // Long or word
		// transfer direction field -- regs -> mem (bit clear) / mem -> regs (bit set)
		final boolean regsToMem  = (opcode & 0x400) == 0;        		
		// EA modes allowed for the transfer direction
		final int validModes = (regsToMem ? 500 : 2028);
		
		// The step is 2 bytes for word and 4 for long. Predecrement mode negates it.
		final int delta          = ((size == 0xFFFF) ? 2 : 4);      // compute the step
		final int direction      = ((opcode & 0x38) == 0x20) ? -delta : delta;// increment or decrement
		
		final boolean preDecrement  = ((opcode & 0x38) == 0x20);// pre decrement
		
		int count = 0;
		movemCount = 0;
		boolean postInc = ((opcode & 0x38) == 0x18) || ((opcode & 0x38) == 0x20);// post increment or pre decrement

		// The EA is resolved against these copies, so stepping the base register does not touch
		// the real registers until the loop ends.
		System.arraycopy(cpu.addressRegisters, 0, addrRegsCopy, 0, 9);  // make copy of address registers
		System.arraycopy(cpu.dataRegisters, 0, dataRegsCopy, 0, 8);     // make also copy of data registers
		
		if(  (opcode & 0x38) == 0x20 ){									// predecrement mode
			// This is the base register's value before any decrement. It is stored when that
			// register itself appears in the list.
			savedDestValue = addrRegsCopy[cpu.resolveAddressRegister(opcode & 0x7)];
		}
		
		// Mask bit r is D r for r 0-7 and A(r-8) for r 8-15. In predecrement mode the order
		// reverses: bit 0 is A7 and bit 15 is D0.
		for ( int r = 0; r < 16; r++ ) {

			if ( (mask &(1<<r)) != 0 ) {    // to save/restore
				// Rewinding pc makes each resolveEa read the same extension words. pc ends up just
				// past them.
				cpu.pc = cpu.instructionPc;								 // restore PC to let resolve EA recalculating the EA addresses
				if( resolveEa(cpu, opcode, sizeIndex, validModes) == false ){ // call resolve EA to get correct address for this iteration
					return 1;
				}
				int address = getEaValue();						 // resolved EA
				// Modes that do not step the register offset the address by count*direction. For a
				// long transfer, the third register goes to ea+8.
				if( postInc == false && preDecrement == false ){		 // no post-increment mode
					address += (count * direction);
					count++;
				}
				if(  size == 0xFFFFFFFF ){				
					cpu.cycles += 8;	// long move
				}
				else{
					cpu.cycles += 4;	// word move
				}

				if (!regsToMem) {               // load to register
					// Word loads sign-extend into the whole 32-bit register, data registers
					// included.
					if (size == 0xFFFF) {       // word read, sign extended
						final int d = cpu.readMemory(address, 1); // word read
						value = (short) d;       // signed extend to integer
					}
					else if (size == 0xFFFFFFFF) {
						value = cpu.readMemory(address, 2); // long read
					}
					if (r < 8) {
						cpu.dataRegisters[r] = value;
					}
					else {
						cpu.addressRegisters[cpu.resolveAddressRegister(r - 8)] = value;
					}
				}
				else {                          // move to memory
					if ((opcode & 0x38) == 0x20) {
						if (r < 8) {
							// If the source is the base register itself, the value written is its
							// value from before the decrement.
							if( cpu.resolveAddressRegister(7 - r) != eaRegister ){
								cpu.writeMemory(cpu.addressRegisters[cpu.resolveAddressRegister(7  - r)], address, sizeIndex);
							}
							else{
								cpu.writeMemory(savedDestValue, address, sizeIndex);
							}
						}
						else {
							cpu.writeMemory(cpu.dataRegisters[15 - r], address, sizeIndex);
						}
					}
					else {
						if (r < 8) {
							cpu.writeMemory(cpu.dataRegisters[r], address, sizeIndex);
						}
						else {
							cpu.writeMemory(cpu.addressRegisters[cpu.resolveAddressRegister(r - 8)], address, sizeIndex);
						}
					}
				}
				// Post-increment advances the copy after each transfer, so the next resolveEa
				// returns the next slot.
				if ((opcode & 0x38) == 0x18) {
					switch (size) {
						case 0xffffffff: addrRegsCopy[eaRegister]   += 4; break;
						case 0xffff:     addrRegsCopy[eaRegister]   += 2; break;
						case 0xff:       if (isStackPointer) {
										          addrRegsCopy[eaRegister] += 2;
									         }
											 else {
													 addrRegsCopy[eaRegister]++;
											 }
											 break;
							default:         System.out.println("Illegal size for indirect post increment EA mode !");
											 System.exit(-1);
					}
				}
			}
		}
		// An empty mask still reads the extension words of the EA; (An)+ and -(An) have none.
		if( mask == 0 && postInc == false && resolveEa(cpu, opcode, sizeIndex, validModes) == false ){
			return 1;
		}
		// Only post-increment and predecrement modes write the stepped base register back.
		if( postInc == true ){
			cpu.addressRegisters[eaRegister] = addrRegsCopy[eaRegister];
		}
		// -1 means done. 1 means the EA was rejected.
		return -1;
	}
}
