package potato.cpu.huc6280;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The HuC6280's rules on a flat 64K bus. Like the driver's page table, the bus's fast path fails
 * on a bank that is not ROM or work RAM (and its fast write on anything but RAM); the I/O page at
 * logical 0x0000 logs its writes and reaches the timer and the interrupt registers.
 */
class Huc6280CpuTest implements PceBusListener {

	/**
	 * The whole 64K logical space is one flat array. The MPRs only decide which accesses the fast
	 * path allows.
	 */
	private final int[] mem = new int[0x10000];
	/**
	 * -1 marks an unmapped slot, which the fast path rejects.
	 */
	private final int[] mpr = { -1, -1, -1, -1, -1, -1, -1, -1 };
	private final List<String> io = new ArrayList<>();
	private final Huc6280Cpu cpu = new Huc6280Cpu(this);

	private int fast(int a, boolean write) {
		// The top three address bits select the MPR. For example, 0x8000 uses MPR4.
		int bank = mpr[(a >> 13) & 7];
		// Banks 0xF8 to 0xFB allow reads and writes, and banks below 0x80 allow reads only.
		// Anything else, including -1 and 0xFF, must use the banked calls.
		if (!(bank >= 0xF8 && bank <= 0xFB || bank >= 0 && bank < 0x80 && !write)) {
			throw new IllegalStateException("fast path on bank " + bank + " at " + Integer.toHexString(a));
		}
		return a & 0xFFFF;
	}

	public int readMemory(int a) { return mem[fast(a, false)]; }
	public int readMemory16(int a) { return readMemory(a) | readMemory(a + 1) << 8; }
	public void writeMemory(int a, int d) { mem[fast(a, true)] = d; }
	public int readBankedMemory(int a) {
		// 0x0C00 to 0x0FFF reach the timer and 0x1400 to 0x17FF the interrupt registers, selected
		// by the low address bits. Other addresses read the array.
		return a >= 0x0C00 && a < 0x1000 ? cpu.readTimer(a & 1) : a >= 0x1400 && a < 0x1800 ? cpu.readIrqRegister(a & 3) : mem[a];
	}
	public void writeBankedMemory(int a, int d) {
		// Only writes below 0x2000 are logged, as hex address "=" decimal value. For example, 3
		// written to 0x0800 logs "800=3".
		if (a < 0x2000) {
			io.add(Integer.toHexString(a) + "=" + d);
		}
		if (a >= 0x0C00 && a < 0x1000) {
			cpu.writeTimer(a & 1, d);
		} else if (a >= 0x1400 && a < 0x1800) {
			cpu.writeIrqRegister(a & 3, d);
		}
		mem[a] = d;
	}
	/**
	 * Masked to a byte, so -1 can never be set through mapPage.
	 */
	public void mapPage(int m, int bank) { mpr[m] = bank & 0xFF; }
	public int getPageIndex(int m) { return mpr[m]; }
	public void writeVdcRegisterSelect(int d) { io.add("st0=" + d); }
	public void writeVdcDataLow(int d) { io.add("st1=" + d); }
	public void writeVdcDataHigh(int d) { io.add("st2=" + d); }

	/** Puts code at 0x8000 (then BRA to itself), resets and runs the given cycles. */
	private void run(int cycles, int... code) {
		for (int i = 0; i < code.length; i++) {
			mem[0x8000 + i] = code[i];
		}
		// 0x80 0xFE is BRA -2, a loop on itself, so leftover cycles spin there.
		mem[0x8000 + code.length] = 0x80;
		mem[0x8001 + code.length] = 0xFE;
		// Sets only the high byte of the reset vector; the low byte at 0xFFFE is never set and
		// stays 0, so execution starts at 0x8000.
		mem[0xFFFF] = 0x80;
		cpu.reset();
		cpu.execute(cycles);
	}

	/** Handlers at 0x9000 (timer: INC $10 and acknowledge) and 0x9100 (IRQ1: INC $11). */
	private void handlers() {
		// Timer handler: INC $10 (0x2010 with RAM at MPR1), then STA $1403 to acknowledge, then
		// RTI.
		int[] timer = { 0xE6, 0x10, 0x8D, 0x03, 0x14, 0x40 };
		int[] irq1 = { 0xE6, 0x11, 0x40 };
		for (int i = 0; i < timer.length; i++) {
			mem[0x9000 + i] = timer[i];
		}
		for (int i = 0; i < irq1.length; i++) {
			mem[0x9100 + i] = irq1[i];
		}
		// Only the high bytes are set; the low bytes stay 0. That gives 0x9000 for the timer
		// vector (0xFFFA) and 0x9100 for IRQ1 (0xFFF8).
		mem[0xFFFB] = 0x90;
		mem[0xFFF9] = 0x91;
	}

	@Test
	void decimalModeAddsAndSubtractsBcd() {
		// { SEC?, A, ADC (0x69) or SBC (0xE9), operand, result, carry }, the last one with D clear
		int[][] cases = { { 0, 0x12, 0x69, 0x34, 0x46, 0 }, { 1, 0x58, 0x69, 0x46, 0x05, 1 },
			{ 0, 0x99, 0x69, 0x01, 0x00, 1 }, { 1, 0x46, 0xE9, 0x12, 0x34, 1 }, { 1, 0x40, 0xE9, 0x13, 0x27, 1 },
			{ 1, 0x00, 0xE9, 0x01, 0x99, 0 }, { 0, 0x20, 0xE9, 0x05, 0x14, 1 }, { 0, 0x58, 0x69, 0x46, 0x9E, 0 } };
		// LDA #$F8, TAM #$02 maps RAM at MPR1, so zero page lands at 0x2000; then SED.
		List<Integer> code = new ArrayList<>(List.of(0xA9, 0xF8, 0x53, 0x02, 0xF8));
		for (int i = 0; i < cases.length; i++) {
			int[] c = cases[i];
			if (i == cases.length - 1) {
				// CLD before the last case, which then adds in binary: 0x58 + 0x46 = 0x9E.
				code.add(0xD8);
			}
			// Per case: SEC or CLC, LDA #a, then the operation. STA zero page 2i, then LDA #0, ROL
			// A to capture the carry, STA zero page 2i+1.
			code.addAll(List.of(c[0] == 1 ? 0x38 : 0x18, 0xA9, c[1], c[2], c[3], 0x85, 2 * i, 0xA9, 0, 0x2A, 0x85, 2 * i + 1));
		}
		run(2000, code.stream().mapToInt(Integer::intValue).toArray());
		for (int i = 0; i < cases.length; i++) {
			assertEquals(cases[i][4], mem[0x2000 + 2 * i], "result of case " + i);
			assertEquals(cases[i][5], mem[0x2001 + 2 * i], "carry of case " + i);
		}
	}

	@Test
	void blockMovesWalkSourceAndDestination() {
		for (int i = 0; i < 8; i++) {
			mem[0x3000 + i] = i + 1;
		}
		// I/O at MPR0: TIN to 0x0800, TIA to 0x0002; TAI into 0x4300, TDD into 0x4107 down
		run(2000, 0xD4, 0xA9, 0xFF, 0x53, 0x01, 0xD3, 0x00, 0x30, 0x00, 0x08, 0x04, 0x00, 0xE3, 0x00, 0x30, 0x02,
			0x00, 0x04, 0x00, 0xF3, 0x00, 0x30, 0x00, 0x43, 0x06, 0x00, 0xC3, 0x07, 0x30, 0x07, 0x41, 0x08, 0x00);
		// TIN keeps one destination, so all four bytes go to 0x0800. TIA alternates between 0x0002
		// and 0x0003.
		assertEquals(List.of("800=1", "800=2", "800=3", "800=4", "2=1", "3=2", "2=3", "3=4"), io);
		// TAI alternates its source, so six bytes give 1, 2, 1, 2, 1, 2 and 0x4306 stays 0.
		assertArrayEquals(new int[] { 1, 2, 1, 2, 1, 2, 0 }, Arrays.copyOfRange(mem, 0x4300, 0x4307));
		// TDD steps both addresses down from 0x3007 and 0x4107, so the copy keeps its order.
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 8 }, Arrays.copyOfRange(mem, 0x4100, 0x4108));

		// TII costs 17 cycles plus 6 a byte, with the length 0 standing for 65536: after CSH (3 cycles,
		// 2 overrun), each execute below runs exactly one of them.
		run(1, 0xD4, 0x73, 0x00, 0x30, 0x00, 0x50, 0x08, 0x00, 0x73, 0x00, 0x40, 0x00, 0x40, 0x00, 0x00);
		// fullCycles is static, so only its difference across each call is checked.
		long before = Huc6280Cpu.fullCycles;
		cpu.execute(3);
		// Eight bytes: 17 + 6 * 8 = 65 cycles.
		assertEquals(17 + 6 * 8, Huc6280Cpu.fullCycles - before);
		cpu.execute(17 + 6 * 8);
		// Length 0 copies 65536 bytes: 17 + 6 * 65536 = 393233 cycles.
		assertEquals(17 + 6 * 8 + 17 + 6 * 65536, Huc6280Cpu.fullCycles - before);
	}

	@Test
	void tamAndTmaGoThroughTheHostMprs() {
		// Reset maps MPR7 to bank 0 before reading its vector (the fast read fails on an unmapped slot).
		// TAM #$01 (I/O), TAM #$06 (RAM), TMA #$04 into $2005 (fast), then STA $0400 (banked), ST0-2.
		run(2000, 0xA9, 0xFF, 0x53, 0x01, 0xA9, 0xF8, 0x53, 0x06, 0xA9, 0x00, 0x43, 0x04, 0x8D, 0x05, 0x20, 0xA9,
			0x42, 0x8D, 0x00, 0x04, 0x03, 0x05, 0x13, 0x88, 0x23, 0x01);
		// TAM takes a bit mask, so #$06 sets both MPR1 and MPR2. Reset set MPR7 to 0.
		assertArrayEquals(new int[] { 0xFF, 0xF8, 0xF8, -1, -1, -1, -1, 0 }, mpr);
		assertEquals(0xF8, mem[0x2005]);
		// 0x42 stored at 0x0400 logs as decimal 66. ST1's operand 0x88 logs as 136.
		assertEquals(List.of("400=66", "st0=5", "st1=136", "st2=1"), io);
	}

	@Test
	void timerInterruptsEveryReloadPlusOneTimes1024Cycles() {
		handlers();
		// RAM at MPR1, I/O at MPR0; CSH; reload 3; start; CLI
		int[] start = { 0xA9, 0xF8, 0x53, 0x02, 0xA9, 0xFF, 0x53, 0x01, 0xD4, 0xA9, 0x03, 0x8D, 0x00, 0x0C, 0xA9,
			0x01, 0x8D, 0x01, 0x0C, 0x58 };
		// Reload 3 gives an interrupt every (3 + 1) * 1024 = 4096 cycles. Stopping 100 cycles
		// short of ten periods leaves nine.
		run(4096 * 10 - 100, start);
		assertEquals(9, mem[0x2010]);
		// Each handler's write to 0x1403 acknowledged its request.
		assertEquals(0, cpu.readIrqRegister(3));

		// Disabled in 0x1402: the request waits in 0x1403 and runs once the mask is cleared.
		cpu.writeIrqRegister(2, 4);
		cpu.execute(4096 * 2);
		assertEquals(9 + 0, mem[0x2010]);
		// The request stays pending as bit 2 of 0x1403.
		assertEquals(4, cpu.readIrqRegister(3));
		cpu.writeIrqRegister(2, 0);
		cpu.execute(20);
		assertEquals(10, mem[0x2010]);
	}

	@Test
	void irq1IsALevelLineMaskedByIAndTheDisableRegister() {
		handlers();
		int[] start = { 0xA9, 0xF8, 0x53, 0x02, 0xD4 };
		run(100, start);
		// The line is up, but I, set by reset, keeps the handler out.
		cpu.setIrqLine(1, true);
		cpu.execute(100);
		assertEquals(0, mem[0x2011]); // I set since reset

		// The same setup, with CLI appended.
		int[] cli = Arrays.copyOf(start, 6);
		cli[5] = 0x58;
		run(100, cli);
		// Bit 1 of 0x1402 disables IRQ1, but the raised line still shows in 0x1403.
		cpu.writeIrqRegister(2, 2);
		cpu.setIrqLine(1, true);
		cpu.execute(100);
		assertEquals(0, mem[0x2011]);
		assertEquals(2, cpu.readIrqRegister(3));
		cpu.writeIrqRegister(2, 0);
		cpu.execute(40);
		// The handler never lowers the line, so it runs again after each RTI.
		assertEquals(2, mem[0x2011]); // re-entered while the line stays up
		cpu.setIrqLine(1, false);
		cpu.execute(100);
		assertEquals(2, mem[0x2011]);
		// Execution rests in the loop after the six code bytes once the line drops.
		assertEquals(0x8000 + 6, cpu.PC);
	}
}
