package potato.cpu.huc6280;

/**
 * The HuC6280: a 65C02 core with decimal mode, the PC Engine's own instructions, its timer and
 * its interrupt controller. The MPRs live in the host. Cycles are counted at 7.16 MHz, so an
 * instruction run in low speed (CSL) costs four times as many.
 */
public final class Huc6280Cpu {

	/** Cycles run since the machine started. */
	public static long fullCycles = 0;

	public int PC;
	/**
	 * A, X, Y and S stay within 0-255: every value stored in them is already masked to 8 bits.
	 */
	private int A, X, Y, S;
	/**
	 * The status register is kept as separate flags; getP and setP pack and unpack them.
	 */
	private boolean fN, fV, fT, fD, fI, fZ, fC;

	/** T flag of the instruction being run: ORA, AND, EOR and ADC then work on the zero page byte at X. */
	private boolean t;
	/**
	 * Cycles the instruction being run adds to its CYCLES entry: decimal mode, the T flag, taken
	 * branches and block transfers.
	 */
	private int extra;
	/**
	 * Multiplier of each instruction's cycles: 4 in low speed (CSL), 1 in high speed (CSH).
	 */
	private int speed;
	/** Cycles left to run; negative when the last instruction overran the slice. */
	private int owed;

	/** MPRs holding work RAM, which the fast path may read and write. */
	private final boolean[] ram = new boolean[8];
	private final PceBusListener host;

	/**
	 * timerClock gathers cycles toward the next 1024-cycle tick of the 7-bit counter.
	 */
	private int timerReload, timerCounter, timerClock;
	private boolean timerOn;
	/** Interrupt requests and their disable mask: bit 0 IRQ2, bit 1 IRQ1 (VDC), bit 2 timer. */
	private int irq, irqMask;

	/**
	 * Base cycles of each opcode in high speed, before extra and the speed multiplier.
	 */
	private static final int[] CYCLES = {
		8, 7, 3, 4, 6, 4, 6, 7, 3, 2, 2, 2, 7, 5, 7, 6,
		2, 7, 7, 4, 6, 4, 6, 7, 2, 5, 2, 2, 7, 5, 7, 6,
		7, 7, 3, 4, 4, 4, 6, 7, 4, 2, 2, 2, 5, 5, 7, 6,
		2, 7, 7, 2, 4, 4, 6, 7, 2, 5, 2, 2, 5, 5, 7, 6,
		7, 7, 3, 4, 8, 4, 6, 7, 3, 2, 2, 2, 4, 5, 7, 6,
		2, 7, 7, 5, 3, 4, 6, 7, 2, 5, 3, 2, 2, 5, 7, 6,
		7, 7, 2, 2, 4, 4, 6, 7, 4, 2, 2, 2, 7, 5, 7, 6,
		2, 7, 7, 17, 4, 4, 6, 7, 2, 5, 4, 2, 7, 5, 7, 6,
		2, 7, 2, 7, 4, 4, 4, 7, 2, 2, 2, 2, 5, 5, 5, 6,
		2, 7, 7, 8, 4, 4, 4, 7, 2, 5, 2, 2, 5, 5, 5, 6,
		2, 7, 2, 7, 4, 4, 4, 7, 2, 2, 2, 2, 5, 5, 5, 6,
		2, 7, 7, 8, 4, 4, 4, 7, 2, 5, 2, 2, 5, 5, 5, 6,
		2, 7, 2, 17, 4, 4, 6, 7, 2, 2, 2, 2, 5, 5, 7, 6,
		2, 7, 7, 17, 3, 4, 6, 7, 2, 5, 3, 2, 2, 5, 7, 6,
		2, 7, 2, 17, 4, 4, 6, 7, 2, 2, 2, 2, 5, 5, 7, 6,
		2, 7, 7, 17, 2, 4, 6, 7, 2, 5, 4, 2, 2, 5, 7, 6 };

	public Huc6280Cpu(PceBusListener host) {
		this.host = host;
	}

	/**
	 * Maps bank 0 into MPR7 (the only MPR the hardware sets) and starts at the reset vector, in
	 * low speed with interrupts disabled.
	 */
	public void reset() {
		// MPR7 goes through map first, so the reset vector below is read from bank 0.
		map(7, 0);
		// MPR0-6 keep whatever the host holds; only their RAM flags are refreshed to match it.
		for (int i = 0; i < 7; i++) {
			ram[i] = isRam(host.getPageIndex(i));
		}
		fI = true;
		fD = false;
		fT = false;
		S = 0xFF;
		speed = 4;
		owed = 0;
		timerOn = false;
		irq = 0;
		irqMask = 0;
		PC = host.readMemory16(0xFFFE);
	}

	/** Runs the given number of cycles, carrying over what the last instruction overran. */
	public void execute(int cycles) {
		// owed may start negative from the last call, so this slice runs that much less: owed -5
		// and 100 cycles given runs 95.
		owed += cycles;
		while (owed > 0) {
			int pending = irq & ~irqMask;
			int c;
			if (pending != 0 && !fI) {
				// The timer comes first, then IRQ1, then IRQ2. The request stays set, so the
				// handler must clear it.
				c = interrupt((pending & 4) != 0 ? 0xFFFA : (pending & 2) != 0 ? 0xFFF8 : 0xFFF6);
			} else {
				c = step();
			}
			// Scaled to 7.16 MHz cycles: a 2-cycle instruction in low speed costs 8.
			c *= speed;
			owed -= c;
			// fullCycles is static, so every instance adds to the same count.
			fullCycles += c;
			// The timer counts scaled cycles, so it runs at the same rate in either speed.
			if (timerOn) {
				// The counter steps every 1024 cycles and, past zero, reloads and requests its IRQ.
				for (timerClock += c; timerClock >= 1024; timerClock -= 1024) {
					// The counter reloads on the tick after it reaches 0, so a reload of N gives N
					// + 1 ticks between requests.
					if (timerCounter == 0) {
						timerCounter = timerReload;
						irq |= 4;
					} else {
						timerCounter--;
					}
				}
			}
		}
	}

	/** IRQ1 (line 1, the VDC) or IRQ2 (line 2): level lines, held until the device drops them. */
	public void setIrqLine(int line, boolean on) {
		// Any line other than 1 is taken as IRQ2.
		int bit = line == 1 ? 2 : 1;
		irq = on ? irq | bit : irq & ~bit;
	}

	/** 0x0C00 sets the reload value, bit 0 of 0x0C01 starts (from the reload value) or stops the timer. */
	public void writeTimer(int reg, int data) {
		if (reg == 0) {
			// The counter is 7 bits wide.
			timerReload = data & 0x7F;
		} else {
			// Only a write that starts a stopped timer restarts the counter; writing 1 again while
			// running leaves it counting.
			if (!timerOn && (data & 1) != 0) {
				timerCounter = timerReload;
				// The first tick comes a full 1024 cycles after the start.
				timerClock = 0;
			}
			timerOn = (data & 1) != 0;
		}
	}

	public int readTimer(int reg) {
		// Both registers read the counter.
		return timerCounter & 0x7F;
	}

	/** 0x1402 is the disable mask; a write to 0x1403 acknowledges the timer. */
	public void writeIrqRegister(int reg, int data) {
		if (reg == 2) {
			// Only bits 0-2 are kept: IRQ2, IRQ1 and the timer.
			irqMask = data & 7;
		} else if (reg == 3) {
			// Only the timer request is cleared; IRQ1 and IRQ2 follow setIrqLine.
			irq &= ~4;
		}
	}

	/** 0x1402 reads the mask, 0x1403 the requests. */
	public int readIrqRegister(int reg) {
		// Other registers read 0.
		return reg == 2 ? irqMask : reg == 3 ? irq : 0;
	}

	private int interrupt(int vector) {
		push16(PC);
		// P is pushed with B (0x10) clear, unlike BRK, and after PC, so RTI pulls it first.
		push(getP() & ~0x10);
		fI = true;
		fD = false;
		fT = false;
		// Eight cycles, scaled by speed in execute like any instruction.
		PC = host.readMemory16(vector);
		return 8;
	}

	private static boolean isRam(int bank) {
		// Banks 0xF8-0xFB are work RAM.
		return (bank & 0xFC) == 0xF8;
	}

	private void map(int mpr, int bank) {
		host.mapPage(mpr, bank);
		// Every MPR change must come through here so that rd and wr pick the right path.
		ram[mpr] = isRam(bank & 0xFF);
	}

	/** Work RAM takes the fast path; ROM, I/O and the rest the banked one. */
	private int rd(int a) {
		// a >> 13 picks the MPR of the 8 KB page. The mask wraps sums such as a + 1 in JMP (abs),
		// so 0xFFFF + 1 reads 0x0000.
		a &= 0xFFFF;
		return ram[a >> 13] ? host.readMemory(a) : host.readBankedMemory(a);
	}

	private void wr(int a, int d) {
		a &= 0xFFFF;
		if (ram[a >> 13]) {
			host.writeMemory(a, d & 0xFF);
		} else {
			host.writeBankedMemory(a, d & 0xFF);
		}
	}

	private int fetch() {
		int v = rd(PC);
		PC = (PC + 1) & 0xFFFF;
		return v;
	}

	private int fetch16() {
		// Java evaluates the left operand first, so the low byte is fetched first.
		return fetch() | fetch() << 8;
	}

	private void push(int v) {
		// The stack is logical 0x2100-0x21FF; a push writes, then moves S down.
		wr(0x2100 | S, v);
		S = (S - 1) & 0xFF;
	}

	private void push16(int v) {
		// High byte first, so pull16 gets the low byte back first.
		push(v >> 8);
		push(v & 0xFF);
	}

	private int pull() {
		// S moves up before the read, the reverse of push.
		S = (S + 1) & 0xFF;
		return rd(0x2100 | S);
	}

	private int pull16() {
		// The low byte is pulled first, by Java's left-to-right order, undoing push16.
		return pull() | pull() << 8;
	}

	private int getP() {
		// Bit 4 (B) always reads as 1, so PHP and BRK push it set.
		return (fN ? 0x80 : 0) | (fV ? 0x40 : 0) | (fT ? 0x20 : 0) | 0x10 | (fD ? 8 : 0) | (fI ? 4 : 0) | (fZ ? 2 : 0) | (fC ? 1 : 0);
	}

	private void setP(int p) {
		// Bit 4 is not stored; the other seven bits are.
		fN = (p & 0x80) != 0;
		fV = (p & 0x40) != 0;
		fT = (p & 0x20) != 0;
		fD = (p & 8) != 0;
		fI = (p & 4) != 0;
		fZ = (p & 2) != 0;
		fC = (p & 1) != 0;
	}

	private int nz(int v) {
		// Masks to 8 bits and returns the result, so nz(Y - 1) with Y 0 gives 0xFF with N set.
		v &= 0xFF;
		fN = v >= 0x80;
		fZ = v == 0;
		return v;
	}

	private int zp() {
		// The zero page is logical 0x2000-0x20FF.
		return 0x2000 | fetch();
	}

	private int zpx() {
		// The index wraps within the zero page: 0xF0 plus X 0x20 is 0x2010.
		return 0x2000 | ((fetch() + X) & 0xFF);
	}

	private int zpy() {
		return 0x2000 | ((fetch() + Y) & 0xFF);
	}

	private int absx() {
		return (fetch16() + X) & 0xFFFF;
	}

	private int absy() {
		return (fetch16() + Y) & 0xFFFF;
	}

	/** A pointer in the zero page, whose high byte wraps within it. */
	private int pointer(int z) {
		// With z 0xFF, the low byte comes from 0x20FF and the high byte from 0x2000.
		return rd(0x2000 | z) | rd(0x2000 | ((z + 1) & 0xFF)) << 8;
	}

	/** The addressing modes of bits 2-4 of the ORA/AND/EOR/ADC/STA/LDA/CMP/SBC opcodes. */
	private int address(int mode) {
		switch (mode) {
		// (zp,X): the sum wraps within the zero page before the pointer is read.
		case 0: return pointer((fetch() + X) & 0xFF);
		case 1: return zp();
		// Immediate: returns the operand's own address and steps over it, so rd(a) yields the
		// immediate.
		case 2: PC = (PC + 1) & 0xFFFF; return (PC - 1) & 0xFFFF;
		case 3: return fetch16();
		// (zp),Y: Y is added after the pointer is read, with a 16-bit wrap.
		case 4: return (pointer(fetch()) + Y) & 0xFFFF;
		case 5: return zpx();
		case 6: return absy();
		default: return absx();
		}
	}

	private int adc(int a, int m) {
		int c = fC ? 1 : 0;
		if (fD) {
			// Decimal mode costs one more cycle and leaves V unchanged.
			extra++;
			int lo = (a & 0x0F) + (m & 0x0F) + c;
			// For 0x19 + 0x28 the low digit 17 becomes 23, carrying 1 into the high digit, so the
			// result is 0x47.
			if (lo > 9) {
				lo += 6;
			}
			int r = (a & 0xF0) + (m & 0xF0) + (lo > 0x0F ? 0x10 : 0) + (lo & 0x0F);
			// For 0x90 + 0x20, 0xB0 becomes 0x110, so the result is 0x10 with C set.
			if (r > 0x9F) {
				r += 0x60;
			}
			fC = r > 0xFF;
			return r & 0xFF;
		}
		int r = a + m + c;
		// V is set when both operands share a sign and the result does not.
		fV = (~(a ^ m) & (a ^ r) & 0x80) != 0;
		fC = r > 0xFF;
		return r & 0xFF;
	}

	private int sbc(int a, int m) {
		if (fD) {
			// C set means no borrow, as in binary SBC.
			extra++;
			int b = fC ? 0 : 1;
			int lo = (a & 0x0F) - (m & 0x0F) - b;
			int hi = (a & 0xF0) - (m & 0xF0);
			// For 0x42 - 0x15 the low digit -3 becomes -9 and borrows 0x10, so 0x20 | 7 gives
			// 0x27.
			if (lo < 0) {
				lo -= 6;
				hi -= 0x10;
			}
			if (hi < 0) {
				hi -= 0x60;
			}
			// C comes from the binary difference of the operands.
			fC = a - m - b >= 0;
			return (hi & 0xF0) | (lo & 0x0F);
		}
		// Binary SBC is ADC of the complement, so C and V follow adc.
		return adc(a, m ^ 0xFF);
	}

	/** ORA, AND, EOR, ADC (op 0-3), on A or, with the T flag, on the zero page byte at X. */
	private void alu(int op, int m) {
		// t is the T flag left by the previous instruction (SET); with it, A is neither read nor
		// written.
		int acc = t ? rd(0x2000 | X) : A;
		switch (op) {
		case 0: acc |= m; break;
		case 1: acc &= m; break;
		case 2: acc ^= m; break;
		default: acc = adc(acc, m);
		}
		nz(acc);
		if (t) {
			wr(0x2000 | X, acc);
			// The memory operand costs three more cycles.
			extra += 3;
		} else {
			A = acc;
		}
	}

	private void compare(int r, int m) {
		// The comparison is unsigned; N and Z come from the difference masked to 8 bits.
		fC = r >= m;
		nz(r - m);
	}

	/** ASL, ROL, LSR, ROR, DEC, INC: op 0, 1, 2, 3, 6, 7. */
	private int shift(int op, int v) {
		// v is 0-255 on entry; nz drops the bit shifted out past bit 7.
		int c = fC ? 1 : 0;
		switch (op) {
		case 0: fC = v >= 0x80; v <<= 1; break;
		case 1: fC = v >= 0x80; v = v << 1 | c; break;
		case 2: fC = (v & 1) != 0; v >>= 1; break;
		case 3: fC = (v & 1) != 0; v = v >> 1 | c << 7; break;
		// DEC of 0 gives 0xFF and INC of 0xFF gives 0, both through nz.
		case 6: v--; break;
		default: v++;
		}
		return nz(v);
	}

	private void bit(int m) {
		// N and V copy bits 7 and 6 of the operand; only Z uses A.
		fN = m >= 0x80;
		fV = (m & 0x40) != 0;
		fZ = (A & m) == 0;
	}

	/** TST: N and V from memory, Z from the immediate ANDed with it. */
	private void tst(int imm, int m) {
		bit(m);
		fZ = (imm & m) == 0;
	}

	private void tsb(int a, boolean set) {
		int m = rd(a);
		// Z comes from A and the value before it is changed.
		fZ = (A & m) == 0;
		wr(a, set ? m | A : m & ~A);
	}

	private void branch(boolean take) {
		// The signed offset is fetched even when the branch is not taken, and counts from the PC
		// after it.
		int offset = (byte) fetch();
		if (take) {
			PC = (PC + offset) & 0xFFFF;
			// A taken branch costs two more cycles.
			extra += 2;
		}
	}

	/** TII, TDD, TIN, TIA, TAI: source, destination, length (0 is 65536). */
	private void transfer(int op) {
		int src = fetch16(), dst = fetch16(), len = fetch16();
		if (len == 0) {
			len = 0x10000;
		}
		for (int i = 0; i < len; i++) {
			// TIA (0xE3) alternates the destination between dst and dst + 1, and TAI (0xF3) does
			// the same with the source. TIN (0xD3) keeps dst fixed, TDD (0xC3) counts both down
			// and TII counts both up; rd and wr wrap the sums to 16 bits.
			int s = op == 0xF3 ? src + (i & 1) : op == 0xC3 ? src - i : src + i;
			int d = op == 0xE3 ? dst + (i & 1) : op == 0xD3 ? dst : op == 0xC3 ? dst - i : dst + i;
			// The whole block runs inside one step, so no interrupt is taken until it ends.
			wr(d, rd(s));
		}
		// Six cycles a byte: 65536 bytes add 393216, which fits an int.
		extra += 6 * len;
	}

	private int step() {
		int op = fetch(), a, m;
		// T applies only to the instruction right after SET, so it is taken and cleared before
		// decoding.
		t = fT;
		fT = false;
		extra = 0;

		// Opcodes with low bits 01, except 0x89 (BIT #imm), plus the (zp) forms 0x12, 0x32, ...
		// 0xF2.
		if (((op & 3) == 1 && op != 0x89) || (op & 0x1F) == 0x12) {
			a = (op & 0x1F) == 0x12 ? pointer(fetch()) : address((op >> 2) & 7);
			// Bits 5-7 pick the op: 0-3 alu, 4 STA, 5 LDA, 6 CMP, 7 SBC.
			switch (op >> 5) {
			case 4: wr(a, A); break;
			case 5: A = nz(rd(a)); break;
			case 6: compare(A, rd(a)); break;
			case 7: A = nz(sbc(A, rd(a))); break;
			default: alu(op >> 5, rd(a));
			}
		} else if ((op & 7) == 6 && (op < 0x80 || op >= 0xC0)) {
			// ASL, ROL, LSR, ROR, DEC, INC on zp, abs, zp,X and abs,X
			a = (op & 0x10) == 0 ? ((op & 8) == 0 ? zp() : fetch16()) : ((op & 8) == 0 ? zpx() : absx());
			// Read-modify-write. Bits 5-7 give 0-3 below 0x80 and 6-7 from 0xC0, the op numbers of
			// shift; 0x80-0xBF are left to the switch.
			wr(a, shift(op >> 5, rd(a)));
		} else if ((op & 0x1F) == 0x10) {
			// Bits 6-7 pick N, V, C or Z, and bit 5 is the state that takes the branch: 0x10 (BPL)
			// branches when N is clear, 0xF0 (BEQ) when Z is set.
			boolean flag = (op & 0xC0) == 0 ? fN : (op & 0xC0) == 0x40 ? fV : (op & 0xC0) == 0x80 ? fC : fZ;
			branch(flag == ((op & 0x20) != 0));
		} else if ((op & 0x0F) == 7) {
			// RMB0-7, SMB0-7
			a = zp();
			// Bits 4-6 give the bit number; bit 7 of the opcode chooses SMB over RMB.
			m = 1 << ((op >> 4) & 7);
			wr(a, op >= 0x80 ? rd(a) | m : rd(a) & ~m);
		} else if ((op & 0x0F) == 0x0F) {
			// BBR0-7, BBS0-7
			m = rd(zp()) & (1 << ((op >> 4) & 7));
			// BBS (0x8F-0xFF) branches on a set bit, BBR on a clear one.
			branch((m != 0) == (op >= 0x80));
		} else {
			switch (op) {
			// BRK steps over the byte after it, pushes P with B set and shares the IRQ2 vector.
			case 0x00: fetch(); push16(PC); push(getP()); fI = true; fD = false; PC = host.readMemory16(0xFFF6); break;
			case 0x02: m = X; X = Y; Y = m; break;
			case 0x03: host.writeVdcRegisterSelect(fetch()); break;
			case 0x13: host.writeVdcDataLow(fetch()); break;
			case 0x23: host.writeVdcDataHigh(fetch()); break;
			case 0x04: tsb(zp(), true); break;
			case 0x0C: tsb(fetch16(), true); break;
			case 0x14: tsb(zp(), false); break;
			case 0x1C: tsb(fetch16(), false); break;
			case 0x08: push(getP()); break;
			case 0x28: setP(pull()); break;
			case 0x0A: case 0x2A: case 0x4A: case 0x6A: A = shift(op >> 5, A); break;
			case 0x1A: A = shift(7, A); break;
			case 0x3A: A = shift(6, A); break;
			case 0x18: fC = false; break;
			case 0x38: fC = true; break;
			case 0x58: fI = false; break;
			case 0x78: fI = true; break;
			case 0xB8: fV = false; break;
			case 0xD8: fD = false; break;
			case 0xF8: fD = true; break;
			case 0xF4: fT = true; break;
			// The target is fetched before the push, which saves the address of its last byte; RTS
			// adds 1 back.
			case 0x20: a = fetch16(); push16((PC - 1) & 0xFFFF); PC = a; break;
			// The offset counts from the PC after the operand, as it does for branches.
			case 0x44: m = (byte) fetch(); push16((PC - 1) & 0xFFFF); PC = (PC + m) & 0xFFFF; break;
			case 0x60: PC = (pull16() + 1) & 0xFFFF; break;
			// RTI pulls P, then PC, undoing interrupt; unlike RTS, it adds no 1.
			case 0x40: setP(pull()); PC = pull16(); break;
			case 0x4C: PC = fetch16(); break;
			// a + 1 may cross a page, and rd wraps it to 16 bits.
			case 0x6C: a = fetch16(); PC = rd(a) | rd(a + 1) << 8; break;
			case 0x7C: a = absx(); PC = rd(a) | rd(a + 1) << 8; break;
			case 0x80: branch(true); break;
			case 0x22: m = A; A = X; X = m; break;
			case 0x42: m = A; A = Y; Y = m; break;
			// CLA, CLX and CLY leave the flags unchanged.
			case 0x62: A = 0; break;
			case 0x82: X = 0; break;
			case 0xC2: Y = 0; break;
			case 0x43:
				m = fetch();
				// With several bits set, A gets the highest MPR named.
				for (int i = 0; i < 8; i++) {
					if ((m & 1 << i) != 0) {
						A = host.getPageIndex(i) & 0xFF;
					}
				}
				break;
			case 0x53:
				m = fetch();
				for (int i = 0; i < 8; i++) {
					if ((m & 1 << i) != 0) {
						// Every MPR named gets bank A, through map so that the RAM flags follow.
						map(i, A);
					}
				}
				break;
			case 0x54: speed = 4; break;
			case 0xD4: speed = 1; break;
			case 0x73: case 0xC3: case 0xD3: case 0xE3: case 0xF3: transfer(op); break;
			// The immediate comes before the address operand.
			case 0x83: m = fetch(); tst(m, rd(zp())); break;
			case 0x93: m = fetch(); tst(m, rd(fetch16())); break;
			case 0xA3: m = fetch(); tst(m, rd(zpx())); break;
			case 0xB3: m = fetch(); tst(m, rd(absx())); break;
			case 0x24: bit(rd(zp())); break;
			case 0x2C: bit(rd(fetch16())); break;
			case 0x34: bit(rd(zpx())); break;
			case 0x3C: bit(rd(absx())); break;
			// BIT #imm sets N and V from the immediate too.
			case 0x89: bit(fetch()); break;
			case 0x48: push(A); break;
			case 0x5A: push(Y); break;
			case 0xDA: push(X); break;
			case 0x68: A = nz(pull()); break;
			case 0x7A: Y = nz(pull()); break;
			case 0xFA: X = nz(pull()); break;
			case 0x64: wr(zp(), 0); break;
			case 0x74: wr(zpx(), 0); break;
			case 0x9C: wr(fetch16(), 0); break;
			case 0x9E: wr(absx(), 0); break;
			case 0x84: wr(zp(), Y); break;
			case 0x8C: wr(fetch16(), Y); break;
			case 0x94: wr(zpx(), Y); break;
			case 0x86: wr(zp(), X); break;
			case 0x8E: wr(fetch16(), X); break;
			case 0x96: wr(zpy(), X); break;
			case 0xA0: Y = nz(fetch()); break;
			case 0xA4: Y = nz(rd(zp())); break;
			case 0xAC: Y = nz(rd(fetch16())); break;
			case 0xB4: Y = nz(rd(zpx())); break;
			case 0xBC: Y = nz(rd(absx())); break;
			case 0xA2: X = nz(fetch()); break;
			case 0xA6: X = nz(rd(zp())); break;
			case 0xAE: X = nz(rd(fetch16())); break;
			case 0xB6: X = nz(rd(zpy())); break;
			case 0xBE: X = nz(rd(absy())); break;
			case 0xC0: compare(Y, fetch()); break;
			case 0xC4: compare(Y, rd(zp())); break;
			case 0xCC: compare(Y, rd(fetch16())); break;
			case 0xE0: compare(X, fetch()); break;
			case 0xE4: compare(X, rd(zp())); break;
			case 0xEC: compare(X, rd(fetch16())); break;
			case 0x88: Y = nz(Y - 1); break;
			case 0xC8: Y = nz(Y + 1); break;
			case 0xCA: X = nz(X - 1); break;
			case 0xE8: X = nz(X + 1); break;
			case 0x8A: A = nz(X); break;
			case 0x98: A = nz(Y); break;
			case 0xA8: Y = nz(A); break;
			case 0xAA: X = nz(A); break;
			// TSX sets N and Z; TXS below does not.
			case 0xBA: X = nz(S); break;
			case 0x9A: S = X; break;
			default: break; // NOP and the unused opcodes
			}
		}
		// High-speed cycles; execute applies the speed multiplier.
		return CYCLES[op] + extra;
	}
}
