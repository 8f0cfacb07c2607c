package potato.cpu.m6502;

import potato.driver.PotatoNES;

final public class Cpu6502 {
	protected PotatoNES nes;

	private int accumulator;
	private int registerX;
	private int registerY;

	private boolean negativeFlag;
	private boolean overflowFlag;
	private boolean unusedFlag;
	private boolean breakFlag;
	private boolean decimalFlag;
	private boolean interruptDisableFlag;
	private boolean zeroFlag;
	private boolean carryFlag;
	private int statusByte;
	private int stackPointer;
	private int programCounter;

	private boolean irqLine;
	private boolean nmiPending;

	private byte operand;
	private int effectiveAddress;
	private int addrLowSum;
	private int addrHighByte;
	private int zeroPageAddr;
	private int pointerHigh;
	private int pointerLow;
	private int result;

	private int cycles;

	private Cpu6502(PotatoNES nesRef) {
		nes = nesRef;
		unusedFlag = true;
		interruptDisableFlag = true;
		decimalFlag = false;
		irqLine = false;
		nmiPending = false;
		stackPointer = 255;
	}

	/**
	 * Only interrupt disable, stack pointer and program counter are reset; the program counter
	 * comes from the pair at 65532 and 65533.
	 */
	private void reset() {
		interruptDisableFlag = true;
		stackPointer = 255;
		programCounter = readWord(65532);
	}

	private void setIrqLine(boolean irq) {
		irqLine = irq;
	}

	private void raiseNmi() {
		nmiPending = true;
	}

	private static int returnZero() {
		return 0;
	}

	private static void idle() {
	}

	private static void pause() {
	}

	/**
	 * The parameter counts emulated cycles, not time; one call runs whole instructions until the
	 * cycle total reaches it, so it can overshoot by one instruction.
	 */
	private void run(int millis) {
		cycles = 0;
		while (cycles < millis) {
			// The interrupt line is level-triggered and only honoured while interrupts are
			// enabled; it stays set until setIrqLine clears it.
			if (!interruptDisableFlag && irqLine) {
				serviceIrq();
			}
			// The non-maskable request is checked even when interrupts are disabled and after any
			// IRQ entry in the same step.
			if (nmiPending) {
				serviceNmi();
			}
			executeOpcode(nes.readMemory(programCounter++));
		}
	}

	private void executeOpcode(int opcode) {
		switch (opcode) {
		case 0:
			addrImmediate();
			opBrk();
			break;
		case 1:
			addrIndexedIndirectX();
			opOra();
			break;
		case 2:
			reportUnofficialOpcode(opcode);
			break;
		case 3:
			reportUnofficialOpcode(opcode);
			break;
		case 4:
			addrZeroPage();
			opUnofficialOrWrite();
			break;
		case 5:
			addrZeroPage();
			opOra();
			break;
		case 6:
			addrZeroPage();
			opAslMem();
			break;
		case 7:
			reportUnofficialOpcode(opcode);
			break;
		case 8:
			addrImplied();
			opPhp();
			break;
		case 9:
			addrImmediate();
			opOra();
			break;
		case 10:
			addrImplied();
			opAslAcc();
			break;
		case 11:
			addrImmediate();
			opAnd();
			break;
		case 12:
			addrAbsolute();
			opUnofficialOrWrite();
			break;
		case 13:
			addrAbsolute();
			opOra();
			break;
		case 14:
			addrAbsolute();
			opAslMem();
			break;
		case 15:
			reportUnofficialOpcode(opcode);
			break;
		case 16:
			addrRelative();
			branchIfPositive();
			break;
		case 17:
			addrIndirectIndexedY();
			opOra();
			break;
		case 18:
			addrZeroPageIndirect();
			opOra();
			break;
		case 19:
			reportUnofficialOpcode(opcode);
			break;
		case 20:
			addrZeroPage();
			opUnofficialAndNotWrite();
			break;
		case 21:
			addrZeroPageX();
			opOra();
			break;
		case 22:
			addrZeroPageX();
			opAslMem();
			break;
		case 23:
			reportUnofficialOpcode(opcode);
			break;
		case 24:
			addrImplied();
			opClc();
			break;
		case 25:
			addrAbsoluteY();
			opOra();
			break;
		case 26:
			addrImplied();
			opIncAcc();
			break;
		case 27:
			reportUnofficialOpcode(opcode);
			break;
		case 28:
			addrAbsolute();
			opUnofficialAndNotWrite();
			break;
		case 29:
			addrAbsoluteX();
			opOra();
			break;
		case 30:
			addrAbsoluteXFixed();
			opAslMem();
			break;
		case 31:
			reportUnofficialOpcode(opcode);
			break;
		case 32:
			opJsr();
			break;
		case 33:
			addrIndexedIndirectX();
			opAnd();
			break;
		case 34:
			reportUnofficialOpcode(opcode);
			break;
		case 35:
			reportUnofficialOpcode(opcode);
			break;
		case 36:
			addrZeroPage();
			opBit();
			break;
		case 37:
			addrZeroPage();
			opAnd();
			break;
		case 38:
			addrZeroPage();
			opRolMem();
			break;
		case 39:
			reportUnofficialOpcode(opcode);
			break;
		case 40:
			addrImplied();
			opPlp();
			break;
		case 41:
			addrImmediate();
			opAnd();
			break;
		case 42:
			addrImplied();
			opRolAcc();
			break;
		case 43:
			reportUnofficialOpcode(opcode);
			break;
		case 44:
			addrAbsolute();
			opBit();
			break;
		case 45:
			addrAbsolute();
			opAnd();
			break;
		case 46:
			addrAbsolute();
			opRolMem();
			break;
		case 47:
			reportUnofficialOpcode(opcode);
			break;
		case 48:
			addrRelative();
			branchIfNegative();
			break;
		case 49:
			addrIndirectIndexedY();
			opAnd();
			break;
		case 50:
			addrZeroPageIndirect();
			opAnd();
			break;
		case 51:
			reportUnofficialOpcode(opcode);
			break;
		case 52:
			addrZeroPageX();
			opBit();
			break;
		case 53:
			addrZeroPageX();
			opAnd();
			break;
		case 54:
			addrZeroPageX();
			opRolMem();
			break;
		case 55:
			reportUnofficialOpcode(opcode);
			break;
		case 56:
			addrImplied();
			opSec();
			break;
		case 57:
			addrAbsoluteY();
			opAnd();
			break;
		case 58:
			addrImplied();
			opDecAcc();
			break;
		case 59:
			reportUnofficialOpcode(opcode);
			break;
		case 60:
			addrAbsoluteX();
			opBit();
			break;
		case 61:
			addrAbsoluteX();
			opAnd();
			break;
		case 62:
			addrAbsoluteXFixed();
			opRolMem();
			break;
		case 63:
			reportUnofficialOpcode(opcode);
			break;
		case 64:
			addrImplied();
			opRti();
			break;
		case 65:
			addrIndexedIndirectX();
			opEor();
			break;
		case 66:
			reportUnofficialOpcode(opcode);
			break;
		case 67:
			reportUnofficialOpcode(opcode);
			break;
		case 68:
			reportUnofficialOpcode(opcode);
			break;
		case 69:
			addrZeroPage();
			opEor();
			break;
		case 70:
			addrZeroPage();
			opLsrMem();
			break;
		case 71:
			reportUnofficialOpcode(opcode);
			break;
		case 72:
			addrImplied();
			opPha();
			break;
		case 73:
			addrImmediate();
			opEor();
			break;
		case 74:
			addrImplied();
			opLsrAcc();
			break;
		case 75:
			reportUnofficialOpcode(opcode);
			break;
		case 76:
			addrAbsolute();
			opJmp();
			break;
		case 77:
			addrAbsolute();
			opEor();
			break;
		case 78:
			addrAbsolute();
			opLsrMem();
			break;
		case 79:
			reportUnofficialOpcode(opcode);
			break;
		case 80:
			addrRelative();
			branchIfNotOverflow();
			break;
		case 81:
			addrIndirectIndexedY();
			opEor();
			break;
		case 82:
			addrZeroPageIndirect();
			opEor();
			break;
		case 83:
			reportUnofficialOpcode(opcode);
			break;
		case 84:
			reportUnofficialOpcode(opcode);
			break;
		case 85:
			addrZeroPageX();
			opEor();
			break;
		case 86:
			addrZeroPageX();
			opLsrMem();
			break;
		case 87:
			reportUnofficialOpcode(opcode);
			break;
		case 88:
			addrImplied();
			opCli();
			break;
		case 89:
			addrAbsoluteY();
			opEor();
			break;
		case 90:
			opPhy();
			break;
		case 91:
			reportUnofficialOpcode(opcode);
			break;
		case 92:
			reportUnofficialOpcode(opcode);
			break;
		case 93:
			addrAbsoluteX();
			opEor();
			break;
		case 94:
			addrAbsoluteXFixed();
			opLsrMem();
			break;
		case 95:
			reportUnofficialOpcode(opcode);
			break;
		case 96:
			addrImplied();
			opRts();
			break;
		case 97:
			addrIndexedIndirectX();
			opAdc();
			break;
		case 98:
			reportUnofficialOpcode(opcode);
			break;
		case 99:
			reportUnofficialOpcode(opcode);
			break;
		case 100:
			addrZeroPage();
			opStoreZero();
			break;
		case 101:
			addrZeroPage();
			opAdc();
			break;
		case 102:
			addrZeroPage();
			opRorMem();
			break;
		case 103:
			reportUnofficialOpcode(opcode);
			break;
		case 104:
			addrImplied();
			opPla();
			break;
		case 105:
			addrImmediate();
			opAdc();
			break;
		case 106:
			addrImplied();
			opRorAcc();
			break;
		case 107:
			reportUnofficialOpcode(opcode);
			break;
		case 108:
			addrAbsoluteIndirect();
			opJmp();
			break;
		case 109:
			addrAbsolute();
			opAdc();
			break;
		case 110:
			addrAbsolute();
			opRorMem();
			break;
		case 111:
			reportUnofficialOpcode(opcode);
			break;
		case 112:
			addrRelative();
			branchIfOverflow();
			break;
		case 113:
			addrIndirectIndexedY();
			opAdc();
			break;
		case 114:
			addrZeroPageIndirect();
			opAdc();
			break;
		case 115:
			reportUnofficialOpcode(opcode);
			break;
		case 116:
			addrZeroPageX();
			opStoreZero();
			break;
		case 117:
			addrZeroPageX();
			opAdc();
			break;
		case 118:
			addrZeroPageX();
			opRorMem();
			break;
		case 119:
			reportUnofficialOpcode(opcode);
			break;
		case 120:
			addrImplied();
			opSei();
			break;
		case 121:
			addrAbsoluteY();
			opAdc();
			break;
		case 122:
			opPly();
			break;
		case 123:
			reportUnofficialOpcode(opcode);
			break;
		case 124:
			addrAbsoluteX();
			opJmp();
			break;
		case 125:
			addrAbsoluteX();
			opAdc();
			break;
		case 126:
			addrAbsoluteXFixed();
			opRorMem();
			break;
		case 127:
			reportUnofficialOpcode(opcode);
			break;
		case 128:
			addrRelative();
			takeBranch();
			break;
		case 129:
			addrIndexedIndirectX();
			opSta();
			break;
		case 130:
			reportUnofficialOpcode(opcode);
			break;
		case 131:
			reportUnofficialOpcode(opcode);
			break;
		case 132:
			addrZeroPage();
			opSty();
			break;
		case 133:
			addrZeroPage();
			opSta();
			break;
		case 134:
			addrZeroPage();
			opStx();
			break;
		case 135:
			reportUnofficialOpcode(opcode);
			break;
		case 136:
			addrImplied();
			opDey();
			break;
		case 137:
			addrImmediate();
			opBit();
			break;
		case 138:
			addrImplied();
			opTxa();
			break;
		case 139:
			reportUnofficialOpcode(opcode);
			break;
		case 140:
			addrAbsolute();
			opSty();
			break;
		case 141:
			addrAbsolute();
			opSta();
			break;
		case 142:
			addrAbsolute();
			opStx();
			break;
		case 143:
			reportUnofficialOpcode(opcode);
			break;
		case 144:
			addrRelative();
			branchIfNotCarry();
			break;
		case 145:
			addrIndirectIndexedYFixed();
			opSta();
			break;
		case 146:
			addrZeroPageIndirect();
			opSta();
			break;
		case 147:
			reportUnofficialOpcode(opcode);
			break;
		case 148:
			addrZeroPageX();
			opSty();
			break;
		case 149:
			addrZeroPageX();
			opSta();
			break;
		case 150:
			addrZeroPageY();
			opStx();
			break;
		case 151:
			reportUnofficialOpcode(opcode);
			break;
		case 152:
			addrImplied();
			opTya();
			break;
		case 153:
			addrAbsoluteYFixed();
			opSta();
			break;
		case 154:
			addrImplied();
			opTxs();
			break;
		case 155:
			reportUnofficialOpcode(opcode);
			break;
		case 156:
			addrAbsolute();
			opStoreZero();
			break;
		case 157:
			addrAbsoluteXFixed();
			opSta();
			break;
		case 158:
			addrAbsoluteXFixed();
			opStoreZero();
			break;
		case 159:
			reportUnofficialOpcode(opcode);
			break;
		case 160:
			addrImmediate();
			opLdy();
			break;
		case 161:
			addrIndexedIndirectX();
			opLda();
			break;
		case 162:
			addrImmediate();
			opLdx();
			break;
		case 163:
			reportUnofficialOpcode(opcode);
			break;
		case 164:
			addrZeroPage();
			opLdy();
			break;
		case 165:
			addrZeroPage();
			opLda();
			break;
		case 166:
			addrZeroPage();
			opLdx();
			break;
		case 167:
			reportUnofficialOpcode(opcode);
			break;
		case 168:
			addrImplied();
			opTay();
			break;
		case 169:
			addrImmediate();
			opLda();
			break;
		case 170:
			addrImplied();
			opTax();
			break;
		case 171:
			reportUnofficialOpcode(opcode);
			break;
		case 172:
			addrAbsolute();
			opLdy();
			break;
		case 173:
			addrAbsolute();
			opLda();
			break;
		case 174:
			addrAbsolute();
			opLdx();
			break;
		case 175:
			reportUnofficialOpcode(opcode);
			break;
		case 176:
			addrRelative();
			branchIfCarry();
			break;
		case 177:
			addrIndirectIndexedY();
			opLda();
			break;
		case 178:
			addrZeroPageIndirect();
			opLda();
			break;
		case 179:
			reportUnofficialOpcode(opcode);
			break;
		case 180:
			addrZeroPageX();
			opLdy();
			break;
		case 181:
			addrZeroPageX();
			opLda();
			break;
		case 182:
			addrZeroPageY();
			opLdx();
			break;
		case 183:
			reportUnofficialOpcode(opcode);
			break;
		case 184:
			addrImplied();
			opClv();
			break;
		case 185:
			addrAbsoluteY();
			opLda();
			break;
		case 186:
			addrImplied();
			opTsx();
			break;
		case 187:
			reportUnofficialOpcode(opcode);
			break;
		case 188:
			addrAbsoluteX();
			opLdy();
			break;
		case 189:
			addrAbsoluteX();
			opLda();
			break;
		case 190:
			addrAbsoluteY();
			opLdx();
			break;
		case 191:
			reportUnofficialOpcode(opcode);
			break;
		case 192:
			addrImmediate();
			opCpy();
			break;
		case 193:
			addrIndexedIndirectX();
			opCmp();
			break;
		case 194:
			reportUnofficialOpcode(opcode);
			break;
		case 195:
			reportUnofficialOpcode(opcode);
			break;
		case 196:
			addrZeroPage();
			opCpy();
			break;
		case 197:
			addrZeroPage();
			opCmp();
			break;
		case 198:
			addrZeroPage();
			opDecMem();
			break;
		case 199:
			reportUnofficialOpcode(opcode);
			break;
		case 200:
			addrImplied();
			opIny();
			break;
		case 201:
			addrImmediate();
			opCmp();
			break;
		case 202:
			addrImplied();
			opDex();
			break;
		case 203:
			reportUnofficialOpcode(opcode);
			break;
		case 204:
			addrAbsolute();
			opCpy();
			break;
		case 205:
			addrAbsolute();
			opCmp();
			break;
		case 206:
			addrAbsolute();
			opDecMem();
			break;
		case 207:
			reportUnofficialOpcode(opcode);
			break;
		case 208:
			addrRelative();
			branchIfNotZero();
			break;
		case 209:
			addrIndirectIndexedY();
			opCmp();
			break;
		case 210:
			addrZeroPageIndirect();
			opCmp();
			break;
		case 211:
			reportUnofficialOpcode(opcode);
			break;
		case 212:
			reportUnofficialOpcode(opcode);
			break;
		case 213:
			addrZeroPageX();
			opCmp();
			break;
		case 214:
			addrZeroPageX();
			opDecMem();
			break;
		case 215:
			reportUnofficialOpcode(opcode);
			break;
		case 216:
			addrImplied();
			opCld();
			break;
		case 217:
			addrAbsoluteY();
			opCmp();
			break;
		case 218:
			opPhx();
			break;
		case 219:
			reportUnofficialOpcode(opcode);
			break;
		case 220:
			reportUnofficialOpcode(opcode);
			break;
		case 221:
			addrAbsoluteX();
			opCmp();
			break;
		case 222:
			addrAbsoluteXFixed();
			opDecMem();
			break;
		case 223:
			reportUnofficialOpcode(opcode);
			break;
		case 224:
			addrImmediate();
			opCpx();
			break;
		case 225:
			addrIndexedIndirectX();
			opSbc();
			break;
		case 226:
			reportUnofficialOpcode(opcode);
			break;
		case 227:
			reportUnofficialOpcode(opcode);
			break;
		case 228:
			addrZeroPage();
			opCpx();
			break;
		case 229:
			addrZeroPage();
			opSbc();
			break;
		case 230:
			addrZeroPage();
			opIncMem();
			break;
		case 231:
			reportUnofficialOpcode(opcode);
			break;
		case 232:
			addrImplied();
			opInx();
			break;
		case 233:
			addrImmediate();
			opSbc();
			break;
		case 234:
			addrImplied();
			break;
		case 235:
			addrImmediate();
			opSbc();
			break;
		case 236:
			addrAbsolute();
			opCpx();
			break;
		case 237:
			addrAbsolute();
			opSbc();
			break;
		case 238:
			addrAbsolute();
			opIncMem();
			break;
		case 239:
			reportUnofficialOpcode(opcode);
			break;
		case 240:
			addrRelative();
			branchIfZero();
			break;
		case 241:
			addrIndirectIndexedY();
			opSbc();
			break;
		case 242:
			addrZeroPageIndirect();
			opSbc();
			break;
		case 243:
			reportUnofficialOpcode(opcode);
			break;
		case 244:
			reportUnofficialOpcode(opcode);
			break;
		case 245:
			addrZeroPageX();
			opSbc();
			break;
		case 246:
			addrZeroPageX();
			opIncMem();
			break;
		case 247:
			reportUnofficialOpcode(opcode);
			break;
		case 248:
			addrImplied();
			opSed();
			break;
		case 249:
			addrAbsoluteY();
			opSbc();
			break;
		case 250:
			opPlx();
			break;
		case 251:
			reportUnofficialOpcode(opcode);
			break;
		case 252:
			reportUnofficialOpcode(opcode);
			break;
		case 253:
			addrAbsoluteX();
			opSbc();
			break;
		case 254:
			addrAbsoluteXFixed();
			opIncMem();
			break;
		case 255:
			reportUnofficialOpcode(opcode);
			break;
		}
	}

	/**
	 * The array order is program counter, packed status, A, X, Y, stack pointer; loadState reads
	 * the same order.
	 */
	private int[] saveState() {
		int[] registers = new int[6];
		registers[0] = programCounter;
		registers[1] = packStatus();
		registers[2] = accumulator;
		registers[3] = registerX;
		registers[4] = registerY;
		registers[5] = stackPointer;
		return registers;
	}

	private void loadState(int[] registers) {
		programCounter = registers[0];
		unpackStatus(registers[1]);
		accumulator = registers[2];
		registerX = registers[3];
		registerY = registers[4];
		stackPointer = registers[5];
	}

	/**
	 * Bit layout from high to low: negative, overflow, unused, break, decimal, interrupt disable,
	 * zero, carry.
	 */
	final private void unpackStatus(int status) {
		negativeFlag = (status & 128) == 128;
		overflowFlag = (status & 64) == 64;
		unusedFlag = (status & 32) == 32;
		breakFlag = (status & 16) == 16;
		decimalFlag = (status & 8) == 8;
		interruptDisableFlag = (status & 4) == 4;
		zeroFlag = (status & 2) == 2;
		carryFlag = (status & 1) == 1;
	}

	/**
	 * Callers pass the value cast to byte so bit 7 becomes the Java sign and any bits above 7 are
	 * dropped.
	 */
	final private void setNegativeZero(byte value) {
		negativeFlag = value < 0;
		zeroFlag = value == 0;
	}

	/**
	 * Bit 8 of an unmasked 0..511 sum is the carry out of the low byte.
	 */
	final private void setCarryFromSum(int value) {
		carryFlag = (value & 256) != 0;
	}

	/**
	 * Carry here means "no borrow": a negative difference has bit 8 set in two's complement, so
	 * carry clears. Example: 3 - 5 = -2, bit 8 set, carry false.
	 */
	final private void setCarryFromDiff(int value) {
		carryFlag = (value & 256) == 0;
	}

	final private int packStatus() {
		statusByte = 0;
		if (negativeFlag) {
			statusByte |= 128;
		}
		if (overflowFlag) {
			statusByte |= 64;
		}
		if (unusedFlag) {
			statusByte |= 32;
		}
		if (breakFlag) {
			statusByte |= 16;
		}
		if (decimalFlag) {
			statusByte |= 8;
		}
		if (interruptDisableFlag) {
			statusByte |= 4;
		}
		if (zeroFlag) {
			statusByte |= 2;
		}
		if (carryFlag) {
			statusByte |= 1;
		}

		return statusByte;
	}

	final private void addrImplied() {
		cycles++;
	}

	/**
	 * The operand byte is read at the instruction stream address itself, so only the program
	 * counter advances here.
	 */
	final private void addrImmediate() {
		effectiveAddress = programCounter++;
	}

	final private void addrZeroPage() {
		effectiveAddress = nes.readMemory(programCounter++);
		cycles++;
	}

	final private void addrZeroPageX() {
		effectiveAddress = (nes.readMemory(programCounter++) + registerX) & 255;
		cycles++;
	}

	final private void addrZeroPageY() {
		effectiveAddress = (nes.readMemory(programCounter++) + registerY) & 255;
		cycles++;
	}

	final private void addrAbsolute() {
		effectiveAddress = readWord(programCounter);
		programCounter += 2;
		cycles += 2;
	}

	/**
	 * The low byte plus X may reach 256; adding it to the high byte carries into the page and
	 * costs one extra cycle. Example: base 0x12F0 with X 0x20 gives 0x1310 and the extra cycle.
	 */
	final private void addrAbsoluteX() {
		addrLowSum = nes.readMemory(programCounter++) + registerX;
		addrHighByte = nes.readMemory(programCounter++) << 8;
		cycles += 2;
		if (addrLowSum >= 256) {
			cycles++;
		}
		// The sum is not masked, so an address near the top can exceed 65535; readMemory receives
		// it as is.
		effectiveAddress = addrHighByte + addrLowSum;
	}

	final private void addrAbsoluteY() {
		addrLowSum = nes.readMemory(programCounter++) + registerY;
		addrHighByte = nes.readMemory(programCounter++) << 8;
		cycles += 2;
		if (addrLowSum >= 256) {
			cycles++;
		}
		effectiveAddress = addrHighByte + addrLowSum;
	}

	/**
	 * The pointer's high byte is never incremented, so a pointer ending in 0xFF reads its second
	 * byte from the start of the same page. Example: pointer 0x30FF reads 0x30FF and 0x3000.
	 */
	final private void addrAbsoluteIndirect() {
		pointerLow = nes.readMemory(programCounter++);
		pointerHigh = nes.readMemory(programCounter++) << 8;
		effectiveAddress = nes.readMemory(pointerHigh + pointerLow);
		pointerLow = (pointerLow + 1) & 255;
		effectiveAddress += nes.readMemory(pointerHigh + pointerLow) << 8;
		cycles += 4;
	}

	/**
	 * The second pointer byte wraps within page zero, so pointer 0xFF takes its high byte from
	 * address 0.
	 */
	final private void addrZeroPageIndirect() {
		zeroPageAddr = nes.readMemory(programCounter++);
		effectiveAddress = nes.readMemory(zeroPageAddr);
		effectiveAddress += nes.readMemory(((zeroPageAddr + 1) & 255)) << 8;
		cycles += 3;
	}

	/**
	 * X is added before the pointer is read and the sum wraps within page zero, so no page-cross
	 * cycle can occur.
	 */
	final private void addrIndexedIndirectX() {
		zeroPageAddr = (registerX + nes.readMemory(programCounter++)) & 255;
		effectiveAddress = nes.readMemory(zeroPageAddr);
		effectiveAddress += nes.readMemory(((zeroPageAddr + 1) & 255)) << 8;
		cycles += 3;
	}

	/**
	 * Y is added after the pointer is read, so the final address can cross a page and cost one
	 * more cycle.
	 */
	final private void addrIndirectIndexedY() {
		zeroPageAddr = nes.readMemory(programCounter++);
		addrLowSum = nes.readMemory(zeroPageAddr) + registerY;
		addrHighByte = (nes.readMemory((zeroPageAddr + 1) & 255) & 255) << 8;
		cycles += 3;
		if (addrLowSum >= 256) {
			cycles++;
		}
		effectiveAddress = addrHighByte + addrLowSum;
	}

	/**
	 * The operand byte is a signed offset from the address after the branch instruction. Example:
	 * operand 0xFE at PC 0x8002 after the fetch gives -2, target 0x8000.
	 */
	final private void addrRelative() {
		effectiveAddress = nes.readMemory(programCounter++);
		if (effectiveAddress >= 128) {
			effectiveAddress = -(256 - effectiveAddress);
		}
		// Masking to 16 bits wraps branches past either end of the address space.
		effectiveAddress = (effectiveAddress + programCounter) & 65535;
		cycles++;
	}

	// The "Fixed" modes always charge the extra cycle instead of only on a page cross
	final private void addrAbsoluteXFixed() {
		addrLowSum = nes.readMemory(programCounter++) + registerX;
		addrHighByte = nes.readMemory(programCounter++) << 8;
		cycles += 3;
		effectiveAddress = addrHighByte + addrLowSum;
	}

	final private void addrAbsoluteYFixed() {
		addrLowSum = nes.readMemory(programCounter++) + registerY;
		addrHighByte = nes.readMemory(programCounter++) << 8;
		cycles += 3;
		effectiveAddress = addrHighByte + addrLowSum;
	}

	final private void addrIndirectIndexedYFixed() {
		zeroPageAddr = nes.readMemory(programCounter++);
		addrLowSum = nes.readMemory(zeroPageAddr) + registerY;
		addrHighByte = nes.readMemory((zeroPageAddr + 1) & 255) << 8;
		cycles += 4;
		effectiveAddress = addrHighByte + addrLowSum;
	}

	final private void opLda() {
		accumulator = nes.readMemory(effectiveAddress);
		setNegativeZero((byte) accumulator);
		cycles++;
	}

	final private void opLdx() {
		registerX = nes.readMemory(effectiveAddress);
		setNegativeZero((byte) registerX);
		cycles++;
	}

	final private void opLdy() {
		registerY = nes.readMemory(effectiveAddress);
		setNegativeZero((byte) registerY);
		cycles++;
	}

	final private void opStoreZero() {
		nes.writeMemory(effectiveAddress, 0);
		cycles++;
	}

	final private void opSta() {
		nes.writeMemory(effectiveAddress, accumulator & 255);
		cycles++;
	}

	final private void opStx() {
		nes.writeMemory(effectiveAddress, registerX & 255);
		cycles++;
	}

	final private void opSty() {
		nes.writeMemory(effectiveAddress, registerY & 255);
		cycles++;
	}

	/**
	 * Binary mode computes the sum as an int so bit 8 becomes carry; the operand is assumed to be
	 * 0..255 as returned by readMemory. Example: 0x50 + 0x50 with carry clear gives 0xA0, carry
	 * clear, overflow set because two positive inputs produced a negative result.
	 */
	final private void opAdc() {
		int accumulator1 = accumulator;
		int src1 = nes.readMemory(effectiveAddress);
		cycles++;
		// Decimal mode adds nibble by nibble and adds 6 to a low digit above 9 and 96 to a high
		// sum of 160 or more, so each nibble stays a decimal digit. Example: 0x19 + 0x28 gives low
		// sum 17, adjusted to 23, so the result is 0x47.
		if (decimalFlag) {
			// Zero is taken from the plain binary sum before any decimal adjustment, while
			// negative and overflow come from the partly adjusted high sum.
			zeroFlag = ((accumulator1 + src1 + (carryFlag ? 1 : 0)) & 255) == 0;
			result = (accumulator1 & 15) + (src1 & 15) + (carryFlag ? 1 : 0);
			accumulator = result < 10 ? result : result + 6;
			result = (accumulator1 & 240) + (src1 & 240) + (result & 240);
			negativeFlag = ((byte) result) < 0;
			// Overflow is set only when both inputs share a sign bit and the intermediate result
			// has the other sign.
			overflowFlag = ((accumulator1 ^ result) & ~(accumulator1 ^ src1) & 128) != 0;
			// Only the low nibble of the adjusted low digit is kept; its carry into the high digit
			// already went into the high sum on the line above.
			result = (accumulator & 15) | (result < 160 ? result : (result + 96));
			carryFlag = result >= 256;
			accumulator = result & 255;
		} else {
			result = accumulator1 + src1 + (carryFlag ? 1 : 0);
			accumulator = result & 255;
			overflowFlag = ((accumulator1 ^ accumulator) & ~(accumulator1 ^ src1) & 128) != 0;
			setCarryFromSum(result);
			setNegativeZero((byte) accumulator);
		}
	}

	/**
	 * Subtraction borrows when carry is clear, so carry must be set before the first subtract of a
	 * chain. Example: 0x10 - 0x01 with carry set gives 0x0F and carry stays set because no borrow
	 * occurred.
	 */
	final private void opSbc() {
		int accumulator1 = accumulator;
		int src1 = nes.readMemory(effectiveAddress);
		cycles++;
		if (decimalFlag) {
			// Decimal subtraction subtracts 6 from a low digit that borrowed and 96 from a high
			// digit that borrowed; bit 4 and bit 8 of the partial results flag those borrows.
			result = (accumulator1 & 15) - (src1 & 15) - (carryFlag ? 0 : 1);
			accumulator = ((result & 16) == 0) ? result : (result - 6);
			result = (accumulator1 & 240) - (src1 & 240) - (accumulator & 16);
			accumulator = (accumulator & 15) | ((result & 256) == 0 ? result : (result - 96));
			// In decimal mode carry, negative and zero come from the plain binary difference, and
			// overflow is left unchanged.
			result = accumulator1 - src1 - (carryFlag ? 0 : 1);
			setCarryFromDiff(result);
			setNegativeZero((byte) result);
		} else {
			result = accumulator1 - src1 - (carryFlag ? 0 : 1);
			accumulator = result & 255;
			// Overflow is set when the operands differ in sign and the result's sign differs from
			// the accumulator's.
			overflowFlag = ((accumulator1 ^ src1) & (accumulator1 ^ accumulator) & 128) != 0;
			setCarryFromDiff(result);
			setNegativeZero((byte) accumulator);
		}
	}

	final private void opCmp() {
		result = accumulator - nes.readMemory(effectiveAddress);
		cycles++;
		setCarryFromDiff(result);
		setNegativeZero((byte) result);
	}

	final private void opCpx() {
		result = registerX - nes.readMemory(effectiveAddress);
		cycles++;
		setCarryFromDiff(result);
		setNegativeZero((byte) result);
	}

	final private void opCpy() {
		result = registerY - nes.readMemory(effectiveAddress);
		cycles++;
		setCarryFromDiff(result);
		setNegativeZero((byte) result);
	}

	final private void opAnd() {
		accumulator &= nes.readMemory(effectiveAddress) & 255;
		cycles++;
		setNegativeZero((byte) accumulator);
	}

	final private void opOra() {
		accumulator |= nes.readMemory(effectiveAddress) & 255;
		cycles++;
		setNegativeZero((byte) accumulator);
	}

	final private void opEor() {
		accumulator ^= nes.readMemory(effectiveAddress) & 255;
		cycles++;
		setNegativeZero((byte) accumulator);
	}

	/**
	 * The unchanged value is written back before the shifted value, giving two writes to the same
	 * address in the order a read-modify-write instruction performs them.
	 */
	final private void opAslMem() {
		operand = (byte) (nes.readMemory(effectiveAddress) & 255);
		nes.writeMemory(effectiveAddress, operand);
		carryFlag = operand < 0;
		// The byte shift drops bit 7; carry was captured from the sign on the line above.
		operand <<= 1;
		setNegativeZero(operand);
		nes.writeMemory(effectiveAddress, operand & 255);
		cycles += 3;
	}

	final private void opAslAcc() {
		result = accumulator << 1;
		accumulator = result & 255;
		setCarryFromSum(result);
		setNegativeZero((byte) accumulator);
	}

	final private void opLsrMem() {
		operand = (byte) (nes.readMemory(effectiveAddress) & 255);
		cycles += 2;
		carryFlag = (operand & 1) != 0;
		// The operand is masked before the shift so a negative byte does not shift in a one bit.
		operand = (byte) ((operand & 255) >> 1);
		setNegativeZero(operand);
		nes.writeMemory(effectiveAddress, operand & 255);
		cycles++;
	}

	final private void opLsrAcc() {
		carryFlag = (accumulator & 1) != 0;
		// The accumulator is kept within 0..255, so the shift always clears bit 7 and negative is
		// always false afterwards.
		accumulator >>= 1;
		setNegativeZero((byte) accumulator);
	}

	final private void opRolMem() {
		operand = (byte) (nes.readMemory(effectiveAddress) & 255);
		cycles += 2;
		// The old bit 7 is saved first because the new bit 0 needs the old carry.
		boolean carry = operand < 0;
		operand = (byte) (((operand & 255) << 1) | (carryFlag ? 1 : 0));
		carryFlag = carry;
		setNegativeZero(operand);
		nes.writeMemory(effectiveAddress, operand & 255);
		cycles++;
	}

	final private void opRolAcc() {
		result = (accumulator << 1) | (carryFlag ? 1 : 0);
		accumulator = result & 255;
		setCarryFromSum(result);
		setNegativeZero((byte) accumulator);
	}

	final private void opRorMem() {
		operand = (byte) (nes.readMemory(effectiveAddress) & 255);
		cycles += 2;
		boolean carry = (operand & 1) != 0;
		operand = (byte) (((operand & 255) >> 1) | (carryFlag ? 128 : 0));
		carryFlag = carry;
		setNegativeZero(operand);
		nes.writeMemory(effectiveAddress, operand & 255);
		cycles++;
	}

	/**
	 * The old carry is placed in bit 8 so the right shift moves it into bit 7.
	 */
	final private void opRorAcc() {
		result = accumulator | (carryFlag ? 256 : 0);
		carryFlag = (accumulator & 1) != 0;
		accumulator = result >> 1;
		setNegativeZero((byte) accumulator);
	}

	/**
	 * The same two-write order as the shifts applies; the byte increment wraps 127 to -128 and -1
	 * to 0.
	 */
	final private void opIncMem() {
		operand = (byte) (nes.readMemory(effectiveAddress) & 255);
		nes.writeMemory(effectiveAddress, operand);
		operand++;
		setNegativeZero(operand);
		nes.writeMemory(effectiveAddress, operand & 255);
		cycles += 2;
	}

	final private void opDecMem() {
		operand = (byte) (nes.readMemory(effectiveAddress) & 255);
		nes.writeMemory(effectiveAddress, operand);
		operand--;
		setNegativeZero(operand);
		nes.writeMemory(effectiveAddress, operand & 255);
		cycles += 2;
	}

	final private void opIncAcc() {
		accumulator = (accumulator + 1) & 255;
		setNegativeZero((byte) accumulator);
	}

	final private void opInx() {
		registerX = (registerX + 1) & 255;
		setNegativeZero((byte) registerX);
	}

	final private void opIny() {
		registerY = (registerY + 1) & 255;
		setNegativeZero((byte) registerY);
	}

	final private void opDex() {
		registerX = (registerX - 1) & 255;
		setNegativeZero((byte) registerX);
	}

	final private void opDey() {
		registerY = (registerY - 1) & 255;
		setNegativeZero((byte) registerY);
	}

	/**
	 * Negative and overflow come from the memory value's bits 7 and 6; zero comes from its AND
	 * with the accumulator, which stays unchanged.
	 */
	final private void opBit() {
		operand = (byte) (nes.readMemory(effectiveAddress) & 255);
		overflowFlag = (operand & 64) != 0;
		negativeFlag = operand < 0;
		zeroFlag = (operand & accumulator) == 0;
		cycles++;
	}

	/**
	 * The stack lives in page one at 256 plus the pointer, grows downward, and the pointer wraps
	 * within 0..255.
	 */
	final private void opPha() {
		nes.writeMemory(256 + stackPointer, accumulator & 255);
		stackPointer = (stackPointer - 1) & 255;
		cycles++;
	}

	final private void opPhx() {
		nes.writeMemory(256 + stackPointer, registerX & 255);
		stackPointer = (stackPointer - 1) & 255;
		cycles++;
	}

	final private void opPhy() {
		nes.writeMemory(256 + stackPointer, registerY & 255);
		stackPointer = (stackPointer - 1) & 255;
		cycles++;
	}

	final private void opPhp() {
		statusByte = packStatus();
		nes.writeMemory(256 + stackPointer, statusByte & 255);
		stackPointer = (stackPointer - 1) & 255;
		cycles++;
	}

	/**
	 * The read before the increment touches the stack slot for timing only and its value is
	 * discarded.
	 */
	final private void opPla() {
		nes.readMemory(stackPointer + 256);
		stackPointer = (stackPointer + 1) & 255;
		accumulator = nes.readMemory(stackPointer + 256) & 255;
		setNegativeZero((byte) (accumulator));
		cycles += 2;
	}

	final private void opPlx() {
		nes.readMemory(stackPointer + 256);
		stackPointer = (stackPointer + 1) & 255;
		registerX = nes.readMemory(stackPointer + 256) & 255;
		setNegativeZero((byte) (registerX));
		cycles += 2;
	}

	final private void opPly() {
		nes.readMemory(stackPointer + 256);
		stackPointer = (stackPointer + 1) & 255;
		registerY = nes.readMemory(stackPointer + 256) & 255;
		setNegativeZero((byte) (registerY));
		cycles += 2;
	}

	/**
	 * All eight flags come from the pulled byte, including break and the unused bit.
	 */
	final private void opPlp() {
		nes.readMemory(stackPointer + 256);
		stackPointer = (stackPointer + 1) & 255;
		statusByte = nes.readMemory(stackPointer + 256) & 255;
		unpackStatus(statusByte);
		cycles += 2;
	}

	/**
	 * Return address and status are pushed before interrupts are disabled, so the pushed status
	 * keeps the caller's interrupt-disable bit.
	 */
	final private void opBrk() {
		nes.readMemory(effectiveAddress);
		pushProgramCounter();
		opPhp();
		interruptDisableFlag = true;
		// The program counter is loaded from the two bytes at 65534 and 65535.
		programCounter = readWord(65534);
		cycles += 3;
	}

	/**
	 * Status is pulled before the return address, the reverse of the order in which interrupt
	 * entry pushed them.
	 */
	final private void opRti() {
		nes.readMemory(stackPointer + 256);
		opPlp();
		pullProgramCounter();
		cycles++;
	}

	final private void opJmp() {
		programCounter = effectiveAddress;
	}

	/**
	 * The pulled address points at the last byte of the call instruction, so the increment resumes
	 * after it.
	 */
	final private void opRts() {
		nes.readMemory(stackPointer + 256);
		pullProgramCounter();
		nes.readMemory(programCounter++);
		cycles += 2;
	}

	/**
	 * The pushed return address is that of the target's high byte, which is one less than the next
	 * instruction; the return path adds the one back.
	 */
	final private void opJsr() {
		addrLowSum = nes.readMemory(programCounter++) & 255; // Low byte of the target
		nes.readMemory(stackPointer + 256); // Dummy stack read
		pushProgramCounter();
		// The high byte is read after the push, from the address that was pushed.
		programCounter = addrLowSum + ((nes.readMemory(programCounter) & 255) << 8); // Add high byte
		cycles += 3;
	}

	/**
	 * A taken branch costs one cycle, plus one more when the target lies in a different 256-byte
	 * page from the next instruction.
	 */
	final private void takeBranch() {
		cycles++;
		if ((programCounter & 65280) != (effectiveAddress & 65280)) {
			cycles++;
		}
		programCounter = effectiveAddress;
	}

	final private void branchIfNotZero() {
		if (!zeroFlag) {
			takeBranch();
		}
	}

	final private void branchIfZero() {
		if (zeroFlag) {
			takeBranch();
		}
	}

	final private void branchIfNotOverflow() {
		if (!overflowFlag) {
			takeBranch();
		}
	}

	final private void branchIfOverflow() {
		if (overflowFlag) {
			takeBranch();
		}
	}

	final private void branchIfNotCarry() {
		if (!carryFlag) {
			takeBranch();
		}
	}

	final private void branchIfCarry() {
		if (carryFlag) {
			takeBranch();
		}
	}

	final private void branchIfPositive() {
		if (!negativeFlag) {
			takeBranch();
		}
	}

	final private void branchIfNegative() {
		if (negativeFlag) {
			takeBranch();
		}
	}

	final private void opTax() {
		registerX = accumulator;
		setNegativeZero((byte) accumulator);
	}

	final private void opTxa() {
		accumulator = registerX;
		setNegativeZero((byte) accumulator);
	}

	final private void opTay() {
		registerY = accumulator;
		setNegativeZero((byte) accumulator);
	}

	final private void opTya() {
		accumulator = registerY;
		setNegativeZero((byte) accumulator);
	}

	final private void opTxs() {
		stackPointer = registerX;
	}

	final private void opTsx() {
		registerX = stackPointer;
		setNegativeZero((byte) registerX);
	}

	final private void opClc() {
		carryFlag = false;
	}

	final private void opSec() {
		carryFlag = true;
	}

	final private void opCli() {
		interruptDisableFlag = false;
	}

	final private void opSei() {
		interruptDisableFlag = true;
	}

	final private void opClv() {
		overflowFlag = false;
	}

	final private void opCld() {
		decimalFlag = false;
	}

	final private void opSed() {
		decimalFlag = true;
	}

	final private void opDecAcc() {
		accumulator--;
		accumulator &= 255;
		setNegativeZero((byte) accumulator);
	}

	/**
	 * Writes memory AND NOT accumulator, sets zero from memory AND accumulator, and sets negative
	 * and overflow from bits 7 and 6 of the written value.
	 */
	final private void opUnofficialAndNotWrite() {
		int src1 = nes.readMemory(effectiveAddress);
		int src2 = ~accumulator & src1 & 255;
		int src3 = accumulator & src1 & 255;
		int src4;
		if (src3 == 0) {
			src4 = ((packStatus() & ~192) | (src2 & 192)) | 2;
		} else {
			src4 = ((packStatus() & ~192) | (src2 & 192)) & ~2;
		}
		unpackStatus(src4);
		nes.writeMemory(effectiveAddress, src2);
	}

	/**
	 * Writes memory OR accumulator, with the same flag rules as the routine above.
	 */
	final private void opUnofficialOrWrite() {
		int src1 = nes.readMemory(effectiveAddress);
		int src2 = (accumulator | src1) & 255;
		int src3 = accumulator & src1 & 255;
		int src4;
		if (src3 == 0) {
			src4 = ((packStatus() & ~192) | (src2 & 192)) | 2;
		} else {
			src4 = ((packStatus() & ~192) | (src2 & 192)) & ~2;
		}
		unpackStatus(src4);
		nes.writeMemory(effectiveAddress, src2);
	}

	private static void idleStatic() {

	}

	/**
	 * Any opcode without a handler prints its value and the address it was fetched from, then ends
	 * the process with the opcode as exit status.
	 */
	final private void reportUnofficialOpcode(int opcode) {
		System.out.println("Unoff opcode 0x" + Integer.toHexString(opcode) + " at PC = 0x"
				+ Integer.toHexString((programCounter - 1)));
		System.exit(opcode);
	}

	/**
	 * The pushed status has bit 4 cleared, which is how the handler can tell this entry from the
	 * break instruction.
	 */
	final private void serviceIrq() {
		pushProgramCounter();
		nes.writeMemory(256 + stackPointer, (byte) ((packStatus() & ~16)));
		// This decrement is not masked, so it can go below zero unlike the other stack writes.
		stackPointer--;
		interruptDisableFlag = true;
		programCounter = readWord(65534);
		cycles += 8;
	}

	/**
	 * The pending request is cleared here, so one raise gives exactly one entry; the vector is the
	 * pair at 65530 and 65531.
	 */
	final private void serviceNmi() {
		pushProgramCounter();
		nes.writeMemory(256 + stackPointer, (byte) (packStatus() & ~16));
		stackPointer--;
		interruptDisableFlag = true;
		nmiPending = false;
		programCounter = readWord(65530);
		cycles += 8;
	}

	/**
	 * Little-endian: low byte at addr, high byte at addr + 1, with no wrap at a page boundary.
	 */
	final private int readWord(int addr) {
		return (nes.readMemory(addr) | ((nes.readMemory(addr + 1) & 255) << 8));
	}

	/**
	 * High byte is pushed first so the low byte ends up at the lower address, as
	 * pullProgramCounter expects.
	 */
	final private void pushProgramCounter() {
		nes.writeMemory(stackPointer + 256, (byte) (programCounter >> 8));
		stackPointer = (stackPointer - 1) & 255;
		nes.writeMemory(stackPointer + 256, (byte) programCounter);
		stackPointer = (stackPointer - 1) & 255;
		cycles += 2;
	}

	/**
	 * Each pull increments the pointer before reading, matching the decrement after each write on
	 * push.
	 */
	final private void pullProgramCounter() {
		stackPointer = (stackPointer + 1) & 255;
		programCounter = (nes.readMemory(stackPointer + 256) & 255);
		stackPointer = (stackPointer + 1) & 255;
		programCounter += ((nes.readMemory(stackPointer + 256) & 255) << 8);
		cycles += 2;
	}

}
