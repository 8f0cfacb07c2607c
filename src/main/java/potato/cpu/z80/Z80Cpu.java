package potato.cpu.z80;

import java.io.IOException;

import potato.cpu.Cpu;
import potato.driver.MemoryDevice;
import potato.system.Saveable;
import potato.system.StateReader;
import potato.system.StateWriter;

/**
 * Zilog Z80 core. Memory goes through a MemoryDevice and I/O through PortAccess.readPort and
 * writePort (with the full 16-bit port address). execute runs whole instructions until the given
 * T-states are spent; the overshoot is carried into the next slice through cyclesLeft.
 */
public final class Z80Cpu implements Cpu, Saveable
{
	/**
	 * XF and YF are bits 3 and 5, copied from results.
	 */
	private static final int CF = 0x01, NF = 0x02, PF = 0x04, XF = 0x08, HF = 0x10, YF = 0x20, ZF = 0x40, SF = 0x80;

	/** The flag tested by the conditions NZ/Z, NC/C, PO/PE and P/M. */
	private static final int[] CONDITION = { ZF, CF, PF, SF };

	/** Sign, zero and the X/Y copies of a result byte; SZP adds even parity. */
	private static final int[] SZ = new int[256], SZP = new int[256];

	/** T-states of the unprefixed opcodes; taken branches add theirs in the code. */
	private static final int[] CYCLES = {
		4, 10, 7, 6, 4, 4, 7, 4, 4, 11, 7, 6, 4, 4, 7, 4,
		8, 10, 7, 6, 4, 4, 7, 4, 7, 11, 7, 6, 4, 4, 7, 4,
		7, 10, 16, 6, 4, 4, 7, 4, 7, 11, 16, 6, 4, 4, 7, 4,
		7, 10, 13, 6, 11, 11, 10, 4, 7, 11, 13, 6, 4, 4, 7, 4,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		5, 10, 10, 10, 10, 11, 7, 11, 5, 10, 10, 0, 10, 17, 7, 11,
		5, 10, 10, 11, 10, 11, 7, 11, 5, 4, 10, 11, 10, 0, 7, 11,
		5, 10, 10, 19, 10, 11, 7, 11, 5, 4, 10, 4, 10, 0, 7, 11,
		5, 10, 10, 4, 10, 11, 7, 11, 5, 6, 10, 4, 10, 0, 7, 11 };

	static
	{
		for (int i = 0; i < 256; i++)
		{
			SZ[i] = (i & (SF | YF | XF)) | (i == 0 ? ZF : 0);
			// Even parity sets PF; for example, 0x03 has two bits set and gets PF.
			SZP[i] = SZ[i] | ((Integer.bitCount(i) & 1) == 0 ? PF : 0);
		}
		// LD r,r' and the ALU on a register take 4, with (HL) 7; HALT takes 4.
		for (int op = 0x40; op < 0xc0; op++)
			CYCLES[op] = ((op & 7) == 6 || (op & 0xf8) == 0x70) && op != 0x76 ? 7 : 4;
	}

	private final MemoryDevice memory;
	private final PortAccess ports;

	private int a, f, b, c, d, e, h, l;
	/** The alternate set, as pairs. */
	private int af2, bc2, de2, hl2;
	private int ix, iy, sp, pc, i, r;
	/** The internal address register, which shows in the X/Y flags of BIT n,(HL). */
	private int memptr;
	private boolean iff1, iff2, halted, nmiPending;
	/** Set by EI: no interrupt is taken before the next instruction has run. */
	private boolean eiDelay;
	private int im;
	/** 0, 0xDD or 0xFD: the index prefix of the instruction being run. */
	private int prefix;

	/** T-states left in the slice; below 0, the overshoot of the last instruction. */
	public int cyclesLeft;
	/** The /INT level: set by triggerInterrupt, held until the device writes 0. */
	public int irqLine;
	/** The byte the interrupting device puts on the bus (IM 0 and IM 2). */
	private int irqVector = 0xff;

	/**
	 * The third argument is accepted for the callers, which pass false; this core has no mode for
	 * it to select.
	 */
	public Z80Cpu(MemoryDevice memory, PortAccess ports, boolean unused)
	{
		this.memory = memory;
		this.ports = ports;
		reset();
	}

	public void reset()
	{
		a = f = 0xff;
		b = c = d = e = h = l = 0;
		af2 = bc2 = de2 = hl2 = ix = iy = 0;
		sp = 0xffff;
		pc = i = r = memptr = im = 0;
		iff1 = iff2 = halted = nmiPending = eiDelay = false;
		irqLine = 0;
		cyclesLeft = 0;
	}

	public void triggerNmi()
	{
		nmiPending = true;
	}

	/**
	 * This only raises the line. execute takes the interrupt once IFF1 is set and no EI delay is
	 * pending.
	 */
	public void triggerInterrupt(int bus)
	{
		irqVector = bus;
		irqLine = 1;
	}

	public int getRegister(String name)
	{
		switch (name)
		{
			case "PC": return pc;
			case "SP": return sp;
			case "AF": return (a << 8) | f;
			case "BC": return (b << 8) | c;
			case "DE": return (d << 8) | e;
			case "HL": return (h << 8) | l;
			case "IX": return ix;
			case "IY": return iy;
			case "I": return i;
			case "R": return r;
			default: throw new IllegalArgumentException("No Z80 register " + name);
		}
	}

	/**
	 * Runs until tstates more T-states are spent, taking the NMI and /INT between instructions.
	 */
	public void execute(int tstates)
	{
		cyclesLeft += tstates;
		while (cyclesLeft > 0)
		{
			// The NMI wins over /INT and is taken even with IFF1 clear.
			if (nmiPending)
			{
				nmiPending = false;
				// IFF2 keeps the state for RETN
				halted = false;
				iff1 = false;
				// Accepting an interrupt counts as an M1 cycle and steps R.
				countR();
				push(pc);
				pc = memptr = 0x66;
				cyclesLeft -= 11;
			} else if (irqLine != 0 && iff1 && !eiDelay)
			{
				halted = false;
				iff1 = iff2 = false;
				countR();
				push(pc);
				if (im == 2)
				{
					// The handler address is read from I * 256 + the bus byte; for example, I 0x38
					// and byte 0xFF read 0x38FF and 0x3900.
					pc = memptr = read16((i << 8) | (irqVector & 0xff));
					cyclesLeft -= 19;
				} else
				{
					// IM 1, or IM 0 with an RST on the bus (0xFF on these machines)
					pc = memptr = im == 1 ? 0x38 : irqVector & 0x38;
					cyclesLeft -= 13;
				}
			} else if (halted)
			{
				// HALT runs NOPs until an interrupt
				countR();
				cyclesLeft -= 4;
			} else
			{
				// The EI delay covers exactly one instruction, since it is cleared before that
				// instruction runs.
				eiDelay = false;
				step();
			}
		}
	}

	// ======= Bus ======= //

	private int read(int address)
	{
		return memory.readMemory(address & 0xffff) & 0xff;
	}

	private void write(int address, int value)
	{
		memory.writeMemory(address & 0xffff, value & 0xff);
	}

	private int read16(int address)
	{
		// Little-endian; address + 1 wraps through read's mask.
		return read(address) | (read(address + 1) << 8);
	}

	private void write16(int address, int value)
	{
		write(address, value);
		write(address + 1, value >> 8);
	}

	private int fetch()
	{
		int v = read(pc);
		pc = (pc + 1) & 0xffff;
		return v;
	}

	private int fetch16()
	{
		int v = fetch();
		return v | (fetch() << 8);
	}

	/** An opcode fetch (M1), which counts up the low 7 bits of R. */
	private int fetchOpcode()
	{
		countR();
		return fetch();
	}

	private void countR()
	{
		// Bit 7 of R is kept and only the low 7 bits count, so 0x7F becomes 0x00 and 0xFF becomes
		// 0x80.
		r = (r & 0x80) | ((r + 1) & 0x7f);
	}

	private void push(int v)
	{
		// The stack grows down by two, with the low byte at the lower address.
		sp = (sp - 2) & 0xffff;
		write16(sp, v);
	}

	private int pop()
	{
		int v = read16(sp);
		sp = (sp + 2) & 0xffff;
		return v;
	}

	private int in(int port)
	{
		return ports.readPort(port & 0xffff) & 0xff;
	}

	private void out(int port, int value)
	{
		ports.writePort(port & 0xffff, value & 0xff);
	}

	// ======= Registers ======= //

	/** HL, or IX/IY after a prefix. */
	private int hl()
	{
		return prefix == 0xdd ? ix : prefix == 0xfd ? iy : (h << 8) | l;
	}

	private void setHl(int v)
	{
		v &= 0xffff;
		if (prefix == 0xdd)
			ix = v;
		else if (prefix == 0xfd)
			iy = v;
		else
		{
			h = v >> 8;
			l = v & 0xff;
		}
	}

	/** The pair p of an opcode: BC, DE, HL (or IX/IY), SP. */
	private int pair(int p)
	{
		switch (p)
		{
			case 0: return (b << 8) | c;
			case 1: return (d << 8) | e;
			case 2: return hl();
			default: return sp;
		}
	}

	private void setPair(int p, int v)
	{
		v &= 0xffff;
		switch (p)
		{
			case 0: b = v >> 8; c = v & 0xff; break;
			case 1: d = v >> 8; e = v & 0xff; break;
			case 2: setHl(v); break;
			default: sp = v;
		}
	}

	/** The register r of an opcode: B C D E H L - A; after a prefix H and L are the index halves. */
	private int reg(int n)
	{
		switch (n)
		{
			case 0: return b;
			case 1: return c;
			case 2: return d;
			case 3: return e;
			case 4: return hl() >> 8;
			case 5: return hl() & 0xff;
			default: return a;
		}
	}

	/**
	 * v must already be 0 to 255, because nothing here masks it.
	 */
	private void setReg(int n, int v)
	{
		switch (n)
		{
			case 0: b = v; break;
			case 1: c = v; break;
			case 2: d = v; break;
			case 3: e = v; break;
			case 4: setHl((hl() & 0xff) | (v << 8)); break;
			case 5: setHl((hl() & 0xff00) | v); break;
			default: a = v;
		}
	}

	/** The address of (HL), or of (IX+d)/(IY+d) after a prefix (which reads d). */
	private int addr()
	{
		if (prefix == 0)
			return (h << 8) | l;
		// A displacement costs 8 more T-states on top of the CYCLES entry.
		cyclesLeft -= 8;
		// d is signed, so 0xFF addresses IX - 1.
		memptr = (hl() + (byte) fetch()) & 0xffff;
		return memptr;
	}

	private boolean condition(int cc)
	{
		// cc bits 1 to 2 pick the flag and bit 0 says whether it must be set; for example, cc 5
		// (PE) needs PF set.
		return ((f & CONDITION[cc >> 1]) != 0) == ((cc & 1) != 0);
	}

	// ======= Arithmetic ======= //

	/** ADD ADC SUB SBC AND XOR OR CP on A. */
	private void alu(int op, int v)
	{
		int res;
		switch (op)
		{
			case 0:
			case 1:
				res = a + v + (op == 1 ? f & CF : 0);
				// H comes from bit 4 of a ^ v ^ res. V is set when same-sign operands give a
				// result of the other sign, and bit 7 shifted right by 5 lands on PF.
				f = SZ[res & 0xff] | ((res >> 8) & CF) | ((a ^ v ^ res) & HF) | (((a ^ ~v) & (a ^ res) & 0x80) >> 5);
				a = res & 0xff;
				break;
			case 2:
			case 3:
			case 7:
				res = a - v - (op == 3 ? f & CF : 0);
				// For subtraction V is set when the operands differ in sign and the result's sign
				// differs from A's.
				f = SZ[res & 0xff] | ((res >> 8) & CF) | NF | ((a ^ v ^ res) & HF) | (((a ^ v) & (a ^ res) & 0x80) >> 5);
				if (op == 7)
					// CP takes X and Y from the operand
					f = (f & ~(YF | XF)) | (v & (YF | XF));
				else
					a = res & 0xff;
				break;
			case 4:
				a &= v;
				f = SZP[a] | HF;
				break;
			case 5:
				a ^= v;
				f = SZP[a];
				break;
			default:
				a |= v;
				f = SZP[a];
		}
	}

	private int inc8(int v)
	{
		v = (v + 1) & 0xff;
		// C is kept, and V is set only when 0x7F becomes 0x80.
		f = (f & CF) | SZ[v] | (v == 0x80 ? PF : 0) | ((v & 0x0f) == 0 ? HF : 0);
		return v;
	}

	private int dec8(int v)
	{
		v = (v - 1) & 0xff;
		// C is kept, and V is set only when 0x80 becomes 0x7F.
		f = (f & CF) | NF | SZ[v] | (v == 0x7f ? PF : 0) | ((v & 0x0f) == 0x0f ? HF : 0);
		return v;
	}

	private int add16(int x, int y)
	{
		int res = x + y;
		// S, Z and P/V are kept. H comes from bit 11, and X and Y from the high byte of the
		// result.
		f = (f & (SF | ZF | PF)) | ((res >> 16) & CF) | (((x ^ y ^ res) >> 8) & HF) | ((res >> 8) & (YF | XF));
		memptr = (x + 1) & 0xffff;
		return res & 0xffff;
	}

	/** ADC HL,v (subtract false) or SBC HL,v. */
	private int adcSbc16(int v, boolean subtract)
	{
		int x = (h << 8) | l;
		int res = subtract ? x - v - (f & CF) : x + v + (f & CF);
		int overflow = subtract ? (x ^ v) & (x ^ res) : (x ^ ~v) & (x ^ res);
		// Overflow bit 15 shifted right by 13 lands on PF (bit 2).
		f = (subtract ? NF : 0) | ((res >> 16) & CF) | (((x ^ v ^ res) >> 8) & HF) | ((res >> 8) & (SF | YF | XF))
				| ((res & 0xffff) == 0 ? ZF : 0) | ((overflow & 0x8000) >> 13);
		memptr = (x + 1) & 0xffff;
		return res & 0xffff;
	}

	/** RLC RRC RL RR SLA SRA SLL SRL. */
	private int shift(int op, int v)
	{
		int res, carry;
		switch (op)
		{
			case 0: res = (v << 1) | (v >> 7); carry = v >> 7; break;
			case 1: res = (v >> 1) | (v << 7); carry = v & 1; break;
			case 2: res = (v << 1) | (f & CF); carry = v >> 7; break;
			case 3: res = (v >> 1) | ((f & CF) << 7); carry = v & 1; break;
			case 4: res = v << 1; carry = v >> 7; break;
			case 5: res = (v >> 1) | (v & 0x80); carry = v & 1; break;
			// 6 shifts a 1 into bit 0.
			case 6: res = (v << 1) | 1; carry = v >> 7; break;
			default: res = v >> 1; carry = v & 1;
		}
		res &= 0xff;
		// Every shift sets S, Z, P/V as parity and C, and clears H and N.
		f = SZP[res] | carry;
		return res;
	}

	// ======= Instructions ======= //

	private void step()
	{
		prefix = 0;
		int op = fetchOpcode();
		// In a run of DD/FD prefixes only the last one counts. Each prefix costs 4 T-states and an
		// R step.
		while (op == 0xdd || op == 0xfd)
		{
			prefix = op;
			cyclesLeft -= 4;
			op = fetchOpcode();
		}
		// CYCLES is charged before the opcode runs; handlers then take extra T-states or give some
		// back.
		cyclesLeft -= CYCLES[op];
		int y = (op >> 3) & 7, z = op & 7;
		switch (op >> 6)
		{
			case 0:
				opcode0(y, z);
				break;
			case 1:
				if (op == 0x76)
					halted = true;
				else if (z == 6)
				{
					// LD H,(IX+d) loads the real H
					int address = addr();
					prefix = 0;
					setReg(y, read(address));
				} else if (y == 6)
				{
					// Clearing the prefix after addr makes the stored register the real H or L.
					int address = addr();
					prefix = 0;
					write(address, reg(z));
				} else
					setReg(y, reg(z));
				break;
			case 2:
				// addr charges the displacement cost when a prefix is present.
				alu(y, z == 6 ? read(addr()) : reg(z));
				break;
			default:
				opcode3(op, y, z);
		}
	}

	/** Opcodes 0x00-0x3F. */
	private void opcode0(int y, int z)
	{
		int p = y >> 1, v;
		switch (z)
		{
			case 0:
				if (y == 1)
				{
					v = af2;
					af2 = (a << 8) | f;
					a = v >> 8;
					f = v & 0xff;
				} else if (y >= 2)
				{
					// DJNZ, JR, JR cc
					int offset = (byte) fetch();
					// DJNZ decrements B first and jumps while it is not zero; the offset byte is
					// always read.
					boolean jump = y == 2 ? (b = (b - 1) & 0xff) != 0 : y == 3 || condition(y - 4);
					if (jump)
					{
						pc = memptr = (pc + offset) & 0xffff;
						// A taken jump costs 5 more T-states.
						cyclesLeft -= 5;
					}
				}
				break;
			case 1:
				if ((y & 1) == 0)
					setPair(p, fetch16());
				else
					setHl(add16(hl(), pair(p)));
				break;
			case 2:
				v = y < 4 ? pair(p) : fetch16();
				switch (y)
				{
					case 0:
					case 2:
					case 6:
						write(v, a);
						// MEMPTR gets A in the high byte and the low byte of address + 1.
						memptr = (a << 8) | ((v + 1) & 0xff);
						break;
					case 4:
						write16(v, hl());
						memptr = (v + 1) & 0xffff;
						break;
					case 5:
						setHl(read16(v));
						memptr = (v + 1) & 0xffff;
						break;
					default:
						a = read(v);
						memptr = (v + 1) & 0xffff;
				}
				break;
			case 3:
				// 16-bit increment and decrement change no flags.
				setPair(p, pair(p) + ((y & 1) == 0 ? 1 : -1));
				break;
			case 4:
			case 5:
				if (y == 6)
				{
					int address = addr();
					v = read(address);
					// The read and the write use the same address, with d read only once.
					write(address, z == 4 ? inc8(v) : dec8(v));
				} else
					setReg(y, z == 4 ? inc8(reg(y)) : dec8(reg(y)));
				break;
			case 6:
				if (y == 6)
				{
					int address = addr();
					if (prefix != 0)
						cyclesLeft += 3;
					write(address, fetch());
				} else
					setReg(y, fetch());
				break;
			default:
				accumulatorOp(y);
		}
	}

	/** RLCA RRCA RLA RRA DAA CPL SCF CCF. */
	private void accumulatorOp(int y)
	{
		// S, Z and P/V are kept by the rotates, SCF and CCF.
		int kept = f & (SF | ZF | PF);
		switch (y)
		{
			case 4:
			{
				int add = 0, carry = f & CF;
				// N picks add or subtract for the correction. For example, 0x9A after an add
				// becomes 0x00 with C set.
				if ((f & HF) != 0 || (a & 0x0f) > 9)
					add = 6;
				if (carry != 0 || a > 0x99)
				{
					add |= 0x60;
					carry = CF;
				}
				int res = ((f & NF) != 0 ? a - add : a + add) & 0xff;
				f = SZP[res] | carry | (f & NF) | ((a ^ res) & HF);
				a = res;
				break;
			}
			case 5:
				a ^= 0xff;
				// CPL sets H and N, and X and Y come from the new A.
				f = (f & (SF | ZF | PF | CF)) | HF | NF | (a & (YF | XF));
				break;
			case 6:
				f = kept | CF | (a & (YF | XF));
				break;
			case 7:
				// The old C moves into H, then C is flipped.
				f = (kept | ((f & CF) << 4) | (a & (YF | XF)) | (f & CF)) ^ CF;
				break;
			default:
				a = shift(y, a);
				// Of the flags from shift, only X, Y and C survive here.
				f = kept | (f & (YF | XF | CF));
		}
	}

	/** Opcodes 0xC0-0xFF. */
	private void opcode3(int op, int y, int z)
	{
		int p = y >> 1, v;
		switch (z)
		{
			case 0:
				if (condition(y))
				{
					// A taken conditional return costs 6 more.
					pc = memptr = pop();
					cyclesLeft -= 6;
				}
				break;
			case 1:
				if ((y & 1) == 0)
				{
					v = pop();
					if (p == 3)
					{
						a = v >> 8;
						f = v & 0xff;
					} else
						setPair(p, v);
				} else if (p == 0)
					pc = memptr = pop();
				else if (p == 1)
				{
					// BC, DE and HL swap with the alternates whatever the prefix is.
					v = bc2; bc2 = (b << 8) | c; b = v >> 8; c = v & 0xff;
					v = de2; de2 = (d << 8) | e; d = v >> 8; e = v & 0xff;
					v = hl2; hl2 = (h << 8) | l; h = v >> 8; l = v & 0xff;
				} else if (p == 2)
					pc = hl();
				else
					sp = hl();
				break;
			case 2:
				// MEMPTR takes the target even when the jump is not taken.
				memptr = fetch16();
				if (condition(y))
					pc = memptr;
				break;
			case 3:
				switch (y)
				{
					case 0:
						pc = memptr = fetch16();
						break;
					case 1:
						prefixCb();
						break;
					case 2:
						v = fetch();
						// A also forms the high byte of the port address.
						out((a << 8) | v, a);
						memptr = (a << 8) | ((v + 1) & 0xff);
						break;
					case 3:
						v = (a << 8) | fetch();
						a = in(v);
						memptr = (v + 1) & 0xffff;
						break;
					case 4:
						// The word at SP swaps with HL, IX or IY, and MEMPTR gets the old stack
						// word.
						v = read16(sp);
						write16(sp, hl());
						setHl(v);
						memptr = v;
						break;
					case 5:
						// EX DE,HL ignores the index prefixes
						v = d; d = h; h = v;
						v = e; e = l; l = v;
						break;
					case 6:
						iff1 = iff2 = false;
						break;
					default:
						iff1 = iff2 = true;
						// Both flip-flops are set, and /INT stays blocked until after the next
						// instruction.
						eiDelay = true;
				}
				break;
			case 4:
				memptr = fetch16();
				if (condition(y))
				{
					push(pc);
					pc = memptr;
					// A taken conditional call costs 7 more.
					cyclesLeft -= 7;
				}
				break;
			case 5:
				if ((y & 1) == 0)
					push(p == 3 ? (a << 8) | f : pair(p));
				else if (p == 0)
				{
					memptr = fetch16();
					push(pc);
					pc = memptr;
				} else
					prefixEd();
				break;
			case 6:
				alu(y, fetch());
				break;
			default:
				push(pc);
				// The target is op & 0x38, so 0xFF goes to 0x38.
				pc = memptr = op & 0x38;
		}
	}

	/** CB: rotates, shifts and bits; DDCB/FDCB read d before the opcode. */
	private void prefixCb()
	{
		boolean indexed = prefix != 0;
		// d is read before the opcode byte, because the indexed forms put it first; with no prefix
		// addr just returns HL.
		int address = addr();
		// The last byte of an indexed form is not an M1 fetch, so it does not step R.
		int op = indexed ? fetch() : fetchOpcode();
		prefix = 0;
		int y = (op >> 3) & 7, z = op & 7;
		boolean inMemory = indexed || z == 6;
		// For example, BIT n,(IX+d) costs 4 + 8 + 12 - 4 = 20, RLC (HL) costs 15 and a register
		// form costs 8.
		cyclesLeft -= (inMemory ? ((op & 0xc0) == 0x40 ? 12 : 15) : 8) - (indexed ? 4 : 0);
		int v = inMemory ? read(address) : reg(z);
		switch (op >> 6)
		{
			case 0:
				v = shift(y, v);
				break;
			case 1:
			{
				// BIT: X and Y come from the register, or from the high byte of the address register
				int bit = v & (1 << y);
				// S is set only for bit 7 when it is set, and P/V mirrors Z.
				f = (f & CF) | HF | (bit == 0 ? ZF | PF : 0) | (bit & SF) | ((inMemory ? memptr >> 8 : v) & (YF | XF));
				return;
			}
			case 2:
				v &= ~(1 << y);
				break;
			default:
				v |= 1 << y;
		}
		if (inMemory)
			write(address, v);
		// DDCB/FDCB forms with a register also copy the result there
		if (z != 6)
			setReg(z, v);
	}

	/** ED: the extended set; the undefined opcodes act as two NOPs. */
	private void prefixEd()
	{
		int op = fetchOpcode();
		prefix = 0;
		int y = (op >> 3) & 7, z = op & 7, p = y >> 1, v;
		// This matches 0xA0 to 0xA3, 0xA8 to 0xAB, 0xB0 to 0xB3 and 0xB8 to 0xBB.
		if ((op & 0xe4) == 0xa0)
		{
			blockOp(y, z);
			return;
		}
		if ((op & 0xc0) != 0x40)
		{
			// This charges 8 in all, because CYCLES has 0 for the ED byte.
			cyclesLeft -= 8;
			return;
		}
		switch (z)
		{
			case 0:
				// All of BC is the port address.
				v = in(pair(0));
				memptr = (pair(0) + 1) & 0xffff;
				f = (f & CF) | SZP[v];
				// IN F,(C) only sets the flags
				if (y != 6)
					setReg(y, v);
				cyclesLeft -= 12;
				break;
			case 1:
				// y 6 writes 0.
				out(pair(0), y == 6 ? 0 : reg(y));
				memptr = (pair(0) + 1) & 0xffff;
				cyclesLeft -= 12;
				break;
			case 2:
				// Even y is SBC and odd y is ADC.
				setHl(adcSbc16(pair(p), (y & 1) == 0));
				cyclesLeft -= 15;
				break;
			case 3:
				v = fetch16();
				if ((y & 1) == 0)
					write16(v, pair(p));
				else
					setPair(p, read16(v));
				memptr = (v + 1) & 0xffff;
				cyclesLeft -= 20;
				break;
			case 4:
				v = a;
				a = 0;
				// This computes 0 - A through SUB, so the flags follow subtraction; for example, A
				// 0x01 becomes 0xFF with C set.
				alu(2, v);
				cyclesLeft -= 8;
				break;
			case 5:
				// RETN and RETI
				pc = memptr = pop();
				// IFF1 is restored from IFF2 for both forms.
				iff1 = iff2;
				cyclesLeft -= 14;
				break;
			case 6:
				// y & 3 of 0 or 1 gives mode 0, 2 gives 1 and 3 gives 2.
				im = (y & 3) < 2 ? 0 : (y & 3) - 1;
				cyclesLeft -= 8;
				break;
			default:
				// This charges 9 for the moves between A and I/R, 18 for the digit rotates and 8
				// for y 6 and 7.
				cyclesLeft -= y < 4 ? 9 : y < 6 ? 18 : 8;
				switch (y)
				{
					case 0:
						i = a;
						break;
					case 1:
						r = a;
						break;
					case 2:
					case 3:
						a = y == 2 ? i : r;
						// IFF2 is copied into P/V.
						f = (f & CF) | SZ[a] | (iff2 ? PF : 0);
						break;
					case 4:
					case 5:
					{
						// RRD, RLD: rotate a digit through A and (HL)
						int address = (h << 8) | l;
						v = read(address);
						if (y == 4)
						{
							write(address, (a << 4) | (v >> 4));
							a = (a & 0xf0) | (v & 0x0f);
						} else
						{
							write(address, (v << 4) | (a & 0x0f));
							a = (a & 0xf0) | (v >> 4);
						}
						f = (f & CF) | SZP[a];
						memptr = (address + 1) & 0xffff;
						break;
					}
				}
		}
	}

	/** LDI CPI INI OUTI, the D forms (y odd) and the repeating forms (y 6 and 7). */
	private void blockOp(int y, int z)
	{
		// Even y steps forward and odd y steps back.
		int step = (y & 1) == 0 ? 1 : -1;
		int address = (h << 8) | l, count = (b << 8) | c, v;
		boolean again;
		cyclesLeft -= 16;
		switch (z)
		{
			case 0:
			{
				v = read(address);
				int to = (d << 8) | e;
				write(to, v);
				setPair(1, to + step);
				count = (count - 1) & 0xffff;
				v += a;
				// P/V is set while BC is not 0. X and Y come from bits 3 and 1 of the byte plus A.
				f = (f & (SF | ZF | CF)) | (count != 0 ? PF : 0) | (v & XF) | ((v << 4) & YF);
				again = count != 0;
				break;
			}
			case 1:
			{
				v = read(address);
				// n is the difference less H, and its bits 3 and 1 give X and Y.
				int res = (a - v) & 0xff, half = (a ^ v ^ res) & HF, n = res - (half >> 4);
				count = (count - 1) & 0xffff;
				f = (f & CF) | NF | (SZ[res] & (SF | ZF)) | half | (count != 0 ? PF : 0) | (n & XF) | ((n << 4) & YF);
				memptr = (memptr + step) & 0xffff;
				// The repeat stops on a match or when BC reaches 0.
				again = count != 0 && res != 0;
				break;
			}
			default:
			{
				int k;
				if (z == 2)
				{
					v = in(count);
					write(address, v);
					memptr = (count + step) & 0xffff;
					b = (b - 1) & 0xff;
					k = v + ((c + step) & 0xff);
				} else
				{
					v = read(address);
					// B is decremented before the port is written, so the port's high byte is the
					// new B.
					b = (b - 1) & 0xff;
					out((b << 8) | c, v);
					k = v + ((address + step) & 0xff);
					memptr = (((b << 8) | c) + step) & 0xffff;
				}
				// Here only B counts and C stays, so BC is rebuilt from the new B.
				count = (b << 8) | c;
				// H and C are set when k is above 0xFF, P/V is the parity of (k & 7) ^ B, and N is
				// bit 7 of the byte.
				f = SZ[b] | ((v >> 6) & NF) | (k > 0xff ? HF | CF : 0) | (SZP[(k & 7) ^ b] & PF);
				again = b != 0;
			}
		}
		// HL moves by step in all four kinds.
		address = (address + step) & 0xffff;
		h = address >> 8;
		l = address & 0xff;
		b = count >> 8;
		c = count & 0xff;
		if (y >= 6 && again)
		{
			// The repeating forms rewind pc to the ED byte so the instruction runs again, at 16 +
			// 5 = 21 T-states.
			pc = (pc - 2) & 0xffff;
			memptr = (pc + 1) & 0xffff;
			cyclesLeft -= 5;
		}
	}

	// ======= Saved state ======= //

	@Override
	public void saveState(StateWriter sw) throws IOException
	{
		// This order is the save format, so loadState must read the same 23 ints and then the five
		// booleans in the same order.
		int[] regs = { a, f, b, c, d, e, h, l, af2, bc2, de2, hl2, ix, iy, sp, pc, i, r, memptr, im, irqLine, irqVector,
				cyclesLeft };
		sw.writeIntArray(regs);
		sw.writeBoolean(iff1);
		sw.writeBoolean(iff2);
		sw.writeBoolean(halted);
		sw.writeBoolean(nmiPending);
		sw.writeBoolean(eiDelay);
	}

	@Override
	public void loadState(StateReader sr) throws IOException
	{
		// 23 matches the array written by saveState.
		int[] regs = new int[23];
		sr.readIntArray(regs);
		a = regs[0]; f = regs[1]; b = regs[2]; c = regs[3]; d = regs[4]; e = regs[5]; h = regs[6]; l = regs[7];
		af2 = regs[8]; bc2 = regs[9]; de2 = regs[10]; hl2 = regs[11];
		ix = regs[12]; iy = regs[13]; sp = regs[14]; pc = regs[15]; i = regs[16]; r = regs[17];
		memptr = regs[18]; im = regs[19]; irqLine = regs[20]; irqVector = regs[21]; cyclesLeft = regs[22];
		iff1 = sr.readBoolean();
		iff2 = sr.readBoolean();
		halted = sr.readBoolean();
		nmiPending = sr.readBoolean();
		eiDelay = sr.readBoolean();
	}
}
