package potato.cpu.m6502;

import potato.driver.PotatoNES;

final public class Cpu6502 {
	/**
	 * Index registers of the executeOpcode path; run and its helpers use indexX and indexY
	 * instead.
	 */
	private int registerX;
	private int registerY;

	/**
	 * Flag booleans of the executeOpcode path, converted to and from a status byte by packStatus
	 * and unpackStatus; the run path keeps its own flagNegative group.
	 */
	private boolean negativeFlag;
	private boolean overflowFlag;
	private boolean unusedFlag;
	private boolean breakFlag;
	private boolean decimalFlag;
	private boolean interruptDisableFlag;
	private boolean zeroFlag;
	private boolean carryFlag;
	/**
	 * Scratch copy of the last status byte packed by packStatus or pulled by opPlp.
	 */
	private int statusByte;

	private boolean irqLine;
	private boolean nmiPending;

	/**
	 * Memory byte held as a signed byte, so operand < 0 tests bit 7 for the carry and negative
	 * checks in the shift, rotate and BIT helpers.
	 */
	private byte operand;
	/**
	 * Output of every addr* method and input of every op* method; immediate mode stores the
	 * operand's own address here, so the op reads the value from it.
	 */
	private int effectiveAddress;
	/**
	 * Low address byte plus index before any carry; a value of 256 or more means the index crossed
	 * into the next page.
	 */
	private int addrLowSum;
	private int addrHighByte;
	private int zeroPageAddr;
	private int pointerHigh;
	private int pointerLow;
	private int result;

	/**
	 * Cycle tally of the executeOpcode path, separate from cycleCount and cyclesLeft used by run.
	 */
	private int cycles;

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
	 * Decodes one opcode in two steps: an addressing method advances programCounter past the
	 * operand bytes and leaves effectiveAddress, then an operation method reads or writes there
	 * and adds its own cycles. For example, 165 calls addrZeroPage, which takes the next byte as
	 * the address, and then opLda loads from it. Opcodes 32, 90, 122, 218 and 250 read their own
	 * operands or use the stack, so they skip the addressing step. Unofficial opcodes go to
	 * reportUnofficialOpcode, which ends the process.
	 */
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
			// The absolute+X address holds a little-endian pointer, so the jump target is the word
			// read from it rather than the address itself.
			effectiveAddress = readWord(effectiveAddress);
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
			// Opcode 128 always branches; takeBranch adds the taken and page-cross cycles.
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
			// Stores use the Fixed modes, which charge the indexing cycle whether or not a page is
			// crossed.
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
			// Only addrImplied runs, so this opcode changes nothing but one cycle of the cycles
			// tally.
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
	 * Snapshot order is program counter, status, A, X, Y, S, and loadState reads the same order
	 * back. The status word comes from packStatus, so it reflects the negativeFlag group of
	 * booleans and the registerX/registerY fields rather than the run path's flag* fields and
	 * indexX/indexY.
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
	 * Sets each flag from its own bit, including break and unused; for example status 0x81 sets
	 * only negativeFlag and carryFlag.
	 */
	final private void unpackStatus(int status) {
		negativeFlag = (status & FLAG_NEGATIVE) == FLAG_NEGATIVE;
		overflowFlag = (status & FLAG_OVERFLOW) == FLAG_OVERFLOW;
		unusedFlag = (status & FLAG_UNUSED) == FLAG_UNUSED;
		breakFlag = (status & FLAG_BREAK) == FLAG_BREAK;
		decimalFlag = (status & FLAG_DECIMAL) == FLAG_DECIMAL;
		interruptDisableFlag = (status & FLAG_INTERRUPT) == FLAG_INTERRUPT;
		zeroFlag = (status & FLAG_ZERO) == FLAG_ZERO;
		carryFlag = (status & FLAG_CARRY) == FLAG_CARRY;
	}

	/**
	 * Takes a byte so that its sign reports bit 7: a register value of 0x80 cast to byte is -128,
	 * so negativeFlag becomes true and zeroFlag false.
	 */
	final private void setNegativeZero(byte value) {
		negativeFlag = value < 0;
		zeroFlag = value == 0;
	}

	/**
	 * Carry is bit 8 of a sum of two bytes and a carry: 0xFF + 0x01 = 0x100 sets it, 0x7F + 0x01 =
	 * 0x80 clears it.
	 */
	final private void setCarryFromSum(int value) {
		carryFlag = (value & 256) != 0;
	}

	/**
	 * Carry means no borrow: 5 - 3 = 2 has bit 8 clear, so carry is set; 3 - 5 = -2 is all ones
	 * above bit 0 in two's complement, so bit 8 is set and carry is cleared.
	 */
	final private void setCarryFromDiff(int value) {
		carryFlag = (value & 256) == 0;
	}

	final private int packStatus() {
		// Starts from zero on each call, so the unused bit appears only when unusedFlag is set;
		// the byte is also kept in statusByte.
		statusByte = 0;
		if (negativeFlag) {
			statusByte |= FLAG_NEGATIVE;
		}
		if (overflowFlag) {
			statusByte |= FLAG_OVERFLOW;
		}
		if (unusedFlag) {
			statusByte |= FLAG_UNUSED;
		}
		if (breakFlag) {
			statusByte |= FLAG_BREAK;
		}
		if (decimalFlag) {
			statusByte |= FLAG_DECIMAL;
		}
		if (interruptDisableFlag) {
			statusByte |= FLAG_INTERRUPT;
		}
		if (zeroFlag) {
			statusByte |= FLAG_ZERO;
		}
		if (carryFlag) {
			statusByte |= FLAG_CARRY;
		}

		return statusByte;
	}

	/**
	 * No operand bytes follow, so only the one internal cycle is charged.
	 */
	final private void addrImplied() {
		cycles++;
	}

	final private void addrImmediate() {
		// The operand is the byte right after the opcode, so its own address becomes the effective
		// address and programCounter steps past it.
		effectiveAddress = programCounter++;
	}

	final private void addrZeroPage() {
		effectiveAddress = nes.readMemory(programCounter++);
		cycles++;
	}

	final private void addrZeroPageX() {
		// The sum wraps within page zero: operand 0xF0 with X = 0x20 gives 0x110 & 255 = 0x10.
		effectiveAddress = (nes.readMemory(programCounter++) + registerX) & 255;
		cycles++;
	}

	final private void addrZeroPageY() {
		effectiveAddress = (nes.readMemory(programCounter++) + registerY) & 255;
		cycles++;
	}

	final private void addrAbsolute() {
		// readWord assembles the little-endian word, low byte first, and programCounter then skips
		// both operand bytes.
		effectiveAddress = readWord(programCounter);
		programCounter += 2;
		cycles += 2;
	}

	/**
	 * Low byte and index are summed apart from the high byte so a carry out of the low byte can be
	 * detected and charged. Example: operand 0x12F0 with X = 0x20 gives a low sum of 0x110, one
	 * extra cycle, and an effective address of 0x1200 + 0x110 = 0x1310.
	 */
	final private void addrAbsoluteX() {
		addrLowSum = nes.readMemory(programCounter++) + registerX;
		addrHighByte = nes.readMemory(programCounter++) << 8;
		cycles += 2;
		if (addrLowSum >= 256) {
			cycles++;
		}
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
	 * The pointer's second byte is fetched with its low byte wrapped inside the same page: a
	 * pointer of 0x30FF takes the target's low byte from 0x30FF and the high byte from 0x3000.
	 */
	final private void addrAbsoluteIndirect() {
		pointerLow = nes.readMemory(programCounter++);
		pointerHigh = nes.readMemory(programCounter++) << 8;
		effectiveAddress = nes.readMemory(pointerHigh + pointerLow);
		pointerLow = (pointerLow + 1) & 255;
		effectiveAddress += nes.readMemory(pointerHigh + pointerLow) << 8;
		cycles += 4;
	}

	final private void addrZeroPageIndirect() {
		zeroPageAddr = nes.readMemory(programCounter++);
		effectiveAddress = nes.readMemory(zeroPageAddr);
		// The pointer's high byte wraps within page zero, so operand 0xFF reads its two bytes from
		// 0xFF and 0x00.
		effectiveAddress += nes.readMemory(((zeroPageAddr + 1) & 255)) << 8;
		cycles += 3;
	}

	final private void addrIndexedIndirectX() {
		// X is added to the operand before the pointer is read, and the sum wraps in page zero, so
		// no page-cross cycle applies here.
		zeroPageAddr = (registerX + nes.readMemory(programCounter++)) & 255;
		effectiveAddress = nes.readMemory(zeroPageAddr);
		effectiveAddress += nes.readMemory(((zeroPageAddr + 1) & 255)) << 8;
		cycles += 3;
	}

	/**
	 * Y is added after the pointer is read, so the sum can carry into the high byte; a low sum of
	 * 256 or more costs one extra cycle, as in addrAbsoluteX.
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

	final private void addrRelative() {
		// The offset byte is signed: 0xFE (254) becomes -(256 - 254) = -2, and it is added to
		// programCounter after the offset byte, so a branch whose offset byte sits at 0x8001 with
		// offset 0xFE targets 0x8002 - 2 = 0x8000.
		effectiveAddress = nes.readMemory(programCounter++);
		if (effectiveAddress >= 128) {
			effectiveAddress = -(256 - effectiveAddress);
		}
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

	/**
	 * Same pointer read as addrIndirectIndexedY, but all four cycles are charged whatever the low
	 * sum is.
	 */
	final private void addrIndirectIndexedYFixed() {
		zeroPageAddr = nes.readMemory(programCounter++);
		addrLowSum = nes.readMemory(zeroPageAddr) + registerY;
		addrHighByte = nes.readMemory((zeroPageAddr + 1) & 255) << 8;
		cycles += 4;
		effectiveAddress = addrHighByte + addrLowSum;
	}

	/**
	 * Loads from effectiveAddress and sets N and Z from the low byte; the loads for X and Y below
	 * follow the same steps.
	 */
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

	/**
	 * Writes a constant zero to effectiveAddress; opcodes 100, 116, 156 and 158 use it.
	 */
	final private void opStoreZero() {
		nes.writeMemory(effectiveAddress, 0);
		cycles++;
	}

	/**
	 * Stores only the low eight bits of the register; opStx and opSty do the same for X and Y.
	 */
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
	 * Binary mode keeps the full sum, at most 0xFF + 0xFF + 1 = 0x1FF, so bit 8 gives carry.
	 * Overflow is set when both inputs share a sign and the result's sign differs: 0x50 + 0x50 =
	 * 0xA0 sets overflow and clears carry. Decimal mode adds nibble by nibble; A = 0x19 plus 0x28
	 * with carry clear gives low 9 + 8 = 17, corrected to 23 (0x17), then high 0x10 + 0x20 + 0x10
	 * = 0x40, and the result 0x47.
	 */
	final private void opAdc() {
		int oldAccumulator = accumulator;
		int value = nes.readMemory(effectiveAddress);
		cycles++;
		if (decimalFlag) {
			// In decimal mode Z is taken from the plain binary sum before any nibble correction.
			zeroFlag = ((oldAccumulator + value + (carryFlag ? 1 : 0)) & 255) == 0;
			result = (oldAccumulator & 15) + (value & 15) + (carryFlag ? 1 : 0);
			// A low-nibble sum of 10 or more is corrected by 6, which also carries 0x10 into the
			// high nibble held in accumulator & 240.
			accumulator = result < 10 ? result : result + 6;
			result = (oldAccumulator & 240) + (value & 240) + (accumulator & 240);
			negativeFlag = ((byte) result) < 0;
			overflowFlag = ((oldAccumulator ^ result) & ~(oldAccumulator ^ value) & 128) != 0;
			// A high sum of 160 (0xA0) or more is corrected by 96 (0x60), pushing the result past
			// 255 so carry is set.
			result = (accumulator & 15) | (result < 160 ? result : (result + 96));
			carryFlag = result >= 256;
			accumulator = result & 255;
		} else {
			result = oldAccumulator + value + (carryFlag ? 1 : 0);
			accumulator = result & 255;
			overflowFlag = ((oldAccumulator ^ accumulator) & ~(oldAccumulator ^ value) & 128) != 0;
			setCarryFromSum(result);
			setNegativeZero((byte) accumulator);
		}
	}

	/**
	 * Borrow is the inverse of carry, so carry set means subtract nothing extra; A = 0x05 minus
	 * 0x03 with carry set gives 0x02 and keeps carry. Decimal mode subtracts nibbles and corrects
	 * by 6 and 0x60 on a borrow. A = 0x42 minus 0x15 gives low 2 - 5 = -3, corrected to -9, whose
	 * low nibble is 7; the high part 0x40 - 0x10 - 16 = 0x20 then yields 0x27. Carry, N and Z come
	 * from the binary difference, and overflowFlag is left as it was.
	 */
	final private void opSbc() {
		int oldAccumulator = accumulator;
		int value = nes.readMemory(effectiveAddress);
		cycles++;
		if (decimalFlag) {
			result = (oldAccumulator & 15) - (value & 15) - (carryFlag ? 0 : 1);
			// Bit 4 of the low-nibble difference is set only when it went negative, which is when
			// the correction by 6 applies.
			accumulator = ((result & 16) == 0) ? result : (result - 6);
			result = (oldAccumulator & 240) - (value & 240) - (accumulator & 16);
			accumulator = ((accumulator & 15) | ((result & 256) == 0 ? result : (result - 96))) & 255;
			result = oldAccumulator - value - (carryFlag ? 0 : 1);
			setCarryFromDiff(result);
			setNegativeZero((byte) result);
		} else {
			result = oldAccumulator - value - (carryFlag ? 0 : 1);
			accumulator = result & 255;
			overflowFlag = ((oldAccumulator ^ value) & (oldAccumulator ^ accumulator) & 128) != 0;
			setCarryFromDiff(result);
			setNegativeZero((byte) accumulator);
		}
	}

	/**
	 * The difference is not stored back; carry set means A >= value, and Z means they are equal. A
	 * = 0x10 against 0x20 gives -0x10, so carry clears and N is set from the byte 0xF0. opCpx and
	 * opCpy do the same for X and Y.
	 */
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

	/**
	 * ANDs the masked memory byte into A and sets N and Z from the result; opOra and opEor differ
	 * only in the operator.
	 */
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
	 * The unchanged byte is written back before the shifted one, giving two writes to the same
	 * address. Carry takes bit 7, and the compound shift narrows back to a byte, so 0x81 becomes
	 * 0x02 with carry set.
	 */
	final private void opAslMem() {
		operand = (byte) (nes.readMemory(effectiveAddress) & 255);
		nes.writeMemory(effectiveAddress, operand);
		carryFlag = operand < 0;
		operand <<= 1;
		setNegativeZero(operand);
		nes.writeMemory(effectiveAddress, operand & 255);
		cycles += 3;
	}

	/**
	 * The shift keeps bit 8 in result, where setCarryFromSum finds it: A = 0x81 gives 0x102, so A
	 * becomes 0x02 with carry set.
	 */
	final private void opAslAcc() {
		result = accumulator << 1;
		accumulator = result & 255;
		setCarryFromSum(result);
		setNegativeZero((byte) accumulator);
	}

	/**
	 * The byte is masked to 0..255 before the shift because shifting a negative byte would copy
	 * its sign into bit 7; 0x81 becomes 0x40 with carry set and N clear.
	 */
	final private void opLsrMem() {
		operand = (byte) (nes.readMemory(effectiveAddress) & 255);
		cycles += 2;
		carryFlag = (operand & 1) != 0;
		operand = (byte) ((operand & 255) >> 1);
		setNegativeZero(operand);
		nes.writeMemory(effectiveAddress, operand & 255);
		cycles++;
	}

	/**
	 * Relies on accumulator holding 0..255 so the shift brings a zero into bit 7.
	 */
	final private void opLsrAcc() {
		carryFlag = (accumulator & 1) != 0;
		accumulator >>= 1;
		setNegativeZero((byte) accumulator);
	}

	/**
	 * Bit 7 is saved before the old carry enters bit 0, so the new carry is the bit shifted out:
	 * 0x80 with carry set gives 0x01 and carry set.
	 */
	final private void opRolMem() {
		operand = (byte) (nes.readMemory(effectiveAddress) & 255);
		cycles += 2;
		boolean carry = operand < 0;
		operand = (byte) (((operand & 255) << 1) | (carryFlag ? 1 : 0));
		carryFlag = carry;
		setNegativeZero(operand);
		nes.writeMemory(effectiveAddress, operand & 255);
		cycles++;
	}

	final private void opRolAcc() {
		// The old carry fills bit 0, and bit 8 of the shifted value becomes the new carry.
		result = (accumulator << 1) | (carryFlag ? 1 : 0);
		accumulator = result & 255;
		setCarryFromSum(result);
		setNegativeZero((byte) accumulator);
	}

	/**
	 * The old carry goes into bit 7 and the bit shifted out of bit 0 becomes the new carry.
	 */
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

	final private void opRorAcc() {
		// The old carry is placed at bit 8 so the shift drops it into bit 7: A = 0x01 with carry
		// set gives 0x101 >> 1 = 0x80, and carry is set from the old bit 0.
		result = accumulator | (carryFlag ? 256 : 0);
		carryFlag = (accumulator & 1) != 0;
		accumulator = result >> 1;
		setNegativeZero((byte) accumulator);
	}

	/**
	 * Writes the original byte back before the changed one. The increment wraps in byte
	 * arithmetic, so 0xFF (byte -1) becomes 0 and sets Z; opDecMem does the same with 0 becoming
	 * 0xFF.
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

	/**
	 * Masking with 255 keeps the register in 0..255, so 0xFF + 1 wraps to 0 and sets Z; the X and
	 * Y versions below wrap the same way.
	 */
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
	 * N and V copy bits 7 and 6 of memory regardless of A, while Z tests A & memory; opcode 137
	 * also uses it with the immediate operand.
	 */
	final private void opBit() {
		operand = (byte) (nes.readMemory(effectiveAddress) & 255);
		overflowFlag = (operand & 64) != 0;
		negativeFlag = operand < 0;
		zeroFlag = (operand & accumulator) == 0;
		cycles++;
	}

	/**
	 * The stack lives on page one at 256 + stackPointer; each push writes first and then
	 * decrements, wrapping 0 to 0xFF.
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
		// The pushed byte carries whatever breakFlag currently holds; opBrk sets it before calling
		// here.
		statusByte = packStatus();
		nes.writeMemory(256 + stackPointer, statusByte & 255);
		stackPointer = (stackPointer - 1) & 255;
		cycles++;
	}

	final private void opPla() {
		// The read at the current stack slot is a dummy access; the value comes from the next slot
		// after the pre-increment. With S = 0xFD the dummy read hits 0x1FD and the value comes
		// from 0x1FE.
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
	 * Every flag, break and unused included, is replaced from the pulled byte.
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
	 * keeps the caller's interrupt-disable bit; its break bit is set, which tells BRK from an IRQ.
	 */
	final private void opBrk() {
		// Dummy read of the padding byte that addrImmediate stepped over, so the pushed return
		// address lies two bytes past the BRK opcode.
		nes.readMemory(effectiveAddress);
		pushProgramCounter();
		breakFlag = true;
		opPhp();
		interruptDisableFlag = true;
		programCounter = readWord(IRQ_VECTOR);
		cycles += 3;
	}

	/**
	 * Pulls status and then the return address low byte first, the reverse of the push order in
	 * opBrk and serviceNmi; unlike opRts no byte is skipped afterwards.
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
	 * The pulled address points at the last byte of the JSR, so the read-and-increment moves
	 * programCounter to the instruction after it.
	 */
	final private void opRts() {
		nes.readMemory(stackPointer + 256);
		pullProgramCounter();
		nes.readMemory(programCounter++);
		cycles += 2;
	}

	/**
	 * After the low target byte is read, programCounter points at the high operand byte, the last
	 * byte of the JSR, and that address is pushed; opRts adds the missing one on return.
	 */
	final private void opJsr() {
		addrLowSum = nes.readMemory(programCounter++) & 255; // Low byte of the target
		nes.readMemory(stackPointer + 256); // Dummy stack read
		pushProgramCounter();
		programCounter = addrLowSum + ((nes.readMemory(programCounter) & 255) << 8); // Add high byte
		cycles += 3;
	}

	/**
	 * A taken branch costs one cycle, plus one more when the target lies in a different 256-byte
	 * page from the address after the offset byte. From 0x80FE to 0x8102 the high bytes 0x80 and
	 * 0x81 differ, so two cycles are added.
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

	/**
	 * Unlike the other transfers, moving X to the stack pointer leaves N and Z untouched.
	 */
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

	/**
	 * Decrements and masks, so 0 wraps to 0xFF and N is set.
	 */
	final private void opDecAcc() {
		accumulator--;
		accumulator &= 255;
		setNegativeZero((byte) accumulator);
	}

	/**
	 * Clears A's bits in memory (~A & memory) and writes that back. Z tests A & memory, while N
	 * and V (mask 192) come from the written byte. The remaining flags survive a round trip
	 * through packStatus and unpackStatus. Example: A = 0x0F and memory 0xF3 write 0xF0, leave Z
	 * clear and set N and V.
	 */
	final private void opUnofficialAndNotWrite() {
		int value = nes.readMemory(effectiveAddress);
		int written = ~accumulator & value & 255;
		int masked = accumulator & value & 255;
		int status;
		if (masked == 0) {
			status = ((packStatus() & ~192) | (written & 192)) | FLAG_ZERO;
		} else {
			status = ((packStatus() & ~192) | (written & 192)) & ~FLAG_ZERO;
		}
		unpackStatus(status);
		nes.writeMemory(effectiveAddress, written);
	}

	/**
	 * Same flag handling as opUnofficialAndNotWrite, but writes A | memory back.
	 */
	final private void opUnofficialOrWrite() {
		int value = nes.readMemory(effectiveAddress);
		int written = (accumulator | value) & 255;
		int masked = accumulator & value & 255;
		int status;
		if (masked == 0) {
			status = ((packStatus() & ~192) | (written & 192)) | FLAG_ZERO;
		} else {
			status = ((packStatus() & ~192) | (written & 192)) & ~FLAG_ZERO;
		}
		unpackStatus(status);
		nes.writeMemory(effectiveAddress, written);
	}

	private static void idleStatic() {

	}

	/**
	 * programCounter - 1 is reported as the opcode's address, which holds when programCounter was
	 * advanced past the opcode before dispatch; System.exit then ends the JVM with the opcode as
	 * the exit status.
	 */
	final private void reportUnofficialOpcode(int opcode) {
		System.out.println("Unoff opcode 0x" + Integer.toHexString(opcode) + " at PC = 0x"
				+ Integer.toHexString((programCounter - 1)));
		System.exit(opcode);
	}

	/**
	 * Pushes the return address, then the status with the break bit cleared, masks interrupts,
	 * clears nmiPending and jumps through the NMI vector, charging 8 cycles to cycles.
	 */
	final private void serviceNmi() {
		pushProgramCounter();
		nes.writeMemory(256 + stackPointer, (byte) (packStatus() & ~FLAG_BREAK));
		stackPointer--;
		interruptDisableFlag = true;
		nmiPending = false;
		programCounter = readWord(NMI_VECTOR);
		cycles += 8;
	}

	/**
	 * High byte first, then low, so pullProgramCounter reads them back low first; PC 0xC012 with S
	 * = 0xFD puts 0xC0 at 0x1FD and 0x12 at 0x1FC.
	 */
	final private void pushProgramCounter() {
		nes.writeMemory(stackPointer + 256, (byte) (programCounter >> 8));
		stackPointer = (stackPointer - 1) & 255;
		nes.writeMemory(stackPointer + 256, (byte) programCounter);
		stackPointer = (stackPointer - 1) & 255;
		cycles += 2;
	}

	/**
	 * Pre-increments before each read, undoing pushProgramCounter's post-decrements, and rebuilds
	 * the address from the low then the high byte.
	 */
	final private void pullProgramCounter() {
		stackPointer = (stackPointer + 1) & 255;
		programCounter = (nes.readMemory(stackPointer + 256) & 255);
		stackPointer = (stackPointer + 1) & 255;
		programCounter += ((nes.readMemory(stackPointer + 256) & 255) << 8);
		cycles += 2;
	}

	// Status register flag bits.
	private final static int FLAG_NEGATIVE = 1 << 7;
	private final static int FLAG_OVERFLOW = 1 << 6;
	private final static int FLAG_UNUSED = 1 << 5;
	private final static int FLAG_BREAK = 1 << 4;
	private final static int FLAG_DECIMAL = 1 << 3;
	private final static int FLAG_INTERRUPT = 1 << 2;
	private final static int FLAG_ZERO = 1 << 1;
	private final static int FLAG_CARRY = 1;

	public final int getPc() { return (programCounter); }
	/**
	 * Addresses of the little-endian words read by readWord to find the NMI, reset and IRQ/BRK
	 * handlers.
	 */
	private final static int NMI_VECTOR = 0xfffa;
	private final static int RESET_VECTOR = 0xfffc;
	private final static int IRQ_VECTOR = 0xfffe;

	/**
	 * Charged by serviceIrq through tick, and added to stallCycles when requestIrq services at
	 * once.
	 */
	private final static int IRQ_CYCLES = 7;
	private final static int JSR_CYCLES = 6;
	/**
	 * Serves both as the bit-0 mask and as a shift count of one.
	 */
	private final static int LOW_BIT = 1;
	private final static int SECOND_BIT = 2;

	/**
	 * Shared by both paths; the run path keeps it in 0..255 by masking after every change.
	 */
	private int accumulator;
	private int spare;
	private int indexX;
	private int indexY;
	/**
	 * Offset into page one; the stack occupies addresses 256 + stackPointer.
	 */
	private int stackPointer;
	public int programCounter;
	/**
	 * Set when an IRQ arrives while flagInterruptDisable is set; cleared once it is serviced, by
	 * jam, or by reset.
	 */
	boolean irqPending;
	/**
	 * Set by jam; while true, requestNmi and requestIrq do nothing until reset clears it.
	 */
	boolean jammed;

	/**
	 * Flags of the run path, packed by getStatusRegister and unpacked by setStatusRegister; there
	 * is no field for the unused bit.
	 */
	boolean flagNegative;
	boolean flagOverflow;
	boolean flagBreak;
	boolean flagDecimal;
	boolean flagInterruptDisable;
	boolean flagZero;
	boolean flagCarry;

	/**
	 * Remaining budget of the current run call; it can go below zero because each instruction is
	 * charged whole.
	 */
	long cyclesLeft;
	public long cycleCount;
	/**
	 * Cycles to be spent before executing, consumed at the start of run and carried over when the
	 * budget is smaller.
	 */
	long stallCycles;
	PotatoNES nes;

	// Constructor
	public Cpu6502(PotatoNES nes) {
		this.nes = nes;
	}

	// Helpers
	// tick
	private final void tick(int n) {
		// Charges n cycles against the current budget and adds them to the running total.
		cyclesLeft -= n;
		cycleCount += n;
	}
	private final void addPageCrossCycle(int address, int index) {
		// After a wrapped base + index, a result low byte smaller than the index's low byte shows
		// the low-byte add carried. Base 0x12F0 with index 0x20 gives 0x1310, and 0x10 < 0x20
		// costs one cycle; base 0x1200 with index 0x10 gives 0x1210 and costs nothing.
		if ((index & 0xff) > (address & 0xff)) { tick(1); }
	}

	// Helpers for ADDRESSING MODES.
	// Immediate value
	private final int fetchImmediate() {
		// Reads the byte at programCounter and advances past it.
		return (nes.readMemory(programCounter++) & 0xff);
	}
	// 16-bit at PC (Word)
	private final int fetchWord() {
		// Reads the little-endian operand word and steps programCounter past both bytes.
		int word = readWord(programCounter);
		programCounter += 2;
		return (word & 0xffff);
	}
	// next word is an absolute address: read from it
	private final int readAbsolute() {
		return (nes.readMemory(fetchWord()) & 0xff);
	}
	// next word is an address: read from address + X
	private final int absoluteXAddr() {
		// The sum wraps to 16 bits, so 0xFFF0 + 0x20 gives 0x0010.
		final int address = (fetchWord() + indexX) & 0xffff;
		addPageCrossCycle(address, indexX);
		return address;
	}
	private final int readAbsoluteX() {
		return (nes.readMemory(absoluteXAddr()) & 0xff);
	}

	// next word is an address: read from address + Y
	private final int absoluteYAddr() {
		final int address = (fetchWord() + indexY) & 0xffff;
		addPageCrossCycle(address, indexY);
		return address;
	}
	private final int readAbsoluteY() {
		return (nes.readMemory(absoluteYAddr()) & 0xff);
	}
	// next value is address: read from zpage
	private final int fetchZeroPageAddr() {
		return (nes.readMemory(programCounter++) & 0xff);
	}
	private final int readZeroPage() {
		return (nes.readMemory(fetchZeroPageAddr()) & 0xff);
	}
	// next value is address + X: read from zpage
	private final int zeroPageXAddr() {
		// The sum wraps within page zero, so the result stays in 0..0xFF.
		return ((fetchZeroPageAddr() + indexX) & 0xff);
	}
	private final int readZeroPageX() {
		return (nes.readMemory(zeroPageXAddr()) & 0xff);
	}

	// next value is address + Y: read from zpage
	private final int zeroPageYAddr() {
		return ((fetchZeroPageAddr() + indexY) & 0xff);
	}
	private final int readZeroPageY() {
		return (nes.readMemory(zeroPageYAddr()) & 0xff);
	}
	// next value is address at ZP: read from indexed indirect
	private final int indexedIndirectAddr() {
		// The index is added before the pointer is read and wrapped within page zero, so no
		// page-cross cycle can occur.
		int value = ((fetchZeroPageAddr() + indexX) & 0xff);
		int addr=0;
		// A pointer at 0xFF takes its high byte from 0x00, staying in page zero; readWord would
		// read it from 0x100 instead.
		if (value == 0xff) {
			addr = (nes.readMemory(value) | (nes.readMemory(0) << 8)) & 0xffff;
		} else { 
			addr = (readWord(value) & 0xffff);
		}
		return (addr);
	}
	private final int readIndexedIndirect() {
		return (nes.readMemory(indexedIndirectAddr()) & 0xff);
	}
	/**
	 * The pointer is read with the same page-zero wrap as indexedIndirectAddr; Y is added after
	 * the read and may carry into the high byte, which addPageCrossCycle charges.
	 */
	private final int indirectIndexedAddr() {
		final int value = fetchZeroPageAddr();
		int base = 0;
		if (value == 0xff) {
			base = (nes.readMemory(value) | (nes.readMemory(0) << 8)) & 0xffff;
		} else {
			base = (readWord(value) & 0xffff);
		}
		// Addition binds tighter than the mask, so this is (base + indexY) & 0xffff.
		final int addr = base + indexY & 0xffff;
		addPageCrossCycle(addr, indexY);
		return (addr);

	}
	private final int readIndirectIndexed() {
		return (nes.readMemory(indirectIndexedAddr()) & 0xff);
	}

	// Helpers for STACK OPERATIONS.
	private final void push(int value) {
		nes.writeMemory(256 + stackPointer, value & 0xff);
		stackPointer = (stackPointer-1) & 0xff;
	}
	private final int pull() {
		// Addition binds tighter than the mask, so the pointer steps to the slot written last,
		// wrapping 0xFF to 0.
		stackPointer = stackPointer+1 & 0xff;
		return (nes.readMemory(256 + stackPointer) & 0xff);
	}

	// Helpers for STATUS (FLAGS) REGISTER OPERATIONS.
	private final void setStatusRegister(int status) {
		// each flag is taken from its bit
		flagNegative = ((status & FLAG_NEGATIVE) != 0);
		flagOverflow = ((status & FLAG_OVERFLOW) != 0);
		flagBreak = ((status & FLAG_BREAK) != 0);
		flagDecimal = ((status & FLAG_DECIMAL) != 0);
		flagInterruptDisable = ((status & FLAG_INTERRUPT) != 0);
		flagZero = ((status & FLAG_ZERO) != 0);
		flagCarry = ((status & FLAG_CARRY) != 0);
	}
	private final int getStatusRegister() {
		// The unused bit is always set in the returned byte.
		int status = FLAG_UNUSED;
		if (flagNegative) {
			// Bit 5 is already set, so adding it again changes nothing: 0x20 | 0xA0 = 0xA0.
			status |= FLAG_NEGATIVE + FLAG_UNUSED;
		}
		if (flagOverflow) { status |= FLAG_OVERFLOW; }
		if (flagBreak) { status |= FLAG_BREAK; }
		if (flagDecimal) { status |= FLAG_DECIMAL; }
		if (flagInterruptDisable) { status |= FLAG_INTERRUPT; }
		if (flagZero) { status |= FLAG_ZERO; }
		if (flagCarry) { status |= FLAG_CARRY; }
		return (status);
	}

	// Helper for Z and N flag updates.
	private final void updateNZ(int result) {
		// only the low 8 bits are considered
		flagZero = ((0xff & result) == 0);
		// Tests bit 7 directly, so a result of 0x100 gives Z set and N clear.
		flagNegative = ((result & 0x80) != 0);
	}
	// Conditional branching
	// ** branch if condition **
	private final void branch(boolean condition) {
		// handle branch logic
		if (condition) {
			final int offset = nes.readMemory(programCounter++) & 0xff;
			if ((((byte)offset + (programCounter & 0xff)) & 0x100) != 0) {
				tick(1);
			}
			tick(3); // Base branch takes 3 cycles on success
			// move the program counter.
			programCounter += (byte) offset;
		} else {
			// skip the offset byte when not branching
			programCounter++;
			tick(2);
		}
	}

	// Interrupts
	// -----------
	private final void serviceInterrupt(int vector) {
		// push the program counter and status reg
		push(programCounter >> 8);
		push(programCounter & 0xff);
		// turn the breakflag off before pushing sreg to stack.
		flagBreak = false;
		push(getStatusRegister());
		// disable interrupts, read vector
		flagInterruptDisable = true;
		programCounter = readWord(vector);
	}
	// Service an IRQ through serviceInterrupt, then count its cycles
	private final void serviceIrq() {
		serviceInterrupt(IRQ_VECTOR);
		tick(IRQ_CYCLES);  // Takes 7 cycles
	}

	// INSTRUCTION HELPERS

	// "00"
	// BRK Helper: Instruction makes processor throw an IRQ
	// 1 byte
	private final void brk() {
		// The opcode fetch already passed BRK, and this step skips its padding byte, so the pushed
		// return address is the opcode's address plus two.
		programCounter++;
		push((programCounter >> 8));
		push((programCounter & 0xff));
		// flagBreak stays set in the live flags after the push as well.
		flagBreak = true;
		// the pushed status has the break flag set
		push((getStatusRegister()));
		// disable interrupts and read the IRQ vector
		flagInterruptDisable = true;
		programCounter = readWord(IRQ_VECTOR);
		tick(7);
	}

	// "18"
	// CARRY FLAG TOGGLES
	// Sets the carry flag to zero. (1 byte)
	private final void clearCarry() {
		flagCarry = false;
		tick(2);
	}

	// "D8"
	// sets the decimal flag to 0 
	// (1 byte)
	private final void clearDecimal() {
		flagDecimal = false;
		tick(2);
	}

	// "58"
	// Service IRQ interrupt immediately if CLI clears interrupt disable flag
	private final void clearInterruptDisable() {
		flagInterruptDisable = false;
		tick(2);
		// Once CLI has charged its own 2 cycles, a held IRQ is serviced right away if budget
		// remains, and only then is irqPending cleared.
		if ((irqPending) && (cyclesLeft > 0)) {
			serviceIrq();
			irqPending = false;
		}
	}

	// "B8"
	// Clear the overflow flag.
	private final void clearOverflow() {
		flagOverflow = false;
		tick(2);
	}

	// Shared compare helper for CMP, CPX and CPY
	private final void compare(int reg, int argument) {
		// subtract without borrow; carry set when reg >= argument
		int result = (reg & 0xff) - (argument & 0xff);
		flagCarry = 0 == ((0x100 & result));
		updateNZ((0xff & result));
	}

	private final void compareAccumulator(int value) {
		compare(accumulator, value);
	}

	private final void compareX(int value) {
		compare(indexX, value);
	}

	private final void compareY(int value) {
		compare(indexY, value);
	}

	// Decrement a memory location and do a compare with the accumulator
	private final void decrementCompare(int addr) {
		int value = (nes.readMemory(addr) & 0xff);
		value--;
		value = value & 0xff;
		// write back
		nes.writeMemory(addr, value);
		compareAccumulator(value);
	}

	// Decrement value at the given memory location
	// DEC is similar to DEX and DEY, decrementing the argument instead of X or Y.
	private final void decrementMemory(int addr) {
		// Masks before and after the decrement, so 0x00 becomes 0xFF and sets N.
		int value = nes.readMemory(addr) & 0xff;
		value--;
		value = value & 0xff;
		// write back
		nes.writeMemory(addr, value);
		updateNZ(value);
	}

	// "CA" decrement X
	private final void decrementX() {
		// Subtracting and then masking wraps 0 to 0xFF; incrementX, incrementY and decrementY wrap
		// the same way.
		indexX = indexX - 1;
		indexX = indexX & 0xff; // wrap to 8 bits
		// these require updates.
		updateNZ(indexX);
		tick(2);
	}

	// XOR operation. Performs a logical exclusive-OR on 
	// the accumulator and a byte from memory.
	private final void exclusiveOr(int num) {
		accumulator = accumulator ^ (num & 0xff);
		updateNZ(accumulator);
	}

	// "88" decrement Y
	// follows dec-X
	private final void decrementY() {
		indexY = indexY - 1;
		indexY = indexY & 0xff; // wrap to 8 bits
		// these require updates.
		updateNZ(indexY);
		tick(2);
	}

	// mem increments
	// increments memory at the given address by one
	private final void incrementMemory(int addr) {
		// Masked write-back wraps 0xFF to 0x00, which sets Z.
		final int value = nes.readMemory(addr) & 0xff;
		int result = value;
		result++;
		// there is always a write-back.
		result = result & 0xff;
		nes.writeMemory(addr, result);
		updateNZ(result);
	}

	// X increment
	// increments the X register
	private final void incrementX() {
		indexX = indexX + 1;
		indexX = indexX & 0xff;
		// these require updates.
		updateNZ(indexX);
		tick(2);
	}
	// increments the Y register
	private final void incrementY() {
		indexY = indexY + 1;
		indexY = indexY & 0xff;
		// these require updates.
		updateNZ(indexY);
		tick(2);
	}

	// Increment memory, then subtract it from the accumulator with carry
	private final void incrementSubtract(int addr) {
		// The incremented byte is written back first, and that same byte is what subtractWithCarry
		// removes from A.
		int value = nes.readMemory(addr) & 0xff;
		value++;
		int result = value & 0xff;
		nes.writeMemory(addr, result);
		subtractWithCarry(result);
	}

	// Jam instruction: the CPU stays on it until reset; the PC is reported once.
	private final void jam() {
		// The message prints only on the first entry.
		if (!jammed) { System.out.println("CPU Jammed at PC=0x" + Integer.toHexString(programCounter)); }
		// Stepping back onto the opcode means the next fetch executes the same jam again.
		programCounter--;
		jammed = true;
		irqPending = false;
		tick(2);
	}

	// "6C"
	private final void jumpIndirect() {
		// read word at PC
		final int target = readWord(programCounter);
		// hack to page-wrap jump
		if (0xff == (target & 0xff)) {
			// Low byte from target, high byte from the first byte of the same page: a pointer at
			// 0x30FF reads 0x30FF and 0x3000.
			programCounter = ((nes.readMemory(target & 0xff00) << 8) | (nes.readMemory(target)));
		} else {
			// read the jump address stored at target
			programCounter = readWord(target);
		}
		tick(5);
	}

	// "4C"
	// jmp Absolute
	private final void jumpAbsolute() {
		// programCounter is overwritten with the target, so the operand bytes need no explicit
		// skipping.
		programCounter = readWord(programCounter);
		tick(3);
	}

	// "20" JSR
	// Jump to subroutine, set PC to the next word
	private final void jumpToSubroutine() {
		// The opcode fetch left programCounter on the target's low byte; this step moves it to the
		// high byte, the last byte of the JSR. That address is pushed, and the target is read one
		// byte back, from the low operand byte.
		programCounter++;
		push(programCounter >> 8);
		push(programCounter & 0xff);
		// PC read again for next instruction, -1 since we just incremented PC
		programCounter = readWord(programCounter - 1);
		tick(JSR_CYCLES);
	}
	// "BB" - unofficial:
	// AND the stack pointer with memory, store the result in S, X and A
	private final void loadStackPointerAnd(int addr) {
		int value = nes.readMemory(addr) & 0xff;
		// The loaded byte is ANDed with the current stack pointer, and the one result goes to S, X
		// and A.
		int result = stackPointer & value & 0xff;
		stackPointer = result;
		indexX = result;
		accumulator = result;

		// set N and Z
		updateNZ(accumulator);
	}

	// unofficial (LAX): loads the value into the accumulator and X
	// and sets N and Z from it
	private final void unofficialLoadX(int value) {
		// Both registers receive the same masked byte, and N and Z follow it.
		accumulator = indexX = value & 0xff;
		updateNZ(accumulator);
	}

	// loads (lda)
	// NZ set
	private final void loadAccumulator(int value) {
		accumulator = value & 0xff;
		updateNZ(accumulator);
	}

	// loads (ldx)
	// NZ set
	private final void loadX(int value) {
		indexX = value & 0xff;
		updateNZ(indexX);
	}

	// loads (ldy)
	private final void loadY(int value) {
		indexY = value & 0xff; 
		updateNZ(indexY);
	}

	// logical shift right of a memory value
	// always clears the high bit, rightmost bit goes into carry flag. results NZ flags
	private final void shiftRightMemory(int addr) {
		int value = nes.readMemory(addr) & 0xff;
		flagCarry = (0 != (value & LOW_BIT));
		// shift
		int result = value >> LOW_BIT;
		// wrap to 8 bits
		result = result & 0xff;
		nes.writeMemory(addr, result);
		updateNZ(result);
	}

	// logical shift right (Accumulator edition)
	// always clears the highest bit, rightmost-bit goes into carry flag.
	// results in NZ flags to be set after shift 0's into the high
	private final void shiftRightAccumulator() {
		flagCarry = (0 != (accumulator & LOW_BIT));
		accumulator = accumulator >> LOW_BIT;
		accumulator = accumulator & 0xff;
		updateNZ(accumulator);
		tick(2);
	}

	// "AB" LXA
	// (A | 0xEE) & memory value is stored in the accumulator and X register
	private final void lxa(int addr) {
		int value = (nes.readMemory(addr) & 0xff);
		// As an int, 0xffffffee sets every bit except bits 0 and 4, and the AND with the 0..255
		// byte keeps the result in range. A = 0x00 with 0x5A gives 0xEE & 0x5A = 0x4A.
		accumulator = indexX = (accumulator | 0xffffffee) & value;
		updateNZ(accumulator);
	}

	// "EA"
	// Does nothing
	private final void nop() {
		tick(2);
	}

	// helper OR an argument by accumulator
	// store result in accumulator and set NZ flags
	private final void bitwiseOr(int num) {
		accumulator = accumulator | (num & 0xff);
		updateNZ(accumulator);
	}

	// "48"
	// Helper push accumulator on stack
	private final void pushAccumulator() {
		// push the accumulator
		push(accumulator);
		tick(3);
	}

	// "08"
	// Help push processor status on stack
	// note the break bit is always set in the pushed value
	private final void pushStatus() {
		// push the status register
		push(getStatusRegister() | FLAG_BREAK);
		tick(3);
	}

	// "68"
	// pull accumulator from stack, N and Z updated
	private final void pullAccumulator() {
		// pull masks to 0..255, so the accumulator stays a byte.
		accumulator = pull();
		updateNZ(accumulator);
		tick(4);
	}

	// "28"
	// pull processor status from stack
	private final void pullStatus() {
		setStatusRegister(pull() | FLAG_UNUSED);
		tick(4);
	}

	// unofficial: rotate memory left through carry, then AND it into the accumulator
	private final void rotateLeftAndAnd(int addr) {
		// Rotates memory left through carry, writes it back, then ANDs the rotated byte into A and
		// sets N and Z from A.
		int value = (nes.readMemory(addr) & 0xff);
		boolean carried = (value & 0x80) != 0; 
		int val = flagCarry ? (value << 1) | LOW_BIT : (value << 1);
		val = val & 0xff;
		flagCarry = carried; 
		nes.writeMemory(addr, val);
		accumulator &= val;
		updateNZ(accumulator);
	}

	// Rotations
	// Rotate a memory value left through the carry flag.
	private final void rotateLeftMemory(int addr) {
		int value = (nes.readMemory(addr) & 0xff);
		// bit 7 goes to carry
		boolean carried = (value & 0x80) != 0; 
		int val = flagCarry ? (value << 1) | LOW_BIT : (value << 1);
		val = val & 0xff;
		flagCarry = carried; 
		nes.writeMemory(addr, val);
		updateNZ(val);
	}

	// rotate the accumulator left through the carry flag
	private final void rotateLeftAccumulator() {
		boolean carried = flagCarry; 
		flagCarry = (accumulator & 0x80) != 0;
		if (carried) {
			accumulator = (accumulator << 1) | LOW_BIT;
		} else {
			accumulator <<= 1;
		}
		accumulator = accumulator & 0xff;
		updateNZ(accumulator);
		tick(2);
	}

	// rotate a memory value right through the carry flag
	private final void rotateRightMemory(int addr) {
		int value = nes.readMemory(addr) & 0xff;
		// bit 0 goes to carry
		boolean carried = flagCarry; 
		flagCarry = (value & LOW_BIT) != 0;
		if (carried) {
			value = (value >> LOW_BIT) | 0x80;
		} else  {
			value >>= LOW_BIT;
		}
		value = value & 0xff;
		nes.writeMemory(addr, value);
		updateNZ(value);
	}

	// rotate the accumulator right through the carry flag
	private final void rotateRightAccumulator() {
		boolean carried = flagCarry; 
		flagCarry = (accumulator & LOW_BIT) != 0;
		if (carried) {  
			accumulator = (accumulator >> LOW_BIT) | 0x80;
		} else  { accumulator >>= LOW_BIT; }
		accumulator = accumulator & 0xff;
		updateNZ(accumulator);
		tick(2);
	}

	// unofficial 
	private final void rotateRightAdd(int addr) {
		// The bit rotated out of bit 0 becomes the carry that addWithCarry then adds in, after the
		// rotated byte is written back.
		int value = nes.readMemory(addr) & 0xff;
		boolean carried = flagCarry; 
		flagCarry = (value & LOW_BIT) != 0;
		if (carried) {
			value = (value >> LOW_BIT) | 0x80;
		} else  {
			value >>= LOW_BIT;
		}
		// write back, then add the value to the accumulator with carry
		value = value & 0xff;
		nes.writeMemory(addr, value);
		addWithCarry(value);
	}

	// "40"
	// service a pending IRQ if the pulled status enables interrupts
	private final void returnFromInterrupt() {
		// Pulls status, then low and high address bytes, the reverse of serviceInterrupt's pushes;
		// unlike returnFromSubroutine no one is added. A held IRQ is serviced at once if the
		// pulled status unmasks it and budget remains.
		setStatusRegister(pull());
		programCounter = pull();
		programCounter |= pull() << 8;
		tick(6);
		if (!(flagInterruptDisable) && ((irqPending) && (cyclesLeft > 0))) {
			irqPending = false;
			serviceIrq();
		}
	}

	// return from a subroutine (low byte pulled first)
	private final void returnFromSubroutine() {
		programCounter = pull();
		// The pushed address is the last byte of the JSR, so adding one resumes after it: a JSR at
		// 0x8000 pushes 0x8002 and returns to 0x8003.
		programCounter = (programCounter | (pull() << 8)) + 1;
		tick(6);
	}

	// "83"
	private final void storeAndX(int addr) {
		// store A&X @ address
		nes.writeMemory(addr, accumulator & indexX & 0xff);
	}

	// Subtract with carry. Subtract the value and the borrow from the accumulator and
	// updates NZ flags and carry.
	private final void subtractWithCarry(int value) {
		// A = 0x50 minus 0xB0 with carry set gives -0x60, so A becomes 0xA0. Overflow is set,
		// since 80 - (-80) does not fit a signed byte, and carry is cleared because bit 8 of the
		// negative result is set. The decimal flag is not consulted.
		int result = (accumulator - value) - (flagCarry ? 0 : 1);
		// overflow from the sign bits
		flagOverflow = (0 != ((accumulator ^ value) & (accumulator ^ result) & 0x80));
		flagCarry = (0 == (result & 0x100));
		accumulator = result & 0xff;
		updateNZ(accumulator);
	}

	// "CB"
	private final void andXSubtract(int value) {
		// No borrow is taken in; carry means (A & X) >= value. A = 0xFF, X = 0x0F and value 0x10
		// give -1, so X becomes 0xFF and carry clears.
		int result = (accumulator & indexX) - value;

		flagCarry = (0 == (result & 0x100));
		// perform the subtraction and store into X
		indexX = result & 0xff;
		updateNZ(indexX);
	}

	// "8B" - unofficial
	// A = (A | 0xEE) & X & value
	private final void andXImmediate(int value) {
		// A keeps its bits 0 and 4 as they are and sets the rest before the AND with X and the
		// value, so the result depends on all three.
		accumulator = (accumulator | 0xee) & indexX & value & 0xff;
		updateNZ(accumulator);
	}

	// "38" SEC
	// sets carry flag 1
	private final void setCarry() {
		flagCarry = true;
		tick(2);
	}

	// "F8" SED
	// sets the decimal flag
	private final void setDecimal() {
		flagDecimal = true;
		tick(2);
	}

	// "78"
	// Set interrupt disable, preventing invocations of the IRQ interrupt handler 
	// by the CPU when it triggers.
	private final void setInterruptDisable() {
		flagInterruptDisable = true;
		tick(2);
	}

	// Store (A & X & (High(addr) + 1)) @ addr
	private final void storeAndHigh(int addr) {
		// The mask is the target's high byte plus one, cut to eight bits: address 0x12FF gives
		// 0x13, and 0xFF00 gives 0x00.
		int value = accumulator & indexX & (((addr >> 8) + 1) & 0xff);
		nes.writeMemory(addr, value);
	}

	// "9B" ***unofficial
	// S = A & X, then store (S & (High(addr) + 1)) @ addr
	private final void storeStackAndHigh(int addr) {
		// The stack pointer is overwritten with A & X before the stored value is formed from it.
		stackPointer = accumulator & indexX & 0xff;
		int value = stackPointer & (((addr >> 8) + 1) & 0xff);
		nes.writeMemory(addr, value);

	}

	// "9E" ***unofficial 
	// Store (X & (High(addr) + 1)) @ addr
	private final void storeXHigh(int addr) {
		int value = indexX & (((addr >> 8) + 1) & 0xff);
		nes.writeMemory(addr, value);
	}

	// "9C" ***unofficial 
	// Store (Y & (High(addr) + 1)) @ addr
	private final void storeYHigh(int addr) {
		int value = indexY & (((addr >> 8) + 1) & 0xff);
		nes.writeMemory(addr, value);
	}


	// Left-shift, Or
	// NFLags dependent on output, carry is taken from shifted bit
	// modifies accumulator and memory, ORs the SHIFTED memory w/ accumulator
	private final void shiftLeftOr(int addr) {
		int value = (nes.readMemory(addr) & 0xff);

		// FLAG_NEGATIVE is used here as the bit-7 mask (0x80).
		flagCarry = (0 != (value & FLAG_NEGATIVE));
		int result = value << LOW_BIT;
		result = result & 0xff;
		// the memory value is set to shifted memory.
		nes.writeMemory(addr, result);
		// perform the bitwise or
		accumulator |= result;
		updateNZ(accumulator);
	}

	private final void shiftRightXor(int addr) {
		// unofficial: shift the provided address right, then XOR with accumulator.
		int value = nes.readMemory(addr) & 0xff;
		// Bit 0 becomes the carry, the shifted byte is written back, then XORed into A.
		flagCarry = (value & LOW_BIT) != 0;
		// shifted right.
		int result = value >> LOW_BIT;
		result = result & 0xff;
		nes.writeMemory(addr, result);
		// now XOR the accumulator, then NZ logic
		accumulator = accumulator ^ result;
		updateNZ(accumulator);
	}

	// store accumulator
	private final void storeAccumulator(int addr) {
		// store the accumulator value in memory.
		nes.writeMemory(addr, accumulator & 0xff);
	}
	
	// store X
	private final void storeX(int addr) {
		nes.writeMemory(addr, indexX & 0xff);
	}
	
	// store Y
	private final void storeY(int addr) {
		nes.writeMemory(addr, indexY & 0xff);
	}

	// "AA"
	// transfer Accumulator to X register
	private final void transferAccToX() {
		indexX = accumulator & 0xff;
		updateNZ(indexX);
		tick(2);
	}

	// "A8"
	// transfer Accumulator to Y register, NZ flags set
	private final void transferAccToY() {
		indexY = accumulator & 0xff;
		updateNZ(indexY);
		tick(2);
	}

	// "BA"
	// transfer stackptr to X
	private final void transferStackToX() {
		indexX = stackPointer & 0xff;
		updateNZ(indexX);
		tick(2);
	}

	// "8A"
	// transfer X to accumulator
	private final void transferXToAcc() {
		accumulator = indexX & 0xff;
		updateNZ(accumulator);
		tick(2);
	}

	// "9A"
	// transfer X to stackptr
	private final void transferXToStack() {
		stackPointer = indexX & 0xff;
		// no flag updates
		tick(2);
	}

	// "98"
	// transfer Y to accumulator
	private final void transferYToAcc() {
		accumulator = indexY & 0xff;
		updateNZ(accumulator);
		tick(2);
	}


	// reads a little-endian word
	private final int readWord(int addr) {
		// The second byte's address wraps to 16 bits, so reading at 0xFFFF takes the high byte
		// from 0x0000.
		return ((nes.readMemory(addr) & 0xff)) | 
			(((nes.readMemory((addr + 1) & 0xffff) << 8) & 0xff00));
	}
	// reads one byte of memory
	public final int readMemory(int addr) {
		// Returns the bus byte masked to 0..255.
		return(nes.readMemory(addr) & 0xff);
	}

	// public things (ex. for logging)
	public final long getCycleCount() { return(cycleCount); }
	// resets cycle counter
	private void resetCycleCount() { cycleCount = 0; }
	// Runs the CPU for the given cycles, returns the cycles used
	public final int run(int cycles) {
		long startCycles = cycleCount;
		// Each call starts with a fresh budget; a held IRQ runs first if interrupts are enabled,
		// then stall cycles are spent.
		cyclesLeft = cycles;
		// if interrupt pending and cycles left, and IRQ's are enabled...
		if ((irqPending) && (cyclesLeft != 0) && 
				(false == flagInterruptDisable)) {
			irqPending = false;
			serviceIrq();
		}
		// spend stalled cycles first
		if ((stallCycles != 0) && (cyclesLeft != 0)) {
			// Only as many stall cycles as the budget allows are spent; the rest carry over, so
			// run(4) with 6 stall cycles spends 4 and leaves 2.
			long step = ((cyclesLeft < stallCycles) ? (cyclesLeft) : (stallCycles));
			tick((int) step);
			stallCycles -= step;
		}
		// The loop checks only the budget, so the last instruction may overshoot; opcodes without
		// a case fall to default, charge nothing and move on.
		while (cyclesLeft > 0) {
			// Fetching advances programCounter onto the operand bytes, where the helpers read
			// them.
			int opcode = nes.readMemory(programCounter++);
			switch(opcode) {
			// 0X
			case 0x00: brk(); 
				continue;
			// Helpers such as readIndirectIndexed and readAbsoluteX may already have charged a
			// page-cross cycle, so each tick here adds only the base cost.
			case 0x01: bitwiseOr(readIndexedIndirect());  
				tick(6);
				continue;
			case 0x05: bitwiseOr(readZeroPage()); 
				tick(3);
				continue;
			case 0x06: aslMemory(fetchZeroPageAddr());  
				tick(5);
				continue;
			case 0x08: pushStatus(); continue;
			case 0x09: bitwiseOr(fetchImmediate()); 
				tick(2);
				continue;
			case 0x0A: aslAccumulator(); 
				continue;
			case 0x0D: bitwiseOr(readAbsolute());  
				tick(4);
				continue;
			case 0x0E: aslMemory(fetchWord()); 
				tick(6); 
				continue;
			case 0x10: branchIfPositive(); continue;
			case 0x11: bitwiseOr(readIndirectIndexed()); 
				tick(5);
				continue;
			case 0x15: bitwiseOr(readZeroPageX()); 
				tick(4);
				continue;
			case 0x16: aslMemory(zeroPageXAddr()); 
				tick(6);
				continue;
			case 0x18: clearCarry(); continue;
			case 0x19: bitwiseOr(readAbsoluteY()); 
				tick(4);
				continue;
			case 0x1D: bitwiseOr(readAbsoluteX()); 
				tick(4);
				continue;
			case 0x1E: aslMemory(absoluteXAddr()); 
				tick(7);
				continue;
			// 2X
			case 0x20: jumpToSubroutine(); continue;
			case 0x21: logicalAnd(readIndexedIndirect());
				tick(6);
				continue;
			case 0x24: testBits(readZeroPage());
				tick(3);
				continue;
			case 0x25: logicalAnd(readZeroPage());
				tick(3);
				continue;
			case 0x26: rotateLeftMemory(fetchZeroPageAddr());
				tick(5);
				continue;
			case 0x28: pullStatus(); continue;
			case 0x29: logicalAnd(fetchImmediate());
				tick(2);
				continue;
			case 0x2A: rotateLeftAccumulator(); continue;
			// unofficial (ANC)
			case 0x2B: andSetCarry(fetchImmediate());
				tick(2);
				continue;
			case 0x2C: testBits(readAbsolute());
				tick(4);
				continue;
			case 0x2D: logicalAnd(readAbsolute());
				tick(4);
				continue;
			case 0x2E: rotateLeftMemory(fetchWord());
				tick(6);
				continue;
			case 0x30: branchIfMinus();  continue;
			case 0x31: logicalAnd(readIndirectIndexed());
				tick(5);
				continue;
			case 0x35: logicalAnd(readZeroPageX());
				tick(4);
				continue;
			case 0x36: rotateLeftMemory(zeroPageXAddr());
				tick(6);
				continue;
			case 0x38: setCarry(); continue;
			case 0x39: logicalAnd(readAbsoluteY());
				tick(4);
				continue;
			case 0x3D: logicalAnd(readAbsoluteX());
				tick(4);
				continue;
			case 0x3E: rotateLeftMemory(absoluteXAddr());
				tick(7);
				continue;
			// 4X
			case 0x40: returnFromInterrupt(); continue;
			case 0x41: exclusiveOr(readIndexedIndirect());
				tick(6);
				continue;
			case 0x45: exclusiveOr(readZeroPage());
				tick(3);
				continue;
			case 0x46: shiftRightMemory(fetchZeroPageAddr());
				tick(5);
				continue;
			case 0x48: pushAccumulator(); continue;
			case 0x49: exclusiveOr(fetchImmediate());
				tick(2);
				continue;
			case 0x4A: shiftRightAccumulator(); continue;
			case 0x4B: andShiftRight(fetchImmediate());
				tick(2);
				continue;
			case 0x4C: jumpAbsolute();  continue;
			case 0x4D: exclusiveOr(readAbsolute());
				tick(4);
				continue;
			case 0x4E: shiftRightMemory(fetchWord());
				tick(6);
				continue;
			// 5X
			case 0x50: branchIfNoOverflow(); continue;
			case 0x51: exclusiveOr(readIndirectIndexed());
				tick(5);
				continue;
			case 0x55: exclusiveOr(readZeroPageX());
				tick(4);
				continue;
			case 0x56: shiftRightMemory(zeroPageXAddr());
				tick(6);
				continue;
			case 0x58: clearInterruptDisable(); continue;
			case 0x59: exclusiveOr(readAbsoluteY());
				tick(4);
				continue;
			case 0x5D: exclusiveOr(readAbsoluteX());
				tick(4);
				continue;
			case 0x5E: shiftRightMemory(absoluteXAddr());
				tick(7);
				continue;
			// 6X
			case 0x60: returnFromSubroutine();  continue;
			case 0x61: addWithCarry(readIndexedIndirect());
				tick(6);
				continue;
			case 0x65: addWithCarry(readZeroPage());
				tick(3);
				continue;
			case 0x66: rotateRightMemory(fetchZeroPageAddr());
				tick(5);
				continue;
			case 0x68: pullAccumulator(); continue;
			case 0x69:
				addWithCarry(fetchImmediate());
				tick(2);
				continue;
			case 0x6A: rotateRightAccumulator(); continue;
			case 0x6B: andRotateRight(fetchImmediate());
				tick(2);
				continue;
			case 0x6C: jumpIndirect();  continue;
			case 0x6D: addWithCarry(readAbsolute());
				tick(4);
				continue;
			case 0x6E: rotateRightMemory(fetchWord());
				tick(6);
				continue;
			// 7X
			case 0x70: branchIfOverflow(); continue;
			case 0x71: addWithCarry(readIndirectIndexed());
				tick(5);
				continue;
			case 0x75: addWithCarry(readZeroPageX());
				tick(4);
				continue;
			case 0x76: rotateRightMemory(zeroPageXAddr());
				tick(6);
				continue;
			case 0x78: setInterruptDisable(); continue;
			case 0x79: addWithCarry(readAbsoluteY());
				tick(4);
				continue;
			case 0x7D: addWithCarry(readAbsoluteX());
				tick(4);
				continue;
			case 0x7E: rotateRightMemory(absoluteXAddr());
				tick(7);
				continue;
			// 8X
			case 0x81: storeAccumulator(indexedIndirectAddr());
				tick(6);
				continue;
			case 0x83: storeAndX(indexedIndirectAddr());
				tick(6);
				continue;
			case 0x84: storeY(fetchZeroPageAddr());
				tick(3);
				continue;
			case 0x85: storeAccumulator(fetchZeroPageAddr());
				tick(3);
				continue;
			case 0x86: storeX(fetchZeroPageAddr());
				tick(3);
				continue;
			case 0x87: storeAndX(fetchZeroPageAddr());
				tick(3);
				continue;
			case 0x8B: andXImmediate(fetchImmediate());
				tick(2);
				continue;
			case 0x8C: storeY(fetchWord());
				tick(4);
				continue;
			case 0x8D: storeAccumulator(fetchWord());
				tick(4);
				continue;
			case 0x88: decrementY();  continue;
			case 0x8A: transferXToAcc(); continue;
			case 0x8E: storeX(fetchWord());
				tick(4);
				continue;
			case 0x8F: storeAndX(fetchWord());
				tick(4);
				continue;
			case 0x90: branchCarryClear();  continue;
			case 0x91: storeAccumulator(indirectIndexedAddr());
				tick(6);
				continue;
			case 0x94: storeY(zeroPageXAddr());
				tick(4);
				continue;
			case 0x95: storeAccumulator(zeroPageXAddr());
				tick(4);
				continue;
			case 0x96: storeX(zeroPageYAddr());
				tick(4);
				continue;
			case 0x98: transferYToAcc(); continue;
			case 0x99: storeAccumulator(absoluteYAddr());
				tick(5);
				continue;
			case 0x9A: transferXToStack(); continue;
			case 0x9D: storeAccumulator(absoluteXAddr());
				tick(5);
				continue;
			// AX
			case 0xA0: loadY(fetchImmediate()); tick(2); continue;
			case 0xA1: loadAccumulator(readIndexedIndirect()); tick(6); continue;
			case 0xA2: loadX(fetchImmediate()); tick(2); continue;
			// unofficial
			case 0xA3: unofficialLoadX(readIndexedIndirect()); 
				tick(6);
				continue;
			case 0xA4: loadY(readZeroPage());
				tick(3);
				continue;
			case 0xA5: loadAccumulator(readZeroPage());
				tick(3);
				continue;
			case 0xA6: loadX(readZeroPage());
				tick(3);
				continue;
			// unofficial
			case 0xA7: unofficialLoadX(readZeroPage());
				tick(3);
				continue;
			case 0xA8: transferAccToY(); continue;
			case 0xA9: loadAccumulator(fetchImmediate());
				tick(2);
				continue;
			case 0xAA: transferAccToX(); continue;
			// Passing programCounter++ hands lxa the operand's own address, so it reads the
			// immediate byte.
			case 0xAB: lxa(programCounter++); 
				  	tick(2);
					continue;
			case 0xAC: loadY(readAbsolute());
				tick(4);
				continue;
			case 0xAD: loadAccumulator(readAbsolute()); 
				tick(4);
				continue;
			case 0xAE: loadX(readAbsolute());
				tick(4);
				continue;
			// unofficial
			case 0xAF: unofficialLoadX(readAbsolute());
				tick(4);
				continue;
			case 0xB0: branchCarrySet();  continue;
			case 0xB1: loadAccumulator(readIndirectIndexed());
				tick(5);
				continue;
			case 0xB3: unofficialLoadX(readIndirectIndexed());
				tick(5);
				continue;
			case 0xB4: loadY(readZeroPageX());
				tick(4);
				continue;
			case 0xB5: loadAccumulator(readZeroPageX());
				tick(4);
				continue;
			case 0xB6: loadX(readZeroPageY()); 
				tick(4);
				continue;
			// unofficial
			case 0xB7: unofficialLoadX(readZeroPageY());
				tick(4);
				continue;
			case 0xB8: clearOverflow(); continue;
			case 0xB9: loadAccumulator(readAbsoluteY());
				tick(4);
				continue;
			case 0xBA: transferStackToX(); continue;
			// unofficial (LAS)
			case 0xBB: loadStackPointerAnd(absoluteYAddr());
				tick(4);
				continue;
			case 0xBC: loadY(readAbsoluteX());
				tick(4);
				continue;
			case 0xBD: loadAccumulator(readAbsoluteX());
				tick(4);
				continue;
			case 0xBE: loadX(readAbsoluteY());
				tick(4);
				continue;
			// unofficial
			case 0xBF: unofficialLoadX(readAbsoluteY());
				tick(4);
				continue;
			// C
			case 0xC0: compareY(fetchImmediate());
				tick(2);
				continue;
			case 0xC1: compareAccumulator(readIndexedIndirect());
				tick(6);
				continue;
			case 0xC4: compareY(readZeroPage());
				tick(3);
				continue;
			case 0xC5: compareAccumulator(readZeroPage());
				tick(3);
				continue;
			case 0xC6: decrementMemory(fetchZeroPageAddr());
				tick(5);
				continue;
			case 0xC8: incrementY();  continue;
			case 0xC9: compareAccumulator(fetchImmediate());
				tick(2);
				continue;
			case 0xCA: decrementX(); continue;
			// unofficial: (A & X) - value, set X
			case 0xCB: andXSubtract(fetchImmediate());
				tick(2);
				continue;
			case 0xCC: compareY(readAbsolute());
				tick(4);
				continue;
			case 0xCD: compareAccumulator(readAbsolute());
				tick(4);
				continue;
			case 0xCE: decrementMemory(fetchWord());
				tick(6);
				continue;
			case 0xD0: branchIfNotEqual();  continue;
			case 0xD1: compareAccumulator(readIndirectIndexed());
				tick(5);
				continue;
			case 0xD5: compareAccumulator(readZeroPageX());
				tick(4);
				continue;
			case 0xD6: decrementMemory(zeroPageXAddr());
				tick(6);
				continue;
			case 0xD8: clearDecimal(); continue;
			case 0xD9: compareAccumulator(readAbsoluteY());
				tick(4);
				continue;
			case 0xDD: compareAccumulator(readAbsoluteX());
				tick(4);
				continue;
			case 0xDE: decrementMemory(absoluteXAddr());
				tick(7);
				continue;
			// E
			case 0xE0: compareX(fetchImmediate());
				tick(2);
				continue;
			case 0xE1: subtractWithCarry(readIndexedIndirect());
				tick(6);
				continue;
			// unofficial
			case 0xE3: incrementSubtract(indexedIndirectAddr()); 
				tick(8);
				continue;
			case 0xE4: compareX(readZeroPage());
				tick(3);
				continue;
			case 0xE5: subtractWithCarry(readZeroPage()); 
				tick(3);
				continue;
			case 0xE6: incrementMemory(fetchZeroPageAddr());
				tick(5);
				continue;
			// unofficial: increment-subtract zero-page
			case 0xE7: incrementSubtract(fetchZeroPageAddr());
				tick(5);
				continue;
			case 0xE8: incrementX(); continue;
			case 0xE9:
			// 0xEB shares the immediate SBC path with 0xE9.
			case 0xEB: subtractWithCarry(fetchImmediate()); 
				tick(2);
				continue;
			case 0xEA: nop(); continue;
			case 0xEC: compareX(readAbsolute());
				tick(4);
				continue;
			case 0xED: subtractWithCarry(readAbsolute());
				tick(4);
				continue;
			case 0xEE: incrementMemory(fetchWord());
				tick(6);
				continue;
			// unofficial EF
			case 0xEF: incrementSubtract(fetchWord());
				tick(6);
				continue;
			case 0xF0: branchIfEqual();  continue;
			case 0xF1: subtractWithCarry(readIndirectIndexed()); 
				tick(5);
				continue;
			// unofficial
			case 0xF3: incrementSubtract(indirectIndexedAddr());
				tick(8);
				continue;
			case 0xF5: subtractWithCarry(readZeroPageX());
				tick(4);
				continue;
			case 0xF6: incrementMemory(zeroPageXAddr()); 
				tick(6);
				continue;
			// unofficial
			case 0xF7: incrementSubtract(zeroPageXAddr());
				tick(6);
				continue;
			case 0xF8: setDecimal(); continue;
			case 0xF9: subtractWithCarry(readAbsoluteY());
				tick(4);
				continue;
			// unofficial
			case 0xFB: incrementSubtract(absoluteYAddr());
				tick(7);
				continue;
			case 0xFD: subtractWithCarry(readAbsoluteX());
				tick(4);
				continue;
			case 0xFE: incrementMemory(absoluteXAddr());  
				tick(7);
				continue;
			// unofficial
			case 0xFF: incrementSubtract(absoluteXAddr());
				tick(7);
				continue;
			case 0x03: shiftLeftOr(indexedIndirectAddr());  
				tick(8);
				continue;
			case 0x07: shiftLeftOr(fetchZeroPageAddr());  
				tick(5);
				continue;
			case 0x0B: andSetCarry(fetchImmediate());  
				tick(2);
				continue;
			case 0x0F: shiftLeftOr(fetchWord()); 
				tick(6);
				continue;
			case 0x13: shiftLeftOr(indirectIndexedAddr());
				tick(8);
				continue;
			case 0x17: shiftLeftOr(zeroPageXAddr());  
				tick(6);
				continue;
			case 0x1B: shiftLeftOr(absoluteYAddr()); 
				tick(7);
				continue;
			case 0x1F: shiftLeftOr(absoluteXAddr()); 
				tick(7);
				continue;
			case 0x23: rotateLeftAndAnd(indexedIndirectAddr()); 
				tick(8);
				continue;
			case 0x27: rotateLeftAndAnd(fetchZeroPageAddr()); 
				tick(5); 
				continue;
			case 0x2F: rotateLeftAndAnd(fetchWord());   
				tick(6);
				continue;
			case 0x33: rotateLeftAndAnd(indirectIndexedAddr()); 
				tick(8); 
				continue;
			case 0x37: rotateLeftAndAnd(zeroPageXAddr());
				tick(6);
				continue;
			case 0x3B: rotateLeftAndAnd(absoluteYAddr()); 
				tick(7);
				continue;
			case 0x3F: rotateLeftAndAnd(absoluteXAddr());   
				tick(7);
				continue;
			case 0x43: shiftRightXor(indexedIndirectAddr()); 
				tick(8);
				continue;
			case 0x47: shiftRightXor(fetchZeroPageAddr());   
				tick(5);
				continue;
			case 0x4F: shiftRightXor(fetchWord());    
				tick(6);
				continue;
			case 0x53: shiftRightXor(indirectIndexedAddr());   
				tick(8);
				continue;
			case 0x57: shiftRightXor(zeroPageXAddr());  
				tick(6);
				continue;
			case 0x5B: shiftRightXor(absoluteYAddr());   
				tick(7);
				continue;
			case 0x5F: shiftRightXor(absoluteXAddr());   
				tick(7);
				continue;
			case 0x63: rotateRightAdd(indexedIndirectAddr()); 
				tick(8);
				continue;
			case 0x67: rotateRightAdd(fetchZeroPageAddr()); 
				tick(5);
				continue;
			case 0x6F: rotateRightAdd(fetchWord()); 
				tick(6);
				continue;
			case 0x73: rotateRightAdd(indirectIndexedAddr()); 
				tick(8);
				continue;
			case 0x77: rotateRightAdd(zeroPageXAddr()); 
				tick(6);
				continue;
			case 0x7B: rotateRightAdd(absoluteYAddr()); 
				tick(7);
				continue;
			case 0x7F: rotateRightAdd(absoluteXAddr());
				tick(7);
				continue;
			case 0x93: storeAndHigh(indirectIndexedAddr()); 
				tick(6);
				continue;
			case 0x97: storeAndX(zeroPageYAddr()); 
				tick(4);
				continue;
			case 0x9B: storeStackAndHigh(absoluteYAddr());   
				tick(5);
				continue;
			case 0x9C: storeYHigh(absoluteXAddr());  
				tick(5);
				continue;
			case 0x9E: storeXHigh(absoluteYAddr()); 
				tick(5);
				continue;
			case 0x9F: storeAndHigh(absoluteYAddr()); 
				tick(5);
				continue;
			case 0xC3: decrementCompare(indexedIndirectAddr());   
				tick(8);
				continue;
			case 0xC7: decrementCompare(fetchZeroPageAddr()); 
				tick(5);
				continue;
			case 0xCF: decrementCompare(fetchWord());   
				tick(6);
				continue;
			case 0xD3: decrementCompare(indirectIndexedAddr());   
				tick(8);
				continue;
			case 0xD7: decrementCompare(zeroPageXAddr());
				tick(6);
				continue;
			case 0xDB: decrementCompare(absoluteYAddr()); 
				tick(7);
				continue;
			case 0xDF: decrementCompare(absoluteXAddr());
				tick(7);
				continue;
			// These opcodes skip their one operand byte without reading it.
			case 0xE2:
			case 0x89:
			case 0x80:
			case 0x82:
			case 0xC2: programCounter++; 
				tick(2); 
				continue;
			case 0x04:
			case 0x44:
			case 0x64: 
				programCounter++; 
				tick(3);
				continue;
			case 0x14:
			case 0x34:
			case 0x54:
			case 0x74:
			case 0xD4:
			case 0xF4: programCounter++; 
				tick(4);
				continue;
			// Skips a two-byte operand without reading memory.
			case 0x0C: programCounter+=2; 
				tick(4);
				continue;
			case 0x1C:
			case 0x3C:
			case 0x5C:
			case 0x7C:
			case 0xDC:
			case 0xFC: programCounter+=2;
				tick(4); 
				continue;
			case 0x2: 
			case 0x12: 
			case 0x22: 
			case 0x32: 
			case 0x42: 
			case 0x52: 
			case 0x62: 
			case 0x72: 
			case 0x92: 
			case 0xB2: 
			case 0xD2: 
			case 0xF2: 
				// Setting cyclesLeft to 0 after jam ends the loop, so a jammed CPU costs 2 cycles
				// per run call.
				jam();
				cyclesLeft = 0;
				continue;
			// Single-byte no-ops charge 2 cycles like 0xEA.
			case 0x1A:
			case 0x3A:
			case 0x5A:
			case 0x7A:
			case 0xDA:
			case 0xFA: 
				nop();
				continue;
			default:
			} 
		}
		// The total counts the IRQ, the stall cycles and every instruction, so it can exceed the
		// request: run(3) reaching a 4-cycle instruction returns 4 and leaves cyclesLeft at -1.
		return ((int) (cycleCount - startCycles));
	}

	// AND a value into the accumulator
	private final void logicalAnd(int byteBits) {
		// Masks the argument to one byte, ANDs it into A and sets N and Z from the result.
		accumulator = accumulator & (byteBits & 0xff);
		updateNZ(accumulator);
	}
	// BIT: Z from A & value, N and V from bits 7 and 6 of the value
	private final void testBits(int value) {
		flagZero = (0 == (value & accumulator));
		flagNegative = (0 != (value & 0x80));
		flagOverflow = (0 != (value & 0x40));
	}
	// arithmetic shift left of the accumulator
	private final void aslAccumulator() {
		// set carry
		flagCarry = (0 != (accumulator & FLAG_NEGATIVE));
		accumulator = (accumulator << LOW_BIT) & 0xff;
		// turn nz or off
		updateNZ(accumulator);
		tick(2);
	}
	// arithmetic shift left of a memory location
	private final void aslMemory(int addr) {
		int value = (nes.readMemory(addr) & 0xff);
		// carry from bit 7
		flagCarry = (0 != (value & FLAG_NEGATIVE));
		int val = (value << LOW_BIT) & 0xff;
		nes.writeMemory(addr, val);
		// turn nz off or on
		updateNZ(val);
	}
	// add with carry
	private final void addWithCarry(int val) {
		// Binary only, with no decimal-mode path. A = 0x50 plus 0x50 with carry clear gives 0xA0:
		// carry clear, overflow set because two positive inputs gave a negative result.
		int result = accumulator + val + (flagCarry ? 1 : 0);

		// after this holds 9-bit value since carry is set if the result is > 8 bits
		flagCarry = (0 != (result & 0x100));
		flagOverflow = (0 != (~(accumulator ^ val) & (accumulator ^ result) & 0x80));                             

		accumulator = result & 0xff;
		updateNZ(accumulator);
	}
	// unofficial: AND, then copy the negative flag into carry
	private final void andSetCarry(int imm) {
		// N is computed first so it can be copied into carry.
		accumulator = accumulator & (imm & 0xff);
		updateNZ(accumulator);
		// copy negative bit into carry
		flagCarry = (flagNegative);
	}
	// unofficial: AND, then shift right with bit 0 going into carry
	private final void andShiftRight(int num) {
		// ANDs with A, moves bit 0 into carry, then shifts the value right into A.
		int value = num & (accumulator & 0xff);
		flagCarry = (0 != (value & LOW_BIT));
		accumulator = (value >> LOW_BIT) & 0xff;
		updateNZ(accumulator);
	}
	// unofficial: AND, then rotate right
	private final void andRotateRight(int num) {
		// and accumulator and store in accumulator
		// shifted right by one bit, and bit 7 gets set to the value of the carry bit 
		accumulator = (((accumulator & (num & 0xff)) >> LOW_BIT)
				| (flagCarry ? FLAG_NEGATIVE : 0));
		// Z,N
		updateNZ(accumulator);
		// carry from bit 6
		flagCarry = (0 != (accumulator & 0x40));
		// overflow from bit 6 xor bit 5
		flagOverflow = (0 != (((accumulator >> 6) ^ (accumulator >> 5)) & 1));
	}
	// Branching
	// Branch if carry flag clear
	private final void branchCarryClear() {
		// Each branch helper passes its flag test to branch, which handles the offset, the cycles
		// and the jump.
		branch(!flagCarry);
	}
	// Branch if carry flag set
	private final void branchCarrySet() {
		branch(flagCarry);                                                               
	}
	// Branch if the zero flag is set
	private final void branchIfEqual() {
		branch(flagZero);
	}
	// Branch if the negative flag is set
	private final void branchIfMinus() {
		branch(flagNegative);
	}
	// Branch if the zero flag is clear
	private final void branchIfNotEqual() {
		branch(!flagZero);
	}
	// Branch if the negative flag is clear
	private final void branchIfPositive() {
		branch(!flagNegative);
	}
	// Branch if the overflow flag is clear
	private final void branchIfNoOverflow() {
		branch(!flagOverflow);
	}
	// Branch if the overflow flag is set
	private final void branchIfOverflow() {
		branch(flagOverflow);
	}

	// =================================================================
	// EXTERNAL INTERFACE
	// Software interface to CPU
	// =================================================================

	public final void reset() {
		// Only the program counter, stack pointer, interrupt mask, held IRQ, stall and jam state
		// are set; A, X, Y, the other flags and cycleCount keep their values. Stall cycles are
		// assigned, not added, so any earlier stall is replaced by 6.
		irqPending = false;
		programCounter = readWord(RESET_VECTOR);
		stackPointer = 0xff;
		flagInterruptDisable = true;
		stallCycles = 6;
		jammed = false;
	}

	/**
	 * Services at once through the NMI vector, ignoring flagInterruptDisable, and adds its 7
	 * cycles as stall for the next run; while jammed the request is dropped.
	 */
	public final void requestNmi() {
		if (false == jammed) {
			serviceInterrupt(NMI_VECTOR);
			stallCycles += 7;	
		}
	}

	/**
	 * When IRQs are enabled, it services at once and charges the 7 cycles as stall. Otherwise it
	 * sets irqPending, which run's start, CLI or RTI can service later; while jammed the request
	 * is dropped.
	 */
	public final void requestIrq() {
		if (false == jammed) {
			if (false == flagInterruptDisable) {
				serviceInterrupt(IRQ_VECTOR);
				stallCycles += IRQ_CYCLES;
			} else {
				irqPending = true;
			}
		}	
	}

	/**
	 * Adds to the stall already owed; run consumes it across as many calls as needed.
	 */
	public final void addStallCycles(int cycles) {
		stallCycles += cycles;
	}
}
