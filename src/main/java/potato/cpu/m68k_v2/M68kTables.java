package potato.cpu.m68k_v2;

import potato.cpu.m68k_v2.op.*;

/**
 * Decode tables of the 68000: masks by size code, cycle tables by addressing mode, and the
 * opcode table that dispatch uses to run the op class of each instruction.
 */
public final class M68kTables {

    /** Indexed by the size code (0 byte, 1 word, 2 long); 0xDEADBEEF marks the invalid code 3. */
    public static final int[] sizeMasks = { 0xFF, 0xFFFF, 0xFFFFFFFF, 0xDEADBEEF };
    /**
     * SIZE_MASKS and operandMasks name the same array as sizeMasks, so a write to one shows in all
     * three.
     */
    public static final int[] SIZE_MASKS = sizeMasks;
    public static final int[] operandMasks = sizeMasks;
    /**
     * The sign bit of each size; there is no entry for size code 3.
     */
    public static final int[] signMasks = { 0x80, 0x8000, 0x80000000 };
    /**
     * MOVE's size field (bits 12-13) to a size code: 01 byte, 11 word, 10 long. 00 is not a MOVE.
     */
    public static final int[] moveSizeMasks = { 3, 0, 2, 1 };

    /**
     * Indexed by opcode & 0x38: the EA mode, the row of the cycle tables below. All mode 7 forms
     * share row 7.
     */
    public static final int[] eaModeIndex = new int[64];
    /**
     * The same array as eaModeIndex.
     */
    public static final int[] EA_MODE_INDEX = eaModeIndex;

    // Base cycles by EA mode. decodeEffectiveAddress already adds the time of the EA itself.
    public static final int[] jsrCycles = { 0, 0, 12, 0, 0, 10, 12, 10 }; // JSR
    /**
     * In each mode, JMP takes 8 cycles less than JSR.
     */
    public static final int[] JMP_CYCLES = { 0, 0, 4, 0, 0, 2, 4, 2 };
    public static final int[] PEA_CYCLES = { 0, 0, 4, 0, 0, 4, 6, 4 }; // PEA
    // LEA is decoded as a long, whose EA time is more than LEA takes.
    public static final int[] leaCycles = { 0, 0, -4, 0, 0, -4, -2, -4 };
    /**
     * The MOVEM base is the same in every mode.
     */
    public static final int[] movemCyclesToReg = { 12, 12, 12, 12, 12, 12, 12, 12 };
    public static final int[] movemCyclesFromReg = { 8, 8, 8, 8, 8, 8, 8, 8 };
    // MOVE takes 4 cycles besides the time of its two EAs.
    public static final int[][] moveCyclesWord = new int[12][9];
    /**
     * 12 rows by 9 columns, each entry set to 4 by the static block.
     */
    public static final int[][] moveCyclesLong = new int[12][9];

    static {
        // Only multiples of 8 are set, the values opcode & 0x38 can take: 0x28 gives mode 5.
        for (int mode = 0; mode < 8; mode++) {
            eaModeIndex[mode << 3] = mode;
        }
        for (int i = 0; i < 12; i++) {
            java.util.Arrays.fill(moveCyclesWord[i], 4);
            java.util.Arrays.fill(moveCyclesLong[i], 4);
        }
    }

    /**
     * These are null until allocated. dispatch reads dispatchTable[opcodeWord], so it needs 65536
     * entries filled by fillDispatchTable first.
     */
    public static int[] opcodeIndexTable, dispatchTable, exceptionVectors;

    // Handler ids: the value of dispatchTable and opcodeIndexTable, and the index into opcodeNames.
    private static final int UNIMPLEMENTED = 0, ORI = 1, ORI_CCR = 2, ANDI = 3, ANDI_CCR = 4,
            ANDI_SR = 5, SUBI = 6, ADDI = 7, EORI = 8, EORI_CCR = 9, EORI_SR = 10, CMPI = 11,
            BIT = 12, MOVE = 13, NEGX = 14, MOVE_FROM_SR = 15, CHK = 16, LEA = 17, MOVE_TO_CCR = 18,
            NOT = 19, MOVE_TO_SR = 20, NBCD = 21, SWAP = 22, PEA = 23, EXT = 24, MOVEM = 25,
            TST = 26, ILLEGAL = 27, TRAP = 28, LINK = 29, MOVE_USP = 30, RESET = 31, NOP = 32,
            STOP = 33, RTE = 34, RTS = 35, TRAPV = 36, RTR = 37, JSR = 38, JMP = 39, DBCC = 40,
            SCC = 41, ADDQ = 42, SUBQ = 43, BRA = 44, BSR = 45, BCC = 46, MOVEQ = 47, DIVU = 48,
            DIVS = 49, SBCD = 50, OR = 51, SUBA = 52, SUB = 53, CMPA = 54, CMPM = 55, EOR = 56,
            MULU = 57, MULS = 58, ADDA = 59, ADD = 60, SHIFT = 61;

    /**
     * In handler id order, so opcodeNames[id] names id.
     */
    public static final String[] opcodeNames = { "unimplemented", "ORI", "ORI to CCR", "ANDI",
            "ANDI to CCR", "ANDI to SR", "SUBI", "ADDI", "EORI", "EORI to CCR", "EORI to SR", "CMPI",
            "BTST/BCHG/BCLR/BSET", "MOVE", "NEGX", "MOVE from SR", "CHK", "LEA", "MOVE to CCR", "NOT",
            "MOVE to SR", "NBCD", "SWAP", "PEA", "EXT", "MOVEM", "TST", "ILLEGAL", "TRAP", "LINK",
            "MOVE USP", "RESET", "NOP", "STOP", "RTE", "RTS", "TRAPV", "RTR", "JSR", "JMP", "DBcc",
            "Scc", "ADDQ", "SUBQ", "BRA", "BSR", "Bcc", "MOVEQ", "DIVU", "DIVS", "SBCD", "OR", "SUBA",
            "SUB", "CMPA", "CMPM", "EOR", "MULU", "MULS", "ADDA", "ADD", "shift/rotate" };

    // Sets of EA modes, in the bits decodeEffectiveAddress checks (Dn 1, An 2, ... #imm 2048).
    private static final int ALL = 0xFFF, DATA = 0xFFD, ALTERABLE = 0x1FF, DATA_ALTERABLE = 0x1FD,
            MEMORY_ALTERABLE = 0x1FC, CONTROL = 0x7E4, BTST_IMMEDIATE = 0x7FD, MOVEM_TO_MEMORY = 0x1F4,
            MOVEM_TO_REGS = 0x7EC;

    // ORI, ANDI, SUBI, ADDI, (static bit ops), EORI, CMPI by bits 9-11 of line 0
    private static final int[] IMMEDIATES = { ORI, ANDI, SUBI, ADDI, BIT, EORI, CMPI, UNIMPLEMENTED };
    // 0x4E70-0x4E77, the rest of 0x4E70-0x4E7F is not a 68000 opcode
    private static final int[] MISC = { RESET, NOP, STOP, RTE, UNIMPLEMENTED, RTS, TRAPV, RTR };

    /**
     * table needs 65536 entries, one per opcode word.
     */
    public static void fillOpcodeIndex(int[] table) {
        for (int op = 0; op < 0x10000; op++) {
            table[op] = classify(op);
        }
    }

    public static void fillDispatchTable(int[] table) {
        // The dispatch table holds the same handler ids as the opcode index.
        fillOpcodeIndex(table);
    }

    /** Vector n is read from address 4n. */
    public static void fillExceptionVectors(int[] table) {
        for (int i = 0; i < table.length; i++) {
            table[i] = i << 2;
        }
    }

    /** True when the EA field in bits 0-5 of ea names a mode of the set. */
    private static boolean ea(int ea, int modes) {
        // Mode 7 uses its register field too: 0 abs.W, 1 abs.L, 2 d16(PC), 3 d8(PC,Xn) and 4 #imm
        // give bits 7-11. Fields 5-7 give bits 12-14 and are never valid; 0x3C is #imm, bit 11.
        int mode = (ea >> 3) & 7;
        int bit = mode < 7 ? mode : 7 + (ea & 7);
        return bit < 12 && ((modes >> bit) & 1) != 0;
    }

    private static int when(boolean valid, int id) {
        return valid ? id : UNIMPLEMENTED;
    }

    private static int classify(int op) {
        // size is bits 6-7 and reg bits 9-11, read the same way for every line.
        int size = (op >> 6) & 3;
        int reg = (op >> 9) & 7;
        switch (op >> 12) {
            case 0x0:
                if ((op & 0x100) != 0) { // BTST/BCHG/BCLR/BSET Dn,<ea>; mode 1 is MOVEP
                    // BTST (size 0) may also read PC-relative and immediate EAs, while BCHG, BCLR
                    // and BSET need data alterable ones. An (mode 1) is in neither set.
                    return when(ea(op, size == 0 ? DATA : DATA_ALTERABLE), BIT);
                }
                // These five take #imm as their EA, which the checks below reject, so they are
                // matched first.
                switch (op) {
                    case 0x003C: return ORI_CCR;
                    case 0x023C: return ANDI_CCR;
                    case 0x027C: return ANDI_SR;
                    case 0x0A3C: return EORI_CCR;
                    case 0x0A7C: return EORI_SR;
                }
                // Here the bit number is in an extension word, and BTST cannot name An or an
                // immediate EA.
                if (reg == 4) { // BTST/BCHG/BCLR/BSET #n,<ea>
                    return when(ea(op, size == 0 ? BTST_IMMEDIATE : DATA_ALTERABLE), BIT);
                }
                // reg picks the op: reg 4 never reaches here and reg 7 is none of them. Size 3 is
                // not a size.
                return when(size != 3 && ea(op, DATA_ALTERABLE), IMMEDIATES[reg]);
            case 0x1:
            case 0x2:
            case 0x3: // the destination has its mode in bits 6-8 and its register in bits 9-11
                return when(ea(op, (op >> 12) == 1 ? DATA : ALL)
                        && ea((op >> 3) & 0x38 | reg, DATA_ALTERABLE), MOVE);
            case 0x4:
                return classifyLine4(op, size, reg);
            case 0x5:
                if (size == 3) {
                    // Size 3: mode 1 is DBcc, whose register field names the Dn counter; the rest
                    // are Scc.
                    return (op & 0x38) == 8 ? DBCC : when(ea(op, DATA_ALTERABLE), SCC);
                }
                // Byte ADDQ and SUBQ cannot use An.
                return when(ea(op, size == 0 ? DATA_ALTERABLE : ALTERABLE), (op & 0x100) != 0 ? SUBQ : ADDQ);
            case 0x6:
                // Bits 8-11 are the condition; 0 and 1, always true and always false, are BRA and
                // BSR.
                switch ((op >> 8) & 15) {
                    case 0: return BRA;
                    case 1: return BSR;
                    default: return BCC;
                }
            case 0x7:
                // MOVEQ needs bit 8 clear.
                return when((op & 0x100) == 0, MOVEQ);
            case 0x8:
                if (size == 3) {
                    return when(ea(op, DATA), (op & 0x100) != 0 ? DIVS : DIVU);
                }
                // Bit 8 with mode 0 or 1: SBCD Dy,Dx or -(Ay),-(Ax).
                if ((op & 0x1F0) == 0x100) {
                    return SBCD;
                }
                // <ea>,Dn (bit 8 clear) reads data EAs; Dn,<ea> writes memory alterable ones.
                return when(ea(op, (op & 0x100) != 0 ? MEMORY_ALTERABLE : DATA), OR);
            case 0x9:
            case 0xD: { // mode 0/1 with bit 8 set is SUBX/ADDX
                boolean sub = (op >> 12) == 9;
                if (size == 3) {
                    // Size 3 is SUBA or ADDA, which take any source.
                    return when(ea(op, ALL), sub ? SUBA : ADDA);
                }
                // Byte reads exclude An; Dn,<ea> (bit 8) needs a memory alterable EA.
                int modes = (op & 0x100) != 0 ? MEMORY_ALTERABLE : size == 0 ? DATA : ALL;
                return when(ea(op, modes), sub ? SUB : ADD);
            }
            case 0xB: // CMP (bit 8 clear) has no op class
                if (size == 3) {
                    return when(ea(op, ALL), CMPA);
                }
                if ((op & 0x100) == 0) {
                    return UNIMPLEMENTED;
                }
                // Mode 1 with bit 8 set is CMPM; other EAs are EOR Dn,<ea>.
                return (op & 0x38) == 8 ? CMPM : when(ea(op, DATA_ALTERABLE), EOR);
            case 0xC: // AND, ABCD and EXG have no op class
                // Only MULU and MULS (size 3) are classified; bit 8 picks MULS.
                return when(size == 3 && ea(op, DATA), (op & 0x100) != 0 ? MULS : MULU);
            case 0xE: // memory forms shift a word by one; bit 11 set there is not a 68000 opcode
                // Sizes 0-2 are register shifts and always pass; size 3 is the memory form.
                return when(size != 3 || ((op & 0x800) == 0 && ea(op, MEMORY_ALTERABLE)), SHIFT);
            default: // lines A and F
                return UNIMPLEMENTED;
        }
    }

    private static int classifyLine4(int op, int size, int reg) {
        if ((op & 0x100) != 0) {
            // Bit 8 set: size 2 is CHK.W and size 3 LEA; sizes 0 and 1 are not classified.
            return size == 2 ? when(ea(op, DATA), CHK) : when(size == 3 && ea(op, CONTROL), LEA);
        }
        switch (reg) {
            case 0:
                // Size 3 is MOVE from SR; sizes 0-2 are NEGX.
                return when(ea(op, DATA_ALTERABLE), size == 3 ? MOVE_FROM_SR : NEGX);
            case 2: // NEG has no op class
                return when(size == 3 && ea(op, DATA), MOVE_TO_CCR);
            case 3:
                return size == 3 ? when(ea(op, DATA), MOVE_TO_SR) : when(ea(op, DATA_ALTERABLE), NOT);
            case 4:
                if (size == 0) {
                    return when(ea(op, DATA_ALTERABLE), NBCD);
                }
                // Mode 0: size 1 is SWAP, sizes 2-3 are EXT.W and EXT.L.
                if ((op & 0x38) == 0) {
                    return size == 1 ? SWAP : EXT;
                }
                // Otherwise size 1 is PEA, and sizes 2-3 are MOVEM from registers to memory.
                return when(ea(op, size == 1 ? CONTROL : MOVEM_TO_MEMORY), size == 1 ? PEA : MOVEM);
            case 5: // TAS has no op class
                // 0x4AFC has size 3 and would fall to the TST check, which rejects it.
                if (op == 0x4AFC) {
                    return ILLEGAL;
                }
                return when(size != 3 && ea(op, DATA_ALTERABLE), TST);
            case 6:
                // MOVEM from memory to registers; size 2 is word, size 3 long.
                return when(size >= 2 && ea(op, MOVEM_TO_REGS), MOVEM);
            case 7:
                // 0x4E80-0x4EFF: JSR (size 2) and JMP (size 3).
                if (size >= 2) {
                    return when(ea(op, CONTROL), size == 2 ? JSR : JMP);
                }
                if (size == 0) {
                    return UNIMPLEMENTED;
                }
                // 0x4E40-0x4E7F, by the low six bits: 0x4E40-0x4E4F TRAP #n, 0x4E50-0x4E57 LINK,
                // 0x4E60-0x4E6F MOVE USP and 0x4E70-0x4E77 MISC.
                int low = op & 0x3F;
                if (low < 0x10) {
                    return TRAP;
                }
                if (low < 0x20) { // UNLK (0x4E58-0x4E5F) has no op class
                    return when(low < 0x18, LINK);
                }
                return low < 0x30 ? MOVE_USP : when(low < 0x38, MISC[low & 7]);
            default: // CLR has no op class
                return UNIMPLEMENTED;
        }
    }

    /**
     * Runs the op of opcodeWord and adds its base cycles. Returns -1 when it is done, or the code
     * decodeAndExecute takes the exception for.
     */
    public static int dispatch(M68kCpu cpu, int opcodeWord) {
        final int op = opcodeWord;
        // The id from classify selects the handler; a return other than -1 is a code for
        // decodeAndExecute, not a cycle count.
        switch (dispatchTable[op]) {
            case ORI: cpu.cycles += OrImmediate.cycles(op); return OrImmediate.execute(cpu);
            case ORI_CCR: cpu.cycles += OrToStatus.cycles(); return OrToStatus.execute(cpu);
            case ANDI: cpu.cycles += And.cyclesFor(op); return And.execute(cpu);
            case ANDI_CCR: cpu.cycles += AndCcr.getCycles(); return AndCcr.execute(cpu);
            case ANDI_SR: cpu.cycles += AndiToSr.getCycles(); return AndiToSr.execute(cpu);
            case SUBI: cpu.cycles += SubImmediate.getCycles(op); return SubImmediate.execute(cpu);
            case ADDI: cpu.cycles += AddImmediate.cyclesFor(op); return AddImmediate.execute(cpu);
            case EORI: cpu.cycles += ExclusiveOr.cyclesFor(op); return ExclusiveOr.execute(cpu);
            case EORI_CCR: cpu.cycles += EorCcr.getCycles(); return EorCcr.execute(cpu);
            case EORI_SR: cpu.cycles += ExclusiveOrSr.getCycles(); return ExclusiveOrSr.execute(cpu);
            case CMPI: cpu.cycles += CompareImmediate.cyclesFor(op); return CompareImmediate.execute(cpu);
            case BIT: cpu.cycles += BitOp.cycles(op); return BitOp.execute(cpu);
            case MOVE: cpu.cycles += Move.getEaCycles(op); return Move.execute(cpu);
            case NEGX: cpu.cycles += NegateExtended.cyclesFor(op); return NegateExtended.execute(cpu);
            case MOVE_FROM_SR: cpu.cycles += MoveFromStatus.cycles(op); return MoveFromStatus.execute(cpu);
            case CHK: return chk(cpu, op);
            case LEA: cpu.cycles += Lea.getEaCycles(op); return Lea.execute(cpu);
            case MOVE_TO_CCR: cpu.cycles += MoveToCcr.cycles(); return MoveToCcr.execute(cpu);
            case NOT: cpu.cycles += Not.cycles(op); return Not.execute(cpu);
            case MOVE_TO_SR: cpu.cycles += MoveToSr.getCycles(); return MoveToSr.execute(cpu);
            case NBCD: cpu.cycles += NegateDecimal.cycles(op); return NegateDecimal.execute(cpu);
            case SWAP: cpu.cycles += Swap.cycles(); return Swap.execute(cpu);
            case PEA: cpu.cycles += Pea.cyclesFor(op); return Pea.execute(cpu);
            case EXT: cpu.cycles += ExtOps.baseCycles(); return ExtOps.execute(cpu);
            case MOVEM: cpu.cycles += Movem.getEaCycles(op); return Movem.execute(cpu);
            case TST: cpu.cycles += Tst.cycles(op); return Tst.execute(cpu);
            // ILLEGAL and TRAP add no cycles here and return their codes at once.
            case ILLEGAL: return 4;
            case TRAP: return 7;
            case LINK: cpu.cycles += Link.getCycles(); return Link.execute(cpu);
            case MOVE_USP: cpu.cycles += MoveUsp.getCycles(); return MoveUsp.execute(cpu);
            case RESET: // resets the devices only, the CPU goes on
                // In user mode it returns code 2 before any cycles are counted.
                if (!cpu.supervisorFlag) {
                    return 2;
                }
                cpu.cycles += Reset.cycles();
                return -1;
            case NOP: cpu.cycles += Nop.getCycles(); return -1;
            case STOP: cpu.cycles += Stop.getCycles(); return Stop.execute(cpu);
            case RTE: cpu.cycles += ReturnFromException.cycles(); return ReturnFromException.execute(cpu);
            case RTS: cpu.cycles += ReturnSubroutine.getCycles(); return ReturnSubroutine.execute(cpu);
            // Four cycles whether or not it traps; code 6 only when V is set.
            case TRAPV: cpu.cycles += 4; return cpu.overflowFlag ? 6 : -1;
            case RTR: cpu.cycles += ReturnRestoreCcr.getCycles(); return ReturnRestoreCcr.execute(cpu);
            case JSR: cpu.cycles += Jsr.getEaCycles(op); return Jsr.execute(cpu);
            case JMP: cpu.cycles += JumpTo.cyclesFor(op); return JumpTo.execute(cpu);
            case DBCC: cpu.cycles += DecrementBranch.getCycles(); return DecrementBranch.execute(cpu);
            case SCC: cpu.cycles += SccOps.baseCycles(); return SccOps.execute(cpu);
            case ADDQ: cpu.cycles += AddQuick.cycles(op); return AddQuick.execute(cpu);
            case SUBQ: cpu.cycles += SubQuick.cycles(op); return SubQuick.execute(cpu);
            case BRA: cpu.cycles += Bra.getCycles(); return Bra.execute(cpu);
            case BSR: cpu.cycles += Bsr.getCycles(); return Bsr.execute(cpu);
            case BCC: cpu.cycles += Branch.getCycles(); return Branch.execute(cpu);
            case MOVEQ: cpu.cycles += Moveq.getCycles(); return Moveq.execute(cpu);
            case DIVU: cpu.cycles += DivideUnsigned.cycles(); return DivideUnsigned.execute(cpu);
            case DIVS: cpu.cycles += DivideSigned.getCycles(); return DivideSigned.execute(cpu);
            case SBCD: cpu.cycles += SubDecimal.cycles(op); return SubDecimal.execute(cpu);
            case OR: cpu.cycles += Or.cycles(op); return Or.execute(cpu);
            case SUBA: cpu.cycles += SubAddress.getEaCycles(op); return SubAddress.execute(cpu);
            case SUB: cpu.cycles += SubFromDataReg.cyclesFor(op); return SubFromDataReg.execute(cpu);
            case CMPA: cpu.cycles += CompareReg.getCycles(); return CompareReg.execute(cpu);
            case CMPM: cpu.cycles += Cmpm.getEaCycles(op); return Cmpm.execute(cpu);
            case EOR: cpu.cycles += Eor.getEaCycles(op); return Eor.execute(cpu);
            case MULU: cpu.cycles += Mulu.getCycles(); return Mulu.execute(cpu);
            case MULS: cpu.cycles += Muls.getCycles(); return Muls.execute(cpu);
            case ADDA: cpu.cycles += AddAddress.cyclesFor(op); return AddAddress.execute(cpu);
            case ADD: cpu.cycles += Add.getEaCycles(op); return Add.execute(cpu);
            case SHIFT: cpu.cycles += ShiftRotate.cycles(op); return ShiftRotate.execute(cpu);
            // UNIMPLEMENTED and any id without a case.
            default: return M68kCpu.UNIMPLEMENTED_SENTINEL;
        }
    }

    /** CHK <ea>,Dn: traps (code 3) when the word in Dn is below 0 or above the bound. */
    private static int chk(M68kCpu cpu, int op) {
        // 10 base cycles; decodeEffectiveAddress adds the EA time.
        cpu.cycles += 10;
        cpu.decodeEffectiveAddress(op, 1, DATA);
        // The bound and Dn are both signed words, and the upper half of Dn is ignored: Dn
        // 0x0001FFFF reads as -1 and traps.
        final int bound = (short) cpu.readEffectiveAddress(1);
        final int value = (short) cpu.dataRegisters[(op >> 9) & 7];
        if (value >= 0 && value <= bound) {
            return -1;
        }
        // N is set below 0 and cleared above the bound; the other flags are left unchanged here.
        cpu.negativeFlag = value < 0;
        return 3;
    }
}
