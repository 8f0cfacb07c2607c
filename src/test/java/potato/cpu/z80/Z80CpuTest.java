package potato.cpu.z80;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import potato.driver.MemoryDevice;

/**
 * The test is both the memory and the port device. Every port read returns 0x5a and records the
 * port.
 */
class Z80CpuTest implements MemoryDevice, PortAccess
{
	private final int[] ram = new int[0x10000];
	private final Z80Cpu cpu = new Z80Cpu(this, this, false);
	private int lastPort = -1, lastOut = -1;

	public int readMemory(int address) { return ram[address]; }
	public void writeMemory(int address, int data) { ram[address] = data; }
	public int readPort(int port) { lastPort = port; return 0x5a; }
	public void writePort(int port, int value) { lastPort = port; lastOut = value; }

	/** Loads code at 0, runs it up to its final HALT and returns the T-states spent before it. */
	private int run(int... code)
	{
		for (int i = 0; i < code.length; i++)
			ram[i] = code[i];
		int given = 0;
		// Each call gives one T-state. The loop ends once PC is past the code, when the final HALT
		// has been fetched.
		for (; cpu.getRegister("PC") != code.length; given++)
			cpu.execute(1);
		// given minus cyclesLeft is what was actually spent, because the last call may run past or
		// short of its slice. The final 4 are HALT's own.
		return given - cpu.cyclesLeft - 4;
	}

	/** Runs exactly tstates from a fresh slice. */
	private void slice(int tstates)
	{
		// Clearing cyclesLeft keeps an earlier slice's remainder or overshoot out of this one.
		cpu.cyclesLeft = 0;
		cpu.execute(tstates);
	}

	private int af() { return cpu.getRegister("AF"); }

	@Test
	void arithmeticFlags()
	{
		// LD A,0x7F; ADD A,1 -> 0x80: S, H, overflow, Y/X from the result's bits 5/3 (0)
		run(0x3e, 0x7f, 0xc6, 0x01, 0x76);
		assertEquals(0x8094, af());
		// LD A,0; SUB 1 -> 0xFF: S Y H X N C
		cpu.reset();
		run(0x3e, 0x00, 0xd6, 0x01, 0x76);
		assertEquals(0xffbb, af());
		// CP 8 with A=0x30: X/Y come from the operand (the result 0x28 has Y too)
		cpu.reset();
		run(0x3e, 0x30, 0xfe, 0x08, 0x76);
		assertEquals(0x301a, af());
		// SCF; LD A,0x15; ADC A,0x27 = 0x3D; DAA -> 0x43 with H
		cpu.reset();
		run(0x37, 0x3e, 0x15, 0xce, 0x27, 0x27, 0x76);
		assertEquals(0x4310, af() & 0xff10);
		// SCF; DEC 0x80 -> 0x7F: overflow, half borrow, N, X/Y, and C kept
		cpu.reset();
		run(0x37, 0x0e, 0x80, 0x0d, 0x76);
		assertEquals(0x3f, af() & 0xff);
		// LD HL,0x7FFF; LD BC,0x0000; SCF; ADC HL,BC -> 0x8000 with S H overflow
		cpu.reset();
		run(0x21, 0xff, 0x7f, 0x01, 0x00, 0x00, 0x37, 0xed, 0x4a, 0x76);
		assertEquals(0x8000, cpu.getRegister("HL"));
		assertEquals(0x94, af() & 0xd7);
		// SBC HL,DE equal values -> Z N, no carry
		cpu.reset();
		run(0x21, 0x34, 0x12, 0x11, 0x34, 0x12, 0xb7, 0xed, 0x52, 0x76);
		assertEquals(0x42, af() & 0xff);
		// NEG of 0x80 overflows
		cpu.reset();
		run(0x3e, 0x80, 0xed, 0x44, 0x76);
		assertEquals(0x8087, af());
	}

	@Test
	void prefixedForms()
	{
		// LD IX,0x1000; LD (IX-2),0x81; RLC (IX-2) copied into B (DDCB); LD IXL,B; LD A,(IX+0) with IX
		// now 0x1003
		int spent = run(0xdd, 0x21, 0x00, 0x10, 0xdd, 0x36, 0xfe, 0x81, 0xdd, 0xcb, 0xfe, 0x00, 0xdd, 0x68,
				0xdd, 0x7e, 0x00, 0x76);
		// 0x81 rotated left is 0x03. DDCB writes it to (IX-2) and copies it to B.
		assertEquals(0x03, ram[0x0ffe]);
		assertEquals(0x03, cpu.getRegister("BC") >> 8);
		// LD IXL,B replaced the low byte of IX: 0x1000 becomes 0x1003.
		assertEquals(0x1003, cpu.getRegister("IX"));
		// LD IX,nn 14, LD (IX+d),n 19, the DDCB rotate 23, LD IXL,B 8, LD A,(IX+d) 19.
		assertEquals(14 + 19 + 23 + 8 + 19, spent);
		// LD H,(IY+1) loads the real H, not IYH
		cpu.reset();
		ram[0x2001] = 0x44;
		run(0xfd, 0x21, 0x00, 0x20, 0xfd, 0x66, 0x01, 0x76);
		assertEquals(0x44, cpu.getRegister("HL") >> 8);
		assertEquals(0x2000, cpu.getRegister("IY"));
		// BIT 3,(IX+0x10): Z from the bit, X/Y from the address's high byte (0x28)
		cpu.reset();
		ram[0x2810] = 0x00;
		run(0xdd, 0x21, 0x00, 0x28, 0xdd, 0xcb, 0x10, 0x5e, 0x76);
		assertEquals(0x7c, af() & 0xfe);
		// LDIR copies 3 bytes and leaves P/V clear; 21 T-states per repeat, 16 for the last
		cpu.reset();
		ram[0x3000] = 1;
		ram[0x3001] = 2;
		ram[0x3002] = 3;
		spent = run(0x21, 0x00, 0x30, 0x11, 0x00, 0x40, 0x01, 0x03, 0x00, 0xed, 0xb0, 0x76);
		assertEquals(3, ram[0x4002]);
		assertEquals(0, cpu.getRegister("BC"));
		assertEquals(0, af() & 0x04);
		// The three 16-bit loads take 10 each.
		assertEquals(30 + 21 + 21 + 16, spent);
		// RLD: A=0x12, (HL)=0x34 -> A=0x13, (HL)=0x42; IN A,(0x20) puts A on the high port byte
		cpu.reset();
		ram[0x3000] = 0x34;
		run(0x21, 0x00, 0x30, 0x3e, 0x12, 0xed, 0x6f, 0xdb, 0x20, 0x76);
		assertEquals(0x42, ram[0x3000]);
		// After RLD, A is 0x13. IN A,(n) puts A on the high address byte: 0x1320.
		assertEquals(0x1320, lastPort);
		assertEquals(0x5a, af() >> 8);
	}

	@Test
	void interrupts()
	{
		// IM 1; EI; HALT: the held line is taken after HALT, at 0x38, which OUTs and returns
		ram[0x38] = 0xd3;
		ram[0x39] = 0x10;
		ram[0x3a] = 0xc9;
		int[] code = { 0x31, 0x00, 0xf0, 0xed, 0x56, 0xfb, 0x76, 0x3e, 0x07, 0x76 };
		for (int i = 0; i < code.length; i++)
			ram[i] = code[i];
		cpu.triggerInterrupt(0xff);
		// LD SP,nn 10, IM 1 8, EI 4. The last T-state starts the HALT, so the interrupt must still
		// wait.
		slice(10 + 8 + 4 + 1);
		// The EI delay: the interrupt waits for the instruction after EI (the HALT)
		assertEquals(7, cpu.getRegister("PC"));
		// The IM 1 response takes 13, OUT 11 and RET 10. The return lands back after the HALT.
		slice(13 + 11 + 10);
		// The high port byte is A, as with IN.
		assertEquals(0xff10, lastPort);
		assertEquals(7, cpu.getRegister("PC"));
		// IFF1 is now off: the still-held line is not taken again
		slice(100);
		assertEquals(0x07, af() >> 8);
		// An NMI is taken though, even from HALT; RETN returns after the HALT
		ram[0x66] = 0xed;
		ram[0x67] = 0x45;
		cpu.triggerNmi();
		// The NMI response takes 11 T-states to reach 0x66. RETN then takes 14.
		slice(11);
		assertEquals(0x66, cpu.getRegister("PC"));
		slice(14);
		assertEquals(10, cpu.getRegister("PC"));
		// IM 2: the vector is read at I * 256 + bus byte; a released line is not remembered
		cpu.reset();
		// With I = 0x12 and bus byte 0xff, the vector is read little-endian from 0x12ff: 0x5634.
		ram[0x12ff] = 0x34;
		ram[0x1300] = 0x56;
		run(0x31, 0x00, 0xf0, 0x3e, 0x12, 0xed, 0x47, 0xed, 0x5e, 0xfb, 0x00, 0x00, 0x76);
		cpu.triggerInterrupt(0xff);
		// The line drops before the CPU looks at it, so the NOPs and the HALT run without a call.
		cpu.irqLine = 0;
		slice(20);
		assertEquals(13, cpu.getRegister("PC"));
		cpu.triggerInterrupt(0xff);
		slice(19);
		assertEquals(0x5634, cpu.getRegister("PC"));
		// The call pushed the return address 13 below SP 0xf000.
		assertEquals(13, ram[0xeffe] | ram[0xefff] << 8);
	}
}
