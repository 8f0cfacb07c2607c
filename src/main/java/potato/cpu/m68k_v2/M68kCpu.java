/*
 * Emulates a 68000-family processor whose memory accesses all go through a PotatoGEN bus with
 * 24-bit addresses. execute spends a cycle budget: before each fetch it takes the highest pending
 * interrupt above the mask, then hands the opcode with this object to M68kTables.dispatch and
 * passes any result but -1 to decodeAndExecute for exceptions and STOP. decodeEffectiveAddress
 * stores an operand location in the ea* fields, which readEffectiveAddress, writeEffectiveAddress
 * and getEffectiveAddress then use. Address errors, illegal modes and several exceptions print
 * diagnostics and end the process.
 */
package potato.cpu.m68k_v2;

import java.io.IOException;

import potato.cpu.Cpu;
import potato.driver.PotatoGEN;
import potato.system.Saveable;
import potato.system.StateReader;
import potato.system.StateWriter;

public final class M68kCpu implements Cpu, Saveable {
    // the machine driver, through which all memory accesses go
    public PotatoGEN bus;
    private CpuListener listener = null;

    /**
     * Static, so they are shared by every instance; each constructor call allocates new tables in
     * M68kTables and points these at them, replacing the tables earlier instances used.
     */
    private static int[] opcodeIndex, exceptionTable;
    /**
     * Indexed by the size code 0 byte, 1 word, 2 long; these references are copied from M68kTables
     * when the class is initialised, not by the constructor.
     */
    private static int[] sizeMasks = M68kTables.sizeMasks;
    private static int[] signMasks = M68kTables.signMasks;
    /**
     * Maps an interrupt level n to bit n-1 of pendingInterrupts, so level 3 is 4 and level 7 is
     * 64; level 0 maps to no bit, so it can never become pending.
     */
    private static final int[] interruptBits = { 0, 1, 2, 4, 8, 16, 32, 64 };

    /**
     * Flag bits in the low byte of the status register as built by getStatusRegister; for example
     * X and Z set together give 0x14.
     */
    public static final int CCR_CARRY = 1 << 0;
    public static final int CCR_OVERFLOW = 1 << 1;
    public static final int CCR_ZERO = 1 << 2;
    public static final int CCR_NEGATIVE = 1 << 3;
    public static final int CCR_EXTEND = 1 << 4;

    /**
     * Supervisor is bit 13 and trace bit 15, while the three-bit interrupt mask sits in bits 8 to
     * 10 as SR_INTERRUPT_MASK shows.
     */
    public static final int SR_SUPERVISOR = 1 << 13;
    public static final int SR_TRACE = 1 << 15;
    public static final int SR_INTERRUPT_MASK = 0x700;

    public static final int BYTE_MASK = 0xFF;
    public static final int WORD_MASK = 0xFFFF;
    public static final int ALL_BITS_SET = 0xFFFFFFFF;
    /**
     * The bus sees only the low 24 bits of an address, so a sign-extended absolute short
     * 0xFFFF8000 reaches the bus as 0xFF8000.
     */
    public static final int ADDRESS_MASK_24 = 0xFFFFFF;

    public static final int OP_FIELD_8 = 8;
    public static final int OP_FIELD_9 = 9;

    // Sets of EA modes allowed by decodeEffectiveAddress, made of the AA_VALID_* bits below.
    public static final int DATA_MODES = 4093;
    /**
     * Each value is a sum of AA_VALID_* bits: 4095 allows all twelve modes, 4093 drops address
     * register direct, 4092 drops both register direct modes, 2020 is indirect, displacement,
     * index, both absolute and both PC-relative modes, 511 keeps the low nine bits, and 509, 508
     * and 484 are 511 without address register direct, without both register modes, or with only
     * its control modes.
     */
    public static final int MEMORY_MODES = 4092;
    public static final int CONTROL_MODES = 2020;
    public static final int ALTERABLE_MODES = 511;
    public static final int ALL_MODES = 4095;
    public static final int DATA_ALTERABLE_MODES = 509;
    public static final int MEMORY_ALTERABLE_MODES = 508;
    public static final int CONTROL_ALTERABLE_MODES = 484;

    /**
     * Returned by writeMemory after a completed write.
     */
    public static final int NO_VALUE = -1;

    public static final int OPERAND_CODE_1 = 1;
    public static final int OPERAND_CODE_2 = 2;
    public static final int OPERAND_CODE_3 = 3;
    public static final int OPERAND_CODE_4 = 4;
    public static final int OPERAND_CODE_5 = 5;
    public static final int OPERAND_CODE_6 = 6;
    public static final int OPERAND_CODE_7 = 7;
    public static final int OPERAND_CODE_8 = 8;

    public static final int ERROR_RESULT = 0xDEADBEEF;
    /**
     * Dispatch result that decodeAndExecute reports as an unimplemented instruction before ending
     * the process.
     */
    public static final int UNIMPLEMENTED_SENTINEL = 0xBEEFDEAD;

    // Opcode field masks
    public static final int OPCODE_GROUP_MASK = 0xF000;
    /**
     * The mode field is bits 3 to 5 and the register field bits 0 to 2; for example 0x18 selects
     * mode 3 with register 0.
     */
    public static final int EA_MODE_MASK = 0x0038;
    public static final int REG_MASK = 0x0007;
    public static final int LOW_WORD_MASK = 0xFFFF;

    public static final int ZERO = 0;

    // Nibbles for opcode decoding
    private static final int NIBBLE_0 = 0;
    private static final int NIBBLE_1 = 1;
    private static final int NIBBLE_2 = 2;
    private static final int NIBBLE_3 = 3;
    private static final int NIBBLE_4 = 4;
    private static final int NIBBLE_5 = 5;
    private static final int NIBBLE_6 = 6;
    private static final int NIBBLE_7 = 7;
    private static final int NIBBLE_8 = 8;
    private static final int NIBBLE_9 = 9;
    private static final int OPCODE_LINE_A = 10;
    private static final int NIBBLE_11 = 11;
    private static final int NIBBLE_12 = 12;
    private static final int NIBBLE_13 = 13;
    private static final int NIBBLE_14 = 14;
    private static final int OPCODE_LINE_F = 15;

    // EA_KIND_* constants
    public static final int EA_KIND_MEMORY = 0;
    public static final int EA_KIND_ADDRESS_REG = 1;
    public static final int EA_KIND_DATA_REG = 2;
    public static final int EA_KIND_IMMEDIATE = 3;

    // exception groups handled by takeException
    private static final int EXCEPTION_GROUP_0 = 0;
    private static final int EXCEPTION_GROUP_1 = 1;
    public static final int EXCEPTION_GROUP_2 = 2;
    private static final int EXCEPTION_GROUP_3 = 3;

    // effective address modes (bits 3..5 of the opcode)
    public static final int EA_MODE_DATA_REG = 0;
    public static final int EA_MODE_ADDR_REG = 1;
    private static final int EA_MODE_ADDR_INDIRECT = 2;
    private static final int EA_MODE_ADDR_INDIRECT_POST = 3;
    private static final int EA_MODE_ADDR_INDIRECT_PRE = 4;
    private static final int EA_MODE_ADDR_REG_DISPLACEMENT = 5;
    private static final int EA_MODE_ADDR_REG_INDEX = 6;
    private static final int MODE_EXTENDED = 7;

    // register field values for the extended mode
    private static final int MODE_ABSOLUTE_SHORT = 0;
    private static final int MODE_ABSOLUTE_LONG = 1;
    private static final int MODE_PC_DISPLACEMENT = 2;
    private static final int MODE_PC_DISPLACEMENT_INDEX = 3;
    private static final int MODE_IMMEDIATE = 4;

    // bits of the set of addressing modes allowed for an opcode
    private static final int AA_VALID_DATA_REG = 1;
    private static final int AA_VALID_ADDR_REG = 2;
    private static final int AA_VALID_ADDR_INDIRECT = 4;
    private static final int AA_VALID_ADDR_INDIRECT_POST = 8;
    private static final int AA_VALID_ADDR_INDIRECT_PRE = 16;
    private static final int AA_VALID_ADDR_REG_DISPLACEMENT = 32;
    private static final int AA_VALID_ADDR_REG_INDEX = 64;
    private static final int AA_VALID_ABSOLUTE_SHORT = 128;
    private static final int AA_VALID_ABSOLUTE_LONG = 256;
    private static final int AA_VALID_PC_DISPLACEMENT = 512;
    private static final int AA_VALID_PC_DISPLACEMENT_INDEX = 1024;
    private static final int AA_VALID_IMMEDIATE = 2048;

    /**
     * addressRegisters has nine slots: 0 to 6 are A0 to A6, 7 is the user stack pointer and 8 the
     * supervisor stack pointer; resolveAddressRegister picks 7 or 8 for register 7 from
     * supervisorFlag.
     */
    public int addressRegisters[], dataRegisters[];
    /**
     * After each fetch pc and instructionPc both hold the address just past the opcode word, and
     * pc then moves on over extension words; cycles counts up from minus the budget toward zero.
     */
    public int pc, interruptMask, instructionPc, cycles, opcode;
    public boolean extendFlag, negativeFlag, carryFlag, overflowFlag,
            zeroFlag, traceFlag, supervisorFlag;
    /**
     * Set by the STOP case of decodeAndExecute and cleared by enterException; while it is set
     * execute runs no instructions.
     */
    public boolean stopped = false;
    // indicates : stop has been encountered, remain "stuck" in exec.
    private boolean longPreDecrementFlag = false;
    /**
     * Last level given to setInterruptLevel; starting at 7 means a first call with level 7 is not
     * seen as a change to 7.
     */
    private int interruptLevel = 7;
    /**
     * One bit per pending level, laid out by interruptBits; execute takes the highest set level
     * when it is above interruptMask, and enterException clears that level's bit.
     */
    public int pendingInterrupts = 0;

    /**
     * Mode field of the most recent decodeEffectiveAddress call, read by the next call's long
     * predecrement check.
     */
    private int lastEaMode = 0;
    /**
     * Holds one of the EA_KIND_* values set by decodeEffectiveAddress; it selects how
     * readEffectiveAddress and writeEffectiveAddress reach the operand.
     */
    public int eaKind = 0; // the EA kind of operand
    private int eaRegister = 0;
    /**
     * Operand address from the last decode, not masked to 24 bits here; readMemory and writeMemory
     * mask it on use. For an immediate operand it is the address of the immediate data.
     */
    public int eaAddress = 0;
    /**
     * Immediate value read by the last decode in immediate mode, returned unchanged by
     * readEffectiveAddress.
     */
    private int eaImmediate = 0;
    boolean spareFlag;

    /**
     * Reads fields in exactly the order saveState writes them; adding or moving a field must be
     * done in both methods, or every later value lands in the wrong field. The register arrays are
     * passed to readIntArray as they are rather than replaced.
     */
    public final void loadState(StateReader reader) throws IOException {
        reader.readIntArray(addressRegisters);
        reader.readIntArray(dataRegisters);
        this.pc = reader.readInt();
        this.interruptMask = reader.readInt();
        this.instructionPc = reader.readInt();
        this.cycles = reader.readInt();
        this.opcode = reader.readInt();
        this.extendFlag = reader.readBoolean();
        this.negativeFlag = reader.readBoolean();
        this.carryFlag = reader.readBoolean();
        this.overflowFlag = reader.readBoolean();
        this.zeroFlag = reader.readBoolean();
        this.traceFlag = reader.readBoolean();
        this.supervisorFlag = reader.readBoolean();
        this.stopped = reader.readBoolean();
        this.longPreDecrementFlag = reader.readBoolean();
        this.interruptLevel = reader.readInt();
        this.pendingInterrupts = reader.readInt();
        this.lastEaMode = reader.readInt();
        this.eaKind = reader.readInt();
        this.eaRegister = reader.readInt();
        this.eaAddress = reader.readInt();
        this.eaImmediate = reader.readInt();
    }

    /**
     * Writes the CPU state in the order loadState reads it; bus, listener and spareFlag are not
     * part of the snapshot.
     */
    public final void saveState(StateWriter writer) throws IOException {
        writer.writeIntArray(addressRegisters);
        writer.writeIntArray(dataRegisters);
        writer.writeInt(this.pc);
        writer.writeInt(this.interruptMask);
        writer.writeInt(this.instructionPc);
        writer.writeInt(this.cycles);
        writer.writeInt(this.opcode);
        writer.writeBoolean(this.extendFlag);
        writer.writeBoolean(this.negativeFlag);
        writer.writeBoolean(this.carryFlag);
        writer.writeBoolean(this.overflowFlag);
        writer.writeBoolean(this.zeroFlag);
        writer.writeBoolean(this.traceFlag);
        writer.writeBoolean(this.supervisorFlag);
        writer.writeBoolean(this.stopped);
        writer.writeBoolean(this.longPreDecrementFlag);
        writer.writeInt(this.interruptLevel);
        writer.writeInt(this.pendingInterrupts);
        writer.writeInt(this.lastEaMode);
        writer.writeInt(this.eaKind);
        writer.writeInt(this.eaRegister);
        writer.writeInt(this.eaAddress);
        writer.writeInt(this.eaImmediate);
    }

    /**
     * Builds the decoding tables before any instruction can run: 65536-entry opcode index and
     * dispatch tables and a 64-entry exception vector table are allocated in M68kTables and
     * filled, and the static opcodeIndex and exceptionTable fields are pointed at them.
     * addressRegisters gets a ninth slot for the supervisor stack pointer.
     */
    public M68kCpu(PotatoGEN bus) {
        this.bus = bus;
        M68kTables.opcodeIndexTable = new int[0x10000];
        M68kTables.dispatchTable = new int[0x10000];
        opcodeIndex = M68kTables.opcodeIndexTable;
        M68kTables.exceptionVectors = new int[64];
        M68kTables.fillOpcodeIndex(M68kTables.opcodeIndexTable);
        exceptionTable = M68kTables.exceptionVectors;
        M68kTables.fillExceptionVectors(exceptionTable);
        M68kTables.fillDispatchTable(M68kTables.dispatchTable);
        dataRegisters = new int[8];
        addressRegisters = new int[9];
        for (int i = 0; i < 8; i++) {
            dataRegisters[i] = addressRegisters[i] = 0;
        }
        System.out.println("M68k created");
        System.out.flush();
    }

    /**
     * Puts the CPU in supervisor mode with all interrupts masked and the condition flags clear,
     * then loads the supervisor stack pointer from the long at address 0 and the program counter
     * from the long at address 4, so the bus must already map those addresses. traceFlag and
     * stopped are left as they were.
     */
    public final void reset() {
        supervisorFlag = true;
        zeroFlag = false;
        overflowFlag = false;
        negativeFlag = false;
        carryFlag = false;
        extendFlag = false;
        // With mask 7 only a change to level 7 in setInterruptLevel starts an exception, since
        // execute needs a pending level above 7 and the highest level that can be pending is 7.
        interruptMask = 7;
        // initial supervisor stack pointer
        addressRegisters[8] = readMemory(0, 2);
        // initial program counter from the reset vector
        instructionPc = pc = readMemory(4, 2);
        System.out.println("M68k reset, PC Read=0x" + Integer.toHexString(pc));
    }

    public final int lookupRegister(String r) {
        return 0;
    }

    public final void start() {
        reset();
        System.out.println("M68k start");
    }

    public final void stop() {
        System.out.println("M68k stop");
    }

    private void setListener(CpuListener l) {
        this.listener = l;
    }

    // called when some external interrupt source wants to talk to the 68k
    public final void setInterruptLevel(int level) {
        // Level 7 is taken only on a change from another level to 7, ignoring the mask; for any
        // other call the level's bit is recorded and taken at once if above interruptMask. For
        // example with mask 3, level 5 enters the exception now while level 2 stays pending until
        // the mask drops below 2. level must be 0 to 7, as it indexes interruptBits.
        int previousLevel = interruptLevel;

        interruptLevel = level;
        if ((previousLevel != 7) && (interruptLevel == 7)) {
            // a transition to level 7 is taken regardless of the mask
            enterException(7);
            return;
        }
        // Recorded even while masked, so execute takes it once the mask drops.
        pendingInterrupts |= interruptBits[interruptLevel];
        if (interruptLevel > interruptMask) {
            enterException(interruptLevel);
        }
    }

    @SuppressWarnings("unused")
    private void clearInterruptPending(int level) {
        // Level 0 has no bit, so clearing it changes nothing.
        pendingInterrupts &= ~interruptBits[level];
    }

    public final int getStatusRegister() {
        int sr = 0;

        // Packs the mask into bits 8 to 10 and ORs in the S, T and condition bits; for example
        // mask 7 in supervisor mode with only Z set gives 0x2704.
        sr = (interruptMask & 7) << 8;
        if (supervisorFlag) {
            sr |= SR_SUPERVISOR;
        }
        if (traceFlag) {
            sr |= SR_TRACE;
        }

        if (extendFlag) {
            sr |= CCR_EXTEND;
        }
        if (zeroFlag) {
            sr |= CCR_ZERO;
        }
        if (negativeFlag) {
            sr |= CCR_NEGATIVE;
        }
        if (carryFlag) {
            sr |= CCR_CARRY;
        }
        if (overflowFlag) {
            sr |= CCR_OVERFLOW;
        }
        return sr;
    }

    public final void setStatusRegister(int sr) {
        // Inverse of getStatusRegister: each flag comes from its own bit and every other bit of sr
        // is ignored, so 0x2704 restores mask 7, supervisor mode and Z only.
        interruptMask = (sr >> 8) & 0x7;
        supervisorFlag = ((sr & SR_SUPERVISOR) != 0);
        traceFlag = ((sr & SR_TRACE) != 0);
        extendFlag = ((sr & CCR_EXTEND) != 0);
        zeroFlag = ((sr & CCR_ZERO) != 0);
        negativeFlag = ((sr & CCR_NEGATIVE) != 0);
        overflowFlag = ((sr & CCR_OVERFLOW) != 0);
        carryFlag = ((sr & CCR_CARRY) != 0);
    }

    private final void enterException(int level) {
        // Builds the interrupt frame on the supervisor stack, index 8 whatever the current mode:
        // pc as a long at SSP-4, then the status word at SSP-6, so the saved status still holds
        // the old mask and S bit. Mask, supervisor mode and stopped are updated only after that.
        pendingInterrupts &= ~interruptBits[level]; // clear interrupt pending
        addressRegisters[8] -= 4;
        writeMemory(pc, addressRegisters[8], 2);
        addressRegisters[8] -= 2;
        writeMemory(getStatusRegister(), addressRegisters[8], 1);
        interruptMask = level;
        // The new pc is the long at 0x60 + 4*level, for example 0x70 for level 4, and
        // instructionPc is set to it too.
        instructionPc = pc = readMemory((level << 2) + 0x60, 2);
        supervisorFlag = true;
        stopped = false;
    }

    public final void execute(int cycleBudget) {
        int opcodeWord;
        int vector;

        // The budget is stored negated so each instruction adds its cost and the loop ends once
        // cycles reaches zero or more; with a budget of 100, cycles starts at -100. Any positive
        // remainder is dropped on the next call.
        cycles = -cycleBudget;
        // A stopped CPU only checks for an interrupt and returns; even when one is taken, its
        // handler starts running on the next execute call.
        if (stopped) {
            if (pendingInterrupts != 0) {
                final int level = 32 - Integer.numberOfLeadingZeros(pendingInterrupts);
                if (level > interruptMask) {
                    enterException(level);
                }
            }
            return; // while stopped only an interrupt can resume execution
        }
        do {
            // Interrupts are checked before each fetch. Example: levels 2 and 4 pending set bits
            // 0b1010, numberOfLeadingZeros gives 28, so level 4 is chosen and taken if the mask is
            // below 4.
            if (pendingInterrupts != 0) {
                // the highest level pending: level n is bit n-1
                final int level = 32 - Integer.numberOfLeadingZeros(pendingInterrupts);
                if (level > interruptMask) {
                    enterException(level);
                }
            }
            // An odd pc prints a message and a register dump and ends the process.
            if ((pc & 0b1) != 0) {
                // instruction fetch from an odd address
                System.out.println("Address exception at location 0x" + Integer.toHexString(instructionPc));
                dumpState();
                readMemory(instructionPc, 2);
                System.exit(-42);
                pc = readMemory(12, 2);
                takeException(EXCEPTION_GROUP_0, pc, LOW_WORD_MASK, opcode);
            } else {
                // The opcode is kept in the opcode field for the handlers and for diagnostics;
                // this fetch calls the bus directly, so readMemory's alignment check does not
                // apply and the odd-pc test above stands in for it.
                opcodeWord = (opcode = bus.readWord(pc & ADDRESS_MASK_24) & LOW_WORD_MASK);
                instructionPc = pc += 2;
                // Only a result other than -1 reaches decodeAndExecute, which treats it as an
                // exception or special code.
                if ((vector = M68kTables.dispatch(this, opcodeWord)) != -1) {
                    decodeAndExecute(vector);
                }
            }
        } while (cycles < 0);
    }

    public final int readNextByte() {
        // An immediate byte fills the low half of a whole extension word, so a word is read and
        // masked to its low byte while pc steps by 2; for example the word 0x0042 gives 0x42.
        int v = (readMemory(pc, 1) & BYTE_MASK);

        pc = pc + 2;
        return v;
    }

    public final int readNextWord() {
        // Returns the word at pc zero-extended; callers wanting a signed value cast it to short,
        // as decodeEffectiveAddress does.
        int v = readMemory(pc, 1);

        pc = pc + 2;
        return v;
    }

    public final int readNextLong() {
        // Reads two words as one big-endian long and moves pc past both.
        int v = readMemory(pc, 2);

        pc = pc + 4;
        return v;
    }

    /**
     * size is the size code: 0 byte, 1 word, 2 long. Any other code returns 0 and leaves pc
     * unchanged.
     */
    public final int readImmediate(int size) {
        // Example: with size 1 and the word 0xFFFE at pc, the result is 0xFFFE zero-extended and
        // pc grows by 2.
        int v = ZERO;
        switch (size) {
            case 0: { // byte
                v = (readMemory(pc, 1) & BYTE_MASK);
                pc += 2;
                break;

            }
            case 1: { // word
                v = readMemory(pc, 1);
                pc += 2;
                break;

            }
            case 2: { // long
                v = readMemory(pc, 2);
                pc += 4;
                break;
            }
        }
        return v;
    }

    public final int popByte() {
        // Uses A7 in user mode and the supervisor stack pointer, index 8, in supervisor mode; a
        // full word is read and the pointer moves up by 2, so the stack stays word aligned.
        int a = 7;
        if (supervisorFlag) {
            a++;
        }

        int v = readMemory(addressRegisters[a], 1);
        addressRegisters[a] += 2;

        return v;
    }

    public final int popLong() {
        // Reads a long at the active stack pointer, chosen as in popByte, and moves it up by 4.
        int a = 7;
        if (supervisorFlag) {
            a++;
        }

        int v = readMemory(addressRegisters[a], 2);
        addressRegisters[a] += 4;

        return v;
    }

    private void pushWord(int v) {
        // Decrements the active stack pointer before the write, so it ends up pointing at the word
        // just stored.
        int a = 7;
        if (supervisorFlag) {
            a++;
        }

        addressRegisters[a] -= 2;

        writeMemory(v, addressRegisters[a], 1);
    }

    public final void pushLong(int v) {
        // Same as pushWord but for a long, which writeMemory splits into two word writes with the
        // high word at the lower address.
        int a = 7;
        if (supervisorFlag) {
            a++;
        }

        addressRegisters[a] -= 4;

        writeMemory(v, addressRegisters[a], 2);
    }

    // register 7 maps to the supervisor stack pointer (index 8) in supervisor mode
    public final int resolveAddressRegister(int register) {

        // Registers 0 to 6 come back unchanged; for 7 the supervisor flag picks index 8 or 7, so
        // A7 always means the stack pointer of the current mode.
        switch (register & 7) {

            case 0: {
                return register;
            }
            case 1: {
                return register;
            }
            case 2: {
                return register;
            }
            case 3: {
                return register;
            }
            case 4: {
                return register;
            }
            case 5: {
                return register;
            }
            case 6: {
                return register;
            }
            case 7: {
                if (supervisorFlag) {
                    return 8;
                }
                return 7;
            }
        }
        return 0;
    }

    /**
     * size is the size code: 0 byte, 1 word, 2 long. Byte writes skip the alignment check, so odd
     * byte addresses are allowed.
     */
    public final int writeMemory(int value, int address, int size) {
        // all addresses are masked to 24 bits
        if (((address = (address & ADDRESS_MASK_24)) & 1) != 0 && size != 0) {
            // The address is masked before this check and byte writes are exempt; an odd word or
            // long address prints diagnostics, loads pc from the long at address 12 and calls
            // takeException, whose group 0 path ends the process.
            System.out.println("Address exception at location 0x" + Integer.toHexString(instructionPc));
            System.out.println("  was writing to location 0x" + Integer.toHexString(address));
            dumpState();
            pc = readMemory(3 * 4, 2);
            takeException(EXCEPTION_GROUP_0, address, 0, opcode);
            System.exit(-1);
            return ERROR_RESULT;
        }
        // size uses the same codes as readMemory: 0 byte, 1 word, 2 long; any other code prints a
        // message and ends the process.
        switch (size) {
            case 0: {
                bus.writeByte(address, (value & 255));
                break;
            }
            case 1: {
                // (char) -1 is 0xFFFF, so only the low 16 bits of value are written.
                bus.writeWord(address, (value & (char) -1));
                break;
            }
            case 2: {
                // A long is split into two word writes, high half first at address and low half at
                // address+2, in big-endian order.
                bus.writeWord(address, ((value >> 16) & 0xFFFF));
                bus.writeWord(address + 2, (value & 0xFFFF));
                break;
            }
            default: {
                System.out.println("Illegal size in MEM_PUT, exiting");
                System.exit(-1);
                return ERROR_RESULT;
            }
        }
        return NO_VALUE;
    }

    public final int readMemory(int address, int size) {
        int b;
        // Byte reads are never checked for alignment and come back zero-extended; word reads are
        // zero-extended from 16 bits; a size code other than 0, 1 or 2 ends the process.
        switch (size) {
            case 0:
                b = bus.readByte(address & ADDRESS_MASK_24);
                return b & BYTE_MASK;

            case 1: {
                // An odd word address prints diagnostics and ends the process; the test uses the
                // unmasked address, whose bit 0 is the same as the masked one.
                if ((address & 1) != 0) {
                    System.out.println("Address exception at location 0x" + Integer.toHexString(instructionPc));
                    System.out.println("  was reading from location 0x" + Integer.toHexString(address));
                    dumpState();
                    readMemory(instructionPc, 2);
                    System.exit(-42);
                    pc = readMemory(12, 2);
                    takeException(EXCEPTION_GROUP_0, address, LOW_WORD_MASK, opcode);

                    return ERROR_RESULT;
                }
                return bus.readWord(address & ADDRESS_MASK_24) & LOW_WORD_MASK;
            }
            case 2: {
                // only the first address is checked for alignment
                if ((address & 1) != 0) {
                    System.out.println("Address exception at location 0x" + Integer.toHexString(instructionPc));
                    System.out.println("  was reading from location 0x" + Integer.toHexString(address));
                    dumpState();
                    readMemory(instructionPc, 2);
                    System.exit(-42);
                    pc = readMemory(3 * 4, 2);

                    takeException(EXCEPTION_GROUP_0, address, LOW_WORD_MASK, opcode);
                    return ERROR_RESULT;
                }
                int a1 = address & ADDRESS_MASK_24;

                int b1 = bus.readWord(a1);
                // Example: words 0x1234 at address and 0x5678 at address+2 give 0x12345678.
                return (b1 & LOW_WORD_MASK) << 16 | (bus.readWord(a1 + 2) & LOW_WORD_MASK);
            }
        }
        b = ERROR_RESULT;
        System.out.println("Illegal size in MEM_REQ, exiting");
        System.exit(-1);
        return b;
    }

    /*
     * evaluates the condition coded by the 4 bits in the input parameter condition and
     * returns it as boolean.
     */
    public final boolean evaluateCondition(int condition) {
        boolean b = false;
        // Only the low four bits choose the test, so a caller may pass a shifted opcode without
        // masking it; for example 0x67 picks 7, EQ.
        condition &= 15;

        switch (condition) {
            case 0: // T
                b = true;
                break;
            case 1: // F
                b = false;
                break;
            case 2: // HI
                b = !carryFlag && !zeroFlag;
                break;
            case 3: // LS
                b = carryFlag || zeroFlag;
                break;
            case 4: // CC
                b = !carryFlag;
                break;
            case 5: // CS
                b = carryFlag;
                break;
            case 6: // NE
                b = !zeroFlag;
                break;
            case 7: // EQ
                b = zeroFlag;
                break;
            case 8: // VC
                b = !overflowFlag;
                break;
            case 9: // VS
                b = overflowFlag;
                break;
            case 10: // PL
                b = !negativeFlag;
                break;
            case 11: // MI
                b = negativeFlag;
                break;
            case 12: // GE
                // GE holds when N and V are equal.
                b = (negativeFlag && overflowFlag) || (!negativeFlag && !overflowFlag);
                break;
            case 13: // LT
                // LT holds when N and V differ.
                b = (negativeFlag && !overflowFlag) || (!negativeFlag && overflowFlag);
                break;
            case 14: // GT
                // GT is GE with Z clear.
                b = (negativeFlag && overflowFlag && !zeroFlag) || (!negativeFlag && !overflowFlag && !zeroFlag);
                break;
            case 15: // LE
                // LE is LT or Z set.
                b = (negativeFlag && !overflowFlag) || (!negativeFlag && overflowFlag) || zeroFlag;
                break;
            default:
                break;
        }
        return b;
    }

    /**
     * Emulates exception handling: builds the stack frame for the given
     * exception group and enters supervisor mode.
     */
    private void takeException(int type, int address, int format, int opcode) {
        // Group 0 adds 50 cycles, pushes a frame with pc, status, opcode and address through the
        // mode-dependent stack pointer and ends the process. Groups 1 and 2 push pc and the status
        // word on the supervisor stack as enterException does, and other groups push nothing. For
        // groups other than 0 the frame is built before supervisor mode is forced and trace
        // cleared, so it holds the old status; the caller then loads pc from the vector.
        switch (type) {
            case EXCEPTION_GROUP_0:
                cycles += 50;
                pushLong(instructionPc);
                pushWord(getStatusRegister());
                pushWord(opcode);
                pushLong(address);
                pushWord(6);
                writeMemory(22, addressRegisters[8], 1);
                System.exit(-1);
                break;

            case EXCEPTION_GROUP_1:
            case EXCEPTION_GROUP_2: {
                addressRegisters[8] -= 4;
                writeMemory(pc, addressRegisters[8], 2);
                addressRegisters[8] -= 2;
                writeMemory(getStatusRegister(), addressRegisters[8], 1);
            }
                break;
        }

        supervisorFlag = true;
        traceFlag = false;
    }

    private void dumpState() {
        // A7 is printed through resolveAddressRegister, so the stack pointer shown is that of the
        // current mode.
        for (int i = 0; i < 8; i++) {
            System.out.println("D[" + i + "]=0x" + Integer.toHexString(dataRegisters[i]) + " A[" + i + "]=0x"
                    + Integer.toHexString(addressRegisters[resolveAddressRegister(i)]));
        }

        System.out.println(" at PC=0x" + Integer.toHexString(instructionPc) + " SR=0x"
                + Integer.toHexString(getStatusRegister()));
        // The name comes from M68kTables.opcodeNames through the opcodeIndex entry for the current
        // opcode.
        System.out.println("The opcode was 0x" + Integer.toHexString(opcode) + " <==> "
                + M68kTables.opcodeNames[opcodeIndex[opcode]]);
    }

    private final void traceInstruction(int opcodeWord) {

        // Prints the instruction name and a register dump only while pc is from 0x58E0 to 0x591D;
        // outside that window it does nothing.
        if (pc >= 0x58E0 && pc < 0x591E) {
            System.out.println("Executing : " + M68kTables.opcodeNames[M68kTables.opcodeIndexTable[opcodeWord]]
                    + "at PC=0x" + Integer.toHexString(pc));
            dumpState();
        }
    }

    private final void decodeAndExecute(int vector) {
        int op = opcode;
        int opcodeWord = opcode;
        // The top nibble of the opcode picks the path: line A and line F opcodes raise their own
        // exceptions and end the process, while every other line acts on the dispatch result in
        // vector.
        int opcodeLine = (opcodeWord >> 12) & 0xF; // bit 12 .. 15

        switch (opcodeLine) {
            case NIBBLE_8:
            case NIBBLE_11:
            case NIBBLE_0:
            case NIBBLE_1:
            case NIBBLE_2:
            case NIBBLE_3:
            case NIBBLE_4:
            case NIBBLE_5:
            case NIBBLE_6:
            case NIBBLE_7:
            case NIBBLE_9:
            case NIBBLE_12:
            case NIBBLE_13:
            case NIBBLE_14: {

                // Each exception case adds its cycle cost, pushes pc and status through
                // takeException, and only then loads pc from the vector table, so the pushed pc is
                // the return address and not the handler. The vector address is 4 times the vector
                // number; for example case 3 reads the long at 24, vector 6.
                switch (vector) {
                    // Prints the two bytes at instructionPc and ends the process.
                    case UNIMPLEMENTED_SENTINEL: {
                        System.out.println(
                                "Unimplemented instruction found at PC=0x" + Integer.toHexString(instructionPc));
                        System.out.println("Code=0x" + Integer.toHexString(readMemory(instructionPc, 0))
                                + Integer.toHexString(readMemory(instructionPc + 1, 0)));
                        System.exit(-1);
                        break;
                    }
                    // Cases 1 and 4 both load pc from the long at address 16; case 1 also prints a
                    // message.
                    case 1: {
                        System.out.println("BAD_INST exception raised at location=0x" + Long.toString(pc));
                        cycles += 34;
                        takeException(EXCEPTION_GROUP_1, 0, LOW_WORD_MASK, op);
                        pc = readMemory(16, 2);
                        break;
                    }
                    case 2: {
                        cycles += 34;
                        takeException(EXCEPTION_GROUP_1, 0, LOW_WORD_MASK, op);
                        pc = readMemory(32, 2);
                        break;
                    }
                    // Cases 3, 6, 7 and 8 use group 2 and differ in cost and vector address: 24,
                    // 28, 128 plus 4n, and 20.
                    case 3: {
                        cycles += 40;
                        takeException(EXCEPTION_GROUP_2, 0, LOW_WORD_MASK, op);
                        pc = readMemory(24, 2);
                        break;
                    }
                    case 4: {
                        cycles += 34;
                        takeException(EXCEPTION_GROUP_1, 0, LOW_WORD_MASK, op);
                        pc = readMemory(16, 2);
                        break;
                    }
                    case 5: {
                        // STOP
                        stopped = true;
                        // A positive cycle count ends the execute loop at once; later execute
                        // calls stay in the stopped branch until an interrupt above the mask
                        // arrives.
                        cycles = 65535;
                        break;
                    }
                    case 6: {
                        cycles += 34;
                        takeException(EXCEPTION_GROUP_2, 0, LOW_WORD_MASK, op);
                        pc = readMemory(28, 2);
                        break;
                    }
                    case 7: {
                        // TRAP #n, vector 32 + n
                        cycles += 34;
                        takeException(EXCEPTION_GROUP_2, 0, LOW_WORD_MASK, op);
                        // Example: opcode 0x4E45 gives n = 5, so the vector is read from 128 + 20
                        // = 148.
                        int v = (opcode & 15);
                        pc = readMemory(128 + v * 4, 2);
                        break;
                    }
                    case 8: {
                        cycles += 38;
                        takeException(EXCEPTION_GROUP_2, 0, LOW_WORD_MASK, op);
                        pc = readMemory(20, 2);

                        break;
                    }
                }
                // The trace check runs after every opcode on these lines, whether or not an
                // exception code came in; a set trace flag prints a message and ends the process.
                if (traceFlag) {
                    System.out.println("TRACE exception raised");
                    System.exit(-1);
                    cycles += 34;
                    takeException(EXCEPTION_GROUP_1, 0, LOW_WORD_MASK, op);
                    pc = readMemory(36, 2);

                    System.out.println("PC read=0x" + Integer.toHexString(pc));
                }
                break;
            }
            // Line A and line F opcodes push a group 2 frame, read their vector from address 40 or
            // 44, print it and end the process with status 10 or 15.
            case OPCODE_LINE_A: {
                cycles += 34;
                takeException(EXCEPTION_GROUP_2, 0, LOW_WORD_MASK, op);
                System.out.println(
                        "LINE_A_UNIMPLEMENTED exception raised at PC=0x" + Integer.toHexString(pc));
                pc = readMemory(40, 2);
                System.out.println("PC read=0x" + Integer.toHexString(pc));
                System.exit(10);
                return;
            }
            case OPCODE_LINE_F: {
                cycles += 34;
                takeException(EXCEPTION_GROUP_2, 0, LOW_WORD_MASK, op);
                System.out.println("LINE_F_UNIMPLEMENTED exception raised");
                pc = readMemory(3 * 4 + 32, 2);
                System.out.println("PC read=0x" + Integer.toHexString(pc));
                System.exit(15);
                return;
            }
        }
    }

    public final void setNegZeroFlags(int result, int size) {
        // signMasks and sizeMasks are indexed by the size code, so only the bits of that size
        // count: N is the top bit of the size and Z means all its bits are zero. V, C and X are
        // left alone.
        negativeFlag = (result & signMasks[size]) != 0;
        zeroFlag = (result & sizeMasks[size]) == 0;
    }

    public final void setLogicFlags(int result, int size) {
        // As setNegZeroFlags, but V and C are also cleared; X keeps its value.
        negativeFlag = (result & signMasks[size]) != 0;
        zeroFlag = (result & sizeMasks[size]) == 0;
        overflowFlag = false;
        carryFlag = false;
    }

    public final void setAddFlags(int operand1, int operand2, int result, int size) {
        // Uses only the sign bits of both operands and the result at the given size. V is set when
        // both operands share a sign and the result has the other; C and X are set when both
        // operands are negative, or either is while the result is not. Example: two negative
        // operands giving a non-negative result set V, C and X.
        int signmask = signMasks[size];
        boolean a = (operand1 & signmask) != 0;
        boolean b = (operand2 & signmask) != 0;
        boolean r = (result & signmask) != 0;

        overflowFlag = (a & b & !r) | (!a & !b & r);
        extendFlag = carryFlag = (a & b) | (b & !r) | (a & !r);
    }

    public final void setSubFlags(int operand1, int operand2, int result, int size) {
        // The formulas read the result as operand2 minus operand1. V is set when a negative minus
        // a positive gives a positive, or a positive minus a negative gives a negative, and C is
        // the borrow; X is not changed here. Example: operand2 negative, operand1 and result
        // positive set V and leave C clear.
        int signmask = signMasks[size];
        boolean a = (operand1 & signmask) != 0;
        boolean b = (operand2 & signmask) != 0;
        boolean r = (result & signmask) != 0;

        overflowFlag = (!a & b & !r) | (a & !b & r);
        carryFlag = (a & !b) | (r & !b) | (a & r);
    }

    public final void setBitOpFlags(int a, int b, int size) {
        // Only the sign bits of a and b at the given size matter: V is set when both are set, C
        // and X when either is. N and Z are untouched.
        int signmask = signMasks[size];

        a = (a & signmask) != 0 ? 1 : 0;
        b = (b & signmask) != 0 ? 1 : 0;
        overflowFlag = (a & b) != 0;
        extendFlag = carryFlag = (a | b) != 0;
    }

    /*
     * Effective address calculation times. For MOVE (b == 509) the
     * destination field in bits 6..11 is examined instead of bits 0..5.
     */
    private static int effectiveAddressCycles(int ea, int size, int b) {
        // Returns the address calculation cost of one operand: the data figure when size is -1 and
        // the instruction figure otherwise. When b is 509 and the low four bits of ea are 1, 2 or
        // 3, mode comes from bits 6 to 8 and register from bits 9 to 11. Example: ea 0x0010 is
        // mode 2 and costs 4, or 8 when size is -1; mode 7 with register 5 to 7 costs 0.
        int data = 0, instruction = 0, mode, register;

        if (((ea & 15) == 1 || (ea & 15) == 2 || (ea & 15) == 3)
                && b == 509) {
            mode = ((ea >> 6) & 63);
            register = ((mode & 56) >> 3);
            mode = (mode & 7);
        } else {
            register = (ea & 63);
            mode = (register & 56) >> 3;
            register = (register & 7);
        }

        switch (mode) {
            case 0:
            case 1: {
                instruction = 0;
                data = 0;
                break;

            }
            case 2:
            case 3: {
                instruction = 4;
                data = 8;
                break;

            }

            case 4: {
                instruction = 6;
                data = 10;
                break;

            }
            case 5: {
                instruction = 8;
                data = 12;
                break;

            }
            case 6: {
                instruction = 10;
                data = 14;
                break;
            }
            case 7: {
                switch (register) {
                    case 0: {
                        instruction = 8;
                        data = 12;
                        break;

                    }
                    case 1: {
                        instruction = 12;
                        data = 16;
                        break;
                    }
                    case 2: {
                        instruction = 8;
                        data = 12;
                        break;

                    }
                    case 3: {
                        instruction = 10;
                        data = 14;
                        break;
                    }
                    case 4: {
                        instruction = 4;
                        data = 8;
                        break;
                    }
                }
            }
        }
        if (size == -1) {
            return data;
        }
        return instruction;
    }

    /**
     * Decodes the EA in the low six bits of eaWord, checks it against the validModes bitmask, and
     * stores the result in eaKind, eaAddress, eaRegister and eaImmediate for the later read and
     * write calls. Extension words are consumed from pc, so it must be called once per operand, in
     * operand order. A mode not allowed by validModes ends the process. size: 0 byte, 1 word, 2
     * long.
     */
    public final boolean decodeEffectiveAddress(int eaWord, int size, int validModes) {
        // The cost added to cycles is the data figure for a long operand and the instruction
        // figure otherwise; for example (A0)+ adds 8 for a long and 4 for a word.
        boolean valid = false;
        int instructionCycles = 0;
        int dataCycles = 0;
        int opcodeWord = eaWord & 0xFFFF;

        int eaBits = opcodeWord & 0x3F;
        int eaMode = (eaBits & EA_MODE_MASK) >> 3;
        int eaRegister = (eaBits & REG_MASK);
        // The local eaRegister shadows the field; the field is set from processedReg only at the
        // end, and for address register modes that is the resolved index.
        int processedReg = eaRegister;

        switch (eaMode) {

            case EA_MODE_DATA_REG: {

                if ((validModes & AA_VALID_DATA_REG) != 0) {
                    eaKind = EA_KIND_DATA_REG;
                    processedReg = eaRegister;
                    instructionCycles = 0;
                    dataCycles = 0;
                    valid = true;
                    break;

                } else {
                    System.out.println("Illegal EA_MODE_DATA_REG for this opcode, exiting !");
                    System.out.println("PC=0x" + Integer.toHexString(pc) + " SR=0x"
                            + Integer.toHexString(getStatusRegister()) + " Opcode=0x" + Integer.toHexString(opcodeWord));
                    System.exit(-1);
                    break;
                }
            }
            case EA_MODE_ADDR_REG: {

                if ((validModes & AA_VALID_ADDR_REG) != 0) {
                    eaKind = EA_KIND_ADDRESS_REG;
                    // A7 resolves to index 8 in supervisor mode, so register reads and writes
                    // reach the active stack pointer.
                    processedReg = resolveAddressRegister(eaRegister);
                    instructionCycles = 0;
                    dataCycles = 0;
                    valid = true;
                    break;
                } else {
                    System.out.println("Illegal EA_MODE_ADDR_REG mode for this opcode, exiting !");
                    System.out.println("PC=0x" + Integer.toHexString(pc) + " SR=0x"
                            + Integer.toHexString(getStatusRegister()) + " Opcode=0x" + Integer.toHexString(opcodeWord));
                    System.exit(-1);
                    break;
                }
            }
            case EA_MODE_ADDR_INDIRECT: {
                if ((validModes & AA_VALID_ADDR_INDIRECT) != 0) {
                    eaKind = EA_KIND_MEMORY;
                    processedReg = resolveAddressRegister(eaRegister);
                    eaAddress = addressRegisters[processedReg];
                    instructionCycles = 4;
                    dataCycles = 8;
                    valid = true;
                    break;
                } else {
                    System.out.println("Illegal EA_MODE_ADDR_INDIRECT for this opcode, exiting !");
                    System.out.println("PC=0x" + Integer.toHexString(pc) + " SR=0x"
                            + Integer.toHexString(getStatusRegister()) + " Opcode=0x" + Integer.toHexString(opcodeWord));
                    System.exit(-1);
                    break;
                }
            }

            case EA_MODE_ADDR_INDIRECT_POST: {

                if ((validModes & AA_VALID_ADDR_INDIRECT_POST) != 0) {
                    eaKind = EA_KIND_MEMORY;
                    // byte accesses keep the stack pointer word aligned
                    int stackPointer = (eaRegister == 7) ? 1 : 0;
                    // The address is taken before the step, and A7 moves by 2 even for a byte:
                    // with A7 = 0x1000 a byte access uses 0x1000 and leaves 0x1002, while A0 would
                    // become 0x1001.
                    processedReg = resolveAddressRegister(eaRegister);
                    eaAddress = addressRegisters[processedReg];
                    switch (size) {
                        case 0: {
                            if (stackPointer != 0) {
                                addressRegisters[processedReg] += 2;
                            } else {
                                addressRegisters[processedReg] += 1;
                            }
                            break;
                        }
                        case 1: {
                            addressRegisters[processedReg] += 2;
                            break;
                        }
                        case 2: {
                            addressRegisters[processedReg] += 4;
                            break;
                        }

                        default: {
                            System.out.println("Illegal size for indirect post increment EA mode !");
                            System.exit(-1);
                            break;
                        }
                    }
                    instructionCycles = 4;
                    dataCycles = 8;
                    valid = true;
                    break;
                } else {
                    System.out.println("Illegal EA_MODE_ADDR_INDIRECT_POST for this opcode, exiting !");
                    System.out.println("PC=0x" + Integer.toHexString(pc) + " SR=0x"
                            + Integer.toHexString(getStatusRegister()) + " Opcode=0x" + Integer.toHexString(opcodeWord));
                    System.exit(-1);
                    break;
                }
            }

            case EA_MODE_ADDR_INDIRECT_PRE: {

                if ((validModes & AA_VALID_ADDR_INDIRECT_PRE) != 0) {
                    eaKind = EA_KIND_MEMORY;
                    int stackPointer = (eaRegister == 7) ? 1 : 0;
                    processedReg = resolveAddressRegister(eaRegister);
                    // Here the register steps first and its new value is the address; for example
                    // A1 = 0x2000 with a long operand gives eaAddress 0x1FFC.
                    switch (size) {
                        case 0: {
                            if (stackPointer != 0) {
                                addressRegisters[processedReg] -= 2;
                            } else {
                                addressRegisters[processedReg] -= 1;
                            }
                            break;
                        }

                        case 1: {
                            addressRegisters[processedReg] -= 2;
                            break;
                        }
                        case 2: {
                            // lastEaMode is read here before it is overwritten at the end of this
                            // call, so it holds the previous operand's mode.
                            if (this.lastEaMode != 4 && ((opcode >> 12) & 15) == 2) {
                                longPreDecrementFlag = true;
                            }
                            addressRegisters[processedReg] -= 4;
                            break;
                        }
                        default: {
                            System.out.println("Illegal size for indirect pre decrement EA mode !");
                            System.exit(-1);
                            break;
                        }
                    }
                    eaAddress = addressRegisters[processedReg];
                    instructionCycles = 6;
                    dataCycles = 10;
                    valid = true;
                    break;
                } else {
                    System.out.println("Illegal EA_MODE_ADDR_INDIRECT_PRE for this opcode, exiting !");
                    System.out.println("PC=0x" + Integer.toHexString(pc) + " SR=0x"
                            + Integer.toHexString(getStatusRegister()) + " Opcode=0x" + Integer.toHexString(opcodeWord));
                    System.exit(-1);
                    break;
                }
            }
            case EA_MODE_ADDR_REG_DISPLACEMENT: {

                if ((validModes & AA_VALID_ADDR_REG_DISPLACEMENT) != 0) {
                    eaKind = EA_KIND_MEMORY;
                    processedReg = resolveAddressRegister(eaRegister);
                    // The displacement is sign-extended: the word 0xFFFE is -2, so a base of
                    // 0x1000 gives 0x0FFE.
                    short disp = (short) readNextWord();
                    eaAddress = addressRegisters[processedReg] + disp;
                    instructionCycles = 8;
                    dataCycles = 12;
                    valid = true;
                    break;
                } else {
                    System.out.println("Illegal EA mode for this opcode, exiting !");
                    System.out.println("PC=0x" + Integer.toHexString(pc) + " SR=0x"
                            + Integer.toHexString(getStatusRegister()) + " Opcode=0x" + Integer.toHexString(opcodeWord));
                    System.exit(-1);
                    break;
                }
            }
            case EA_MODE_ADDR_REG_INDEX: {

                if ((validModes & AA_VALID_ADDR_REG_INDEX) != 0) {
                    eaKind = EA_KIND_MEMORY;
                    processedReg = resolveAddressRegister(eaRegister);
                    // extension word: index register, index size and 8-bit displacement
                    short ext = (short) readNextWord();
                    // The low byte is a signed 8-bit displacement; bit 15 picks an address (1) or
                    // data (0) index register, bits 12 to 14 its number, and bit 11 clear uses
                    // only the sign-extended low word of it.
                    byte d8 = (byte) (ext & 0xFF);
                    int[] r = dataRegisters;
                    int rn = ((ext & 0x7000) >> 12);
                    if ((ext & 0x8000) != 0) {
                        r = addressRegisters;
                        rn = resolveAddressRegister(rn);
                    }
                    int d = r[rn];
                    if ((ext & 0x0800) == 0) {
                        d = ((short) d);
                    }
                    // Example: ext 0x1004 with D1 = 0x00018000 uses the word 0x8000 as -32768, so
                    // a base of 0x10000 gives 0x10000 + 4 - 32768 = 0x8004.
                    eaAddress = addressRegisters[processedReg] + d8 + d;
                    instructionCycles = 10;
                    dataCycles = 14;
                    valid = true;
                    break;
                } else {
                    System.out.println("Illegal EA mode for this opcode, exiting !");
                    System.out.println("PC=0x" + Integer.toHexString(pc) + " SR=0x"
                            + Integer.toHexString(getStatusRegister()) + " Opcode=0x" + Integer.toHexString(opcodeWord));
                    System.exit(-1);
                    break;
                }
            }
            case MODE_EXTENDED: {

                short disp1 = 0;
                short ext = 0;
                byte d8 = 0;
                int d = 0;

                switch (eaRegister) {
                    case MODE_ABSOLUTE_SHORT: {
                        if ((validModes & AA_VALID_ABSOLUTE_SHORT) != 0) {
                            eaKind = EA_KIND_MEMORY;
                            // The word is sign-extended, so 0x8000 becomes 0xFFFF8000, which the
                            // 24-bit mask turns into 0xFF8000 when memory is reached.
                            eaAddress = (short) readNextWord();
                            instructionCycles = 8;
                            dataCycles = 12;
                            valid = true;
                            break;
                        } else {
                            System.out.println("Illegal EA mode for this opcode, exiting !");
                            System.out.println("PC=0x" + Integer.toHexString(pc) + " SR=0x"
                                    + Integer.toHexString(getStatusRegister()) + " Opcode=0x"
                                    + Integer.toHexString(opcodeWord));
                            System.exit(-1);
                            break;
                        }

                    }
                    case MODE_ABSOLUTE_LONG: {
                        if ((validModes & AA_VALID_ABSOLUTE_LONG) != 0) {
                            eaKind = EA_KIND_MEMORY;
                            // All 32 bits are kept here; the top 8 are dropped only when memory is
                            // accessed.
                            eaAddress = readNextLong();
                            instructionCycles = 12;
                            dataCycles = 16;
                            valid = true;
                            break;
                        } else {
                            System.out.println("Illegal EA mode for this opcode, exiting !");
                            System.out.println("PC=0x" + Integer.toHexString(pc) + " SR=0x"
                                    + Integer.toHexString(getStatusRegister()) + " Opcode=0x"
                                    + Integer.toHexString(opcodeWord));
                            System.exit(-1);
                            break;
                        }

                    }
                    case MODE_PC_DISPLACEMENT: {
                        if ((validModes & AA_VALID_PC_DISPLACEMENT) != 0) {
                            // The base is the address of this extension word, after any earlier
                            // one such as the bit number of BTST.
                            int base = pc;
                            // Example: an extension word at 0x1002 holding 0x0010 gives eaAddress
                            // 0x1012.
                            disp1 = (short) readNextWord();
                            int disp = disp1;
                            eaKind = EA_KIND_MEMORY;
                            eaAddress = base + disp;
                            instructionCycles = 8;
                            dataCycles = 12;
                            valid = true;
                            break;
                        } else {
                            System.out.println("Illegal EA mode for this opcode, exiting !");
                            System.out.println("PC=0x" + Integer.toHexString(pc) + " SR=0x"
                                    + Integer.toHexString(getStatusRegister()) + " Opcode=0x"
                                    + Integer.toHexString(opcodeWord));
                            System.exit(-1);
                            break;
                        }
                    }

                    case MODE_PC_DISPLACEMENT_INDEX: {

                        if ((validModes & AA_VALID_PC_DISPLACEMENT_INDEX) != 0) {
                            eaKind = EA_KIND_MEMORY;
                            int base = pc;
                            // The extension word has the same layout as in the address register
                            // index mode, with the extension word's own address as the base.
                            ext = ((short) readNextWord());
                            d8 = ((byte) ext);
                            int rn = ((ext & 0x7000) >> 12);
                            int[] r = dataRegisters;
                            if ((ext & 0x8000) != 0) {
                                r = addressRegisters;
                                rn = resolveAddressRegister(rn);
                            }
                            d = r[rn];
                            if ((ext & 0x0800) == 0) {
                                d = ((short) d);
                            }
                            eaAddress = base + d8 + d;
                            instructionCycles = 10;
                            dataCycles = 14;
                            valid = true;
                            break;
                        } else {
                            System.out.println("Illegal EA mode for this opcode, exiting !");
                            System.out.println("PC=0x" + Integer.toHexString(pc) + " SR=0x"
                                    + Integer.toHexString(getStatusRegister()) + " Opcode=0x"
                                    + Integer.toHexString(opcodeWord));
                            System.exit(-1);
                            break;
                        }
                    }
                    case MODE_IMMEDIATE: {

                        if ((validModes & AA_VALID_IMMEDIATE) != 0) {
                            eaKind = EA_KIND_IMMEDIATE;
                            // eaAddress points at the immediate data and readImmediate then moves
                            // pc past it: 2 bytes for a byte or word, 4 for a long.
                            eaAddress = pc;
                            eaImmediate = readImmediate(size);
                            instructionCycles = 4;
                            dataCycles = 8;
                            valid = true;
                            break;
                        } else {
                            System.out.println("Illegal EA mode for this opcode, exiting !");
                            System.out.println("PC=0x" + Integer.toHexString(pc) + " SR=0x"
                                    + Integer.toHexString(getStatusRegister()) + " Opcode=0x"
                                    + Integer.toHexString(opcodeWord));
                            System.exit(-1);
                            break;
                        }
                    }

                    default: {
                        System.out.println("PC=0x" + Integer.toHexString(pc) + " SR=0x"
                                + Integer.toHexString(getStatusRegister()) + " Opcode=0x" + Integer.toHexString(opcodeWord));
                        System.out.println("Illegal EA mode for this opcode, exiting !");
                        System.exit(-1);
                        break;
                    }
                }
                break;
            }
        }

        this.eaRegister = processedReg;
        this.lastEaMode = eaMode;
        // cycle counting
        cycles += (size == 2) ? dataCycles : instructionCycles;

        // valid is true on every path that returns, because each illegal mode or size ends the
        // process first.
        return valid;
    }

    public final void writeEffectiveAddress(int value, int size) {
        // Memory operands go through writeMemory at eaAddress; register operands change only the
        // bits inside sizeMasks[size] and keep the rest; an immediate operand has no write case
        // and ends the process.
        switch (this.eaKind) {
            case EA_KIND_MEMORY: {
                writeMemory(value, eaAddress, size);
                return;
            }

            case EA_KIND_ADDRESS_REG: {
                int sizeMask = M68kTables.sizeMasks[size];
                addressRegisters[eaRegister] =
                        (addressRegisters[eaRegister] & ~sizeMask) | (value & sizeMask);
                return;
            }

            case EA_KIND_DATA_REG: {
                int sizeMask = M68kTables.sizeMasks[size];
                dataRegisters[eaRegister] =
                        (dataRegisters[eaRegister] & ~sizeMask) | (value & sizeMask);
                return;
            }

            default: {
                System.out.println("Illegal EA parameter, exiting !");
                System.exit(-1);
            }
        }
    }

    public final int getEffectiveAddress() {
        // Returns the location from the latest decodeEffectiveAddress call without touching
        // memory, so it belongs to whichever operand was decoded last.
        return eaAddress;
    }

    public final int readEffectiveAddress(int size) {
        // Memory operands are read afresh at eaAddress on each call, so a read after a write sees
        // the new value; register values are masked to the operand size, and immediates come back
        // as decoded.
        switch (this.eaKind) {
            case EA_KIND_MEMORY: {
                return readMemory(eaAddress, size);
            }

            case EA_KIND_ADDRESS_REG: {
                return addressRegisters[eaRegister] & M68kTables.sizeMasks[size];
            }

            case EA_KIND_DATA_REG: {
                return dataRegisters[eaRegister] & M68kTables.sizeMasks[size];
            }

            case EA_KIND_IMMEDIATE: {
                return eaImmediate;
            }

            default: {
                System.out.println("Illegal EA parameter, exiting !");
                System.exit(-1);
                return ZERO; // Unreachable after exit, but required for Java
            }
        }
    }
}
