/*
 * Interprets the Game Boy instruction set one opcode at a time against a MemoryDevice and counts
 * T-states. execute adds the clock budget to cyclesLeft, then loops. Each pass either takes an
 * interrupt, runs one instruction through step, or idles 4 clocks while halted or stopped, and
 * then feeds the same clocks to stepTimer. A timer overflow raises IF bit 2, which the next pass's
 * interrupt() can service. step splits each opcode into fields y, z and p, which index the
 * reg/setReg and pair/setPair tables; index 6 of reg means the byte at HL. Only the upper nibble
 * of f ever holds flags.
 */
package potato.cpu.z80;

import potato.driver.MemoryDevice;

/**
 * The Game Boy CPU: a Z80 relative with its own instruction set and CB prefix. Clocks are
 * T-states (a NOP takes 4). It also holds IE, IF and the timer (TIMA, TMA, TAC), which the driver
 * reads and writes through it.
 */
public final class Z80
{
    /**
     * Flag bit masks in F: Z is bit 7, N bit 6, H bit 5 and C bit 4.
     */
    private static final int FZ = 0x80, FN = 0x40, FH = 0x20, FC = 0x10;
    // clocks per TIMA step for TAC bits 0-1
    private static final int[] TIMER_PERIODS = { 1024, 16, 64, 256 };

    private final MemoryDevice mem;
    /**
     * Eight-bit registers kept as separate ints in 0-0xFF; sp and pc hold 16-bit values in
     * 0-0xFFFF.
     */
    private int a, f, b, c, d, e, h, l, sp, pc;
    private boolean ime, eiDelay, halted, stopped;
    /**
     * IE keeps all 8 bits written, while IF is masked to its 5 interrupt sources.
     */
    private int ie, iflags;
    /**
     * timerClocks collects clocks not yet turned into TIMA increments.
     */
    private int tima, tma, tac, timerClocks;

    /** Clocks left in the current execute call; the last instruction may take it below zero. */
    public int cyclesLeft;
    /** Armed by switchSpeed (KEY1 bit 0); the next STOP clears it instead of stopping. */
    public boolean speedSwitchPending;

    public Z80(MemoryDevice host)
    {
        mem = host;
        // Brings every register to its post-boot value before the first execute.
        reset();
    }

    /** There is no boot ROM, so the registers are set to what it leaves behind. */
    public void reset()
    {
        // AF 0x01B0 gives A 0x01 and F 0xB0, which is Z, H and C set.
        setRegister("AF", 0x01B0);
        setRegister("BC", 0x0013);
        setRegister("DE", 0x00D8);
        setRegister("HL", 0x014D);
        sp = 0xFFFE;
        pc = 0x100;
        ime = eiDelay = halted = stopped = speedSwitchPending = false;
        ie = iflags = tima = tma = tac = timerClocks = cyclesLeft = 0;
    }

    public void setRegister(String name, int value)
    {
        value &= 0xFFFF;
        switch (name)
        {
            // The low nibble of F is dropped, so setRegister("AF", 0x12FF) leaves F at 0xF0.
            case "AF": a = value >> 8; f = value & 0xF0; break;
            case "BC": b = value >> 8; c = value & 0xFF; break;
            case "DE": d = value >> 8; e = value & 0xFF; break;
            case "HL": setHl(value); break;
            case "SP": sp = value; break;
            case "PC": pc = value; break;
        }
    }

    public int getRegister(String name)
    {
        switch (name)
        {
            case "AF": return a << 8 | f;
            case "BC": return pair(0);
            case "DE": return pair(1);
            case "HL": return pair(2);
            case "SP": return sp;
            case "PC": return pc;
        }
        // Any name not listed reads as 0 rather than failing.
        return 0;
    }

    public void setInterruptEnable(int value)
    {
        ie = value & 0xFF;
    }

    public int getInterruptEnable()
    {
        return ie;
    }

    public void setInterruptFlags(int value)
    {
        iflags = value & 0x1F;
    }

    public int getInterruptFlags()
    {
        return iflags;
    }

    /** Sets bit 'bit' of IF: 0 VBlank, 1 STAT, 2 timer, 3 serial, 4 joypad. */
    public void requestInterrupt(int bit)
    {
        iflags |= 1 << bit;
    }

    /** Leaves HALT or STOP (a joypad press). */
    public void resume()
    {
        halted = stopped = false;
    }

    public void switchSpeed()
    {
        speedSwitchPending = true;
    }

    public int getTimerCounter()
    {
        return tima;
    }

    public int getTimerModulo()
    {
        return tma;
    }

    public int getTimerControl()
    {
        return tac;
    }

    public void setTimerCounter(int value)
    {
        tima = value & 0xFF;
    }

    public void setTimerModulo(int value)
    {
        tma = value & 0xFF;
    }

    public void setTimerControl(int value)
    {
        tac = value & 7;
    }

    /** Runs instructions for the given clocks; the overshoot is taken from the next call. */
    public void execute(int clocks)
    {
        cyclesLeft += clocks;
        // Whole instructions run while budget remains. For example, execute(10) from 0 runs three
        // NOPs, ending at -2, and the next execute(10) starts from 8.
        while (cyclesLeft > 0)
        {
            // the instruction after EI runs before any interrupt is taken
            int t = eiDelay ? 0 : interrupt();
            // Clearing here means the delay covers exactly one pass: the pass after EI skips
            // interrupt() and runs the next instruction.
            eiDelay = false;
            // A taken interrupt costs the whole pass, so no instruction runs in the same pass.
            if (t == 0)
                t = (halted || stopped) ? 4 : step();
            cyclesLeft -= t;
            // The timer sees the clocks of every pass, idle passes included, so it keeps counting
            // in HALT and STOP.
            stepTimer(t);
        }
    }

    private void stepTimer(int clocks)
    {
        // TAC bit 2 enables the timer; when it is clear, clocks are not accumulated at all.
        if ((tac & 4) == 0)
            return;
        timerClocks += clocks;
        int period = TIMER_PERIODS[tac & 3];
        // Several TIMA steps can happen per call. With TAC=5 the period is 16, so 40 clocks give
        // two increments and leave 8 in timerClocks.
        for (; timerClocks >= period; timerClocks -= period)
        {
            if (++tima > 0xFF)
            {
                // On overflow, TIMA reloads from TMA instead of wrapping to 0.
                tima = tma;
                requestInterrupt(2);
            }
        }
    }

    /** Takes the lowest pending enabled interrupt; returns its clocks, or 0 if none is taken. */
    private int interrupt()
    {
        int pending = ie & iflags & 0x1F;
        if (pending == 0)
            return 0;
        // a pending enabled interrupt ends HALT even with IME off
        halted = false;
        if (!ime)
            return 0;
        ime = false;
        // The lowest set bit wins, so VBlank (bit 0) outranks STAT, timer, serial and joypad.
        int bit = Integer.numberOfTrailingZeros(pending);
        iflags &= ~(1 << bit);
        push(pc);
        // Vectors are 8 bytes apart from 0x40: bit 2 (timer) jumps to 0x50.
        pc = 0x40 + 8 * bit;
        return 20;
    }

    private int read(int address)
    {
        return mem.readMemory(address & 0xFFFF);
    }

    private void write(int address, int value)
    {
        mem.writeMemory(address & 0xFFFF, value & 0xFF);
    }

    private int fetch()
    {
        int v = read(pc);
        pc = (pc + 1) & 0xFFFF;
        return v;
    }

    private int fetch16()
    {
        int lo = fetch();
        // lo is read first, so the operand is little-endian: bytes 0x34 then 0x12 give 0x1234.
        return lo | fetch() << 8;
    }

    private void push(int value)
    {
        // The high byte goes to the higher address and the low byte to sp; write keeps only the
        // low 8 bits of value.
        sp = (sp - 1) & 0xFFFF;
        write(sp, value >> 8);
        sp = (sp - 1) & 0xFFFF;
        write(sp, value);
    }

    private int pop()
    {
        int lo = read(sp);
        int hi = read(sp + 1);
        sp = (sp + 2) & 0xFFFF;
        return lo | hi << 8;
    }

    private void setHl(int value)
    {
        // Masking both bytes lets callers pass unwrapped sums: setHl(-1) gives H=L=0xFF, and
        // setHl(0x10000) gives 0.
        h = (value >> 8) & 0xFF;
        l = value & 0xFF;
    }

    /** 0 BC, 1 DE, 2 HL, 3 SP */
    private int pair(int i)
    {
        switch (i)
        {
            case 0: return b << 8 | c;
            case 1: return d << 8 | e;
            case 2: return h << 8 | l;
        }
        return sp;
    }

    private void setPair(int i, int value)
    {
        value &= 0xFFFF;
        switch (i)
        {
            case 0: b = value >> 8; c = value & 0xFF; break;
            case 1: d = value >> 8; e = value & 0xFF; break;
            case 2: setHl(value); break;
            default: sp = value;
        }
    }

    /** 0 B, 1 C, 2 D, 3 E, 4 H, 5 L, 6 (HL), 7 A */
    private int reg(int i)
    {
        switch (i)
        {
            case 0: return b;
            case 1: return c;
            case 2: return d;
            case 3: return e;
            case 4: return h;
            case 5: return l;
            case 6: return read(pair(2));
        }
        return a;
    }

    private void setReg(int i, int value)
    {
        value &= 0xFF;
        switch (i)
        {
            case 0: b = value; break;
            case 1: c = value; break;
            case 2: d = value; break;
            case 3: e = value; break;
            case 4: h = value; break;
            case 5: l = value; break;
            case 6: write(pair(2), value); break;
            default: a = value;
        }
    }

    /** 0 NZ, 1 Z, 2 NC, 3 C */
    private boolean cond(int i)
    {
        int flag = (i & 2) == 0 ? FZ : FC;
        // Bit 1 of i picks Z or C, and bit 0 says whether it must be set. For i=2 (NC), the test
        // passes when C is clear.
        return ((f & flag) != 0) == ((i & 1) != 0);
    }

    /** 0 ADD, 1 ADC, 2 SUB, 3 SBC, 4 AND, 5 XOR, 6 OR, 7 CP */
    private void alu(int op, int v)
    {
        // Only ADC and SBC feed the old carry in; CP falls into the subtract branch with carry 0.
        int carry = (op == 1 || op == 3) && (f & FC) != 0 ? 1 : 0;
        int r;
        switch (op)
        {
            case 0:
            case 1:
                r = a + v + carry;
                // H comes from the low-nibble sum: A=0x0F plus 0x01 gives 0x10 > 0xF. N is cleared
                // by rebuilding f.
                f = ((a & 0xF) + (v & 0xF) + carry > 0xF ? FH : 0) | (r > 0xFF ? FC : 0);
                break;
            case 4: r = a & v; f = FH; break;
            case 5: r = a ^ v; f = 0; break;
            case 6: r = a | v; f = 0; break;
            default:
                r = a - v - carry;
                // Borrows show as negative results: A=0x10 minus 0x01 gives nibble -1, so H is
                // set, and r=0x0F is not negative, so C is clear.
                f = FN | ((a & 0xF) - (v & 0xF) - carry < 0 ? FH : 0) | (r < 0 ? FC : 0);
        }
        r &= 0xFF;
        if (r == 0)
            f |= FZ;
        // CP only sets flags and leaves A unchanged.
        if (op != 7)
            a = r;
    }

    /** 0 RLC, 1 RRC, 2 RL, 3 RR, 4 SLA, 5 SRA, 6 SWAP, 7 SRL; sets Z and C, clears N and H */
    private int shift(int op, int v)
    {
        int carry = (f & FC) != 0 ? 1 : 0;
        int r, out;
        switch (op)
        {
            // out is the bit shifted off, which becomes C. Bits pushed above bit 7 are dropped by
            // the mask below.
            case 0: out = v >> 7; r = v << 1 | out; break;
            case 1: out = v & 1; r = v >> 1 | out << 7; break;
            case 2: out = v >> 7; r = v << 1 | carry; break;
            case 3: out = v & 1; r = v >> 1 | carry << 7; break;
            case 4: out = v >> 7; r = v << 1; break;
            case 5: out = v & 1; r = v >> 1 | (v & 0x80); break;
            // SWAP shifts nothing out, so C always ends cleared.
            case 6: out = 0; r = v >> 4 | v << 4; break;
            default: out = v & 1; r = v >> 1;
        }
        r &= 0xFF;
        f = (r == 0 ? FZ : 0) | (out != 0 ? FC : 0);
        return r;
    }

    private void daa()
    {
        int v = a;
        if ((f & FN) == 0)
        {
            // After an addition, the high digit is fixed first, testing the unadjusted A. A=0x9A
            // gets +0x60 and C, then its low digit A>9 adds 6, giving 0x00 with Z.
            if ((f & FC) != 0 || v > 0x99)
            {
                v += 0x60;
                f |= FC;
            }
            if ((f & FH) != 0 || (v & 0xF) > 9)
                v += 6;
        }
        else
        {
            // After a subtraction only the flags decide the adjustment, not the digit values.
            if ((f & FC) != 0)
                v -= 0x60;
            if ((f & FH) != 0)
                v -= 6;
        }
        a = v & 0xFF;
        // N and C survive, H is cleared and Z follows the new A.
        f = (f & (FN | FC)) | (a == 0 ? FZ : 0);
    }

    private int jr(boolean taken)
    {
        // The byte is read as signed and consumed even when not taken, so pc always passes it. An
        // offset of 0xFE jumps back to the JR itself.
        int offset = (byte) fetch();
        if (!taken)
            return 8;
        pc = (pc + offset) & 0xFFFF;
        return 12;
    }

    /** SP plus a signed byte, for ADD SP,e and LD HL,SP+e; flags from the low byte. */
    private int spOffset()
    {
        int offset = (byte) fetch();
        // Z and N end cleared. With SP=0xFFF8 and offset 8, the nibble sum 16 sets H, the byte sum
        // 0x100 sets C, and the result is 0x0000.
        f = ((sp & 0xF) + (offset & 0xF) > 0xF ? FH : 0) | ((sp & 0xFF) + (offset & 0xFF) > 0xFF ? FC : 0);
        return (sp + offset) & 0xFFFF;
    }

    private int cb()
    {
        int op = fetch();
        int i = op & 7, n = (op >> 3) & 7, v = reg(i);
        switch (op >> 6)
        {
            case 0: setReg(i, shift(n, v)); break;
            case 1:
                // BIT keeps C, sets H, clears N, and sets Z when the tested bit is 0. It writes
                // nothing back, hence the early return.
                f = (f & FC) | FH | ((v >> n & 1) == 0 ? FZ : 0);
                return i == 6 ? 12 : 8;
            // RES and SET go through setReg, so operand 6 rewrites the byte at HL.
            case 2: setReg(i, v & ~(1 << n)); break;
            default: setReg(i, v | 1 << n);
        }
        return i == 6 ? 16 : 8;
    }

    /** Runs one instruction and returns its clocks. */
    private int step()
    {
        int op = fetch();
        int y = (op >> 3) & 7, p = y >> 1, z = op & 7;
        // 0x40-0x7F are LD r,r' except 0x76, which would be LD (HL),(HL) and is HALT instead.
        if (op >= 0x40 && op < 0x80)
        {
            if (op == 0x76)
            {
                halted = true;
                return 4;
            }
            setReg(y, reg(z));
            return z == 6 || y == 6 ? 8 : 4;
        }
        if (op >= 0x80 && op < 0xC0)
        {
            alu(y, reg(z));
            return z == 6 ? 8 : 4;
        }
        if (op < 0x40)
        {
            switch (z)
            {
                case 0:
                    switch (y)
                    {
                        case 0: return 4;
                        case 1:
                        {
                            int address = fetch16();
                            // LD (a16),SP stores low byte first, high byte at address+1.
                            write(address, sp);
                            write(address + 1, sp >> 8);
                            return 20;
                        }
                        case 2:
                            // STOP's second byte is consumed and ignored.
                            fetch();
                            if (speedSwitchPending)
                                speedSwitchPending = false;
                            else
                                stopped = true;
                            return 4;
                        case 3: return jr(true);
                    }
                    // y 4-7 are JR NZ, Z, NC and C, so cond gets 0-3.
                    return jr(cond(y - 4));
                case 1:
                    if ((op & 8) == 0)
                    {
                        setPair(p, fetch16());
                        return 12;
                    }
                    else
                    {
                        int hl = pair(2), v = pair(p);
                        // ADD HL,rr keeps Z and clears N. H is the carry out of bit 11, so
                        // 0x0FFF+1 sets it; C is the carry out of bit 15.
                        f = (f & FZ) | ((hl & 0xFFF) + (v & 0xFFF) > 0xFFF ? FH : 0) | (hl + v > 0xFFFF ? FC : 0);
                        setHl(hl + v);
                        return 8;
                    }
                case 2:
                {
                    // (BC), (DE), (HL+), (HL-)
                    int address = pair(p < 2 ? p : 2);
                    // The address is taken before HL moves, so HL+ and HL- access the old HL.
                    if (p >= 2)
                        setHl(p == 2 ? address + 1 : address - 1);
                    if ((op & 8) == 0)
                        write(address, a);
                    else
                        a = read(address);
                    return 8;
                }
                case 3:
                    // 16-bit INC and DEC change no flags; setPair wraps 0xFFFF+1 to 0.
                    setPair(p, pair(p) + ((op & 8) == 0 ? 1 : -1));
                    return 8;
                case 4:
                {
                    int v = (reg(y) + 1) & 0xFF;
                    // H marks a carry out of the low nibble: 0x0F becomes 0x10 with H set. C is
                    // kept.
                    f = (f & FC) | (v == 0 ? FZ : 0) | ((v & 0xF) == 0 ? FH : 0);
                    setReg(y, v);
                    return y == 6 ? 12 : 4;
                }
                case 5:
                {
                    int v = (reg(y) - 1) & 0xFF;
                    // H marks a borrow from the low nibble: 0x10 becomes 0x0F with H set.
                    f = (f & FC) | FN | (v == 0 ? FZ : 0) | ((v & 0xF) == 0xF ? FH : 0);
                    setReg(y, v);
                    return y == 6 ? 12 : 4;
                }
                case 6:
                    setReg(y, fetch());
                    return y == 6 ? 12 : 8;
            }
            switch (y)
            {
                case 4: daa(); break;
                // CPL sets N and H and leaves Z and C.
                case 5: a ^= 0xFF; f |= FN | FH; break;
                case 6: f = (f & FZ) | FC; break;
                // CCF flips C and clears N and H; SCF above sets C the same way.
                case 7: f = (f & (FZ | FC)) ^ FC; break;
                default:
                    // RLCA, RRCA, RLA, RRA always clear Z
                    a = shift(y, a);
                    // Only C from shift survives, so Z, N and H end cleared.
                    f &= FC;
            }
            return 4;
        }
        switch (z)
        {
            case 0:
                switch (y)
                {
                    // LDH forms address 0xFF00 plus an 8-bit operand, so 0x44 reaches 0xFF44.
                    case 4: write(0xFF00 | fetch(), a); return 12;
                    case 5: sp = spOffset(); return 16;
                    case 6: a = read(0xFF00 | fetch()); return 12;
                    case 7: setHl(spOffset()); return 12;
                }
                // y 0-3 here are RET NZ, Z, NC and C.
                if (!cond(y))
                    return 8;
                pc = pop();
                return 20;
            case 1:
                if ((op & 8) == 0)
                {
                    int v = pop();
                    if (p == 3)
                    {
                        a = v >> 8;
                        // POP AF drops the low nibble of F, as setRegister does.
                        f = v & 0xF0;
                    }
                    else
                        setPair(p, v);
                    return 12;
                }
                switch (p)
                {
                    case 0: pc = pop(); return 16;
                    // RETI sets IME at once, without the one-instruction delay of EI.
                    case 1: pc = pop(); ime = true; return 16;
                    case 2: pc = pair(2); return 4;
                }
                sp = pair(2);
                return 8;
            case 2:
                if (y < 4)
                {
                    int address = fetch16();
                    // The target is fetched either way, so pc always passes the operand.
                    if (!cond(y))
                        return 12;
                    pc = address;
                    return 16;
                }
                else
                {
                    // LD (C),A / LD (a16),A / LD A,(C) / LD A,(a16)
                    boolean high = (y & 1) == 0;
                    // y 4 and 6 use 0xFF00 plus C; y 5 and 7 use a full 16-bit address.
                    int address = high ? 0xFF00 | c : fetch16();
                    if (y < 6)
                        write(address, a);
                    else
                        a = read(address);
                    return high ? 8 : 16;
                }
            case 3:
                switch (y)
                {
                    case 0: pc = fetch16(); return 16;
                    case 1: return cb();
                    case 6: ime = false; return 4;
                    // Setting eiDelay makes execute skip the interrupt check on the next pass
                    // only.
                    case 7: ime = eiDelay = true; return 4;
                }
                // not an instruction: skipped
                return 4;
            case 4:
                if (y < 4)
                {
                    int address = fetch16();
                    // y 4-7 have no CALL cc and fall to the 4-clock return below, without reading
                    // an operand.
                    if (!cond(y))
                        return 12;
                    push(pc);
                    pc = address;
                    return 24;
                }
                return 4;
            case 5:
                if ((op & 8) == 0)
                {
                    // p=3 pushes AF in place of SP.
                    push(p == 3 ? a << 8 | f : pair(p));
                    return 16;
                }
                if (y == 1)
                {
                    int address = fetch16();
                    push(pc);
                    pc = address;
                    return 24;
                }
                return 4;
            case 6:
                // The ALU op comes from y as in 0x80-0xBF, with an immediate operand.
                alu(y, fetch());
                return 8;
        }
        push(pc);
        // RST jumps to y times 8: 0xEF has y=5 and goes to 0x28.
        pc = y << 3;
        return 16;
    }
}
