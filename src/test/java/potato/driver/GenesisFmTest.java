package potato.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import potato.GameRunner;

class GenesisFmTest
{
	@AfterEach
	void close() throws Exception
	{
		GameRunner.close();
	}

	/**
	 * The 68000 writes the (register, value) pairs of the table to the YM2612: channel 1, algorithm 7,
	 * S4 alone keyed on at fnum/block, timer A started. It counts 40 overflows of timer A at 0xff0000
	 * (polling bit 0 of the status, then resetting it), keys off and plays a square wave on the DAC.
	 */
	private static PotatoGEN start(int fnum, int block) throws Exception
	{
		// The words after 0x60E2 are the table. The high byte is the register, the low byte the
		// value. 0xA4 takes the block in bits 3-5 and the top three F-number bits, and comes
		// before 0xA0 in the table.
		return (PotatoGEN) GameRunner.start("Mega Drive", "md", GenesisTest.rom(0, 0x41F9, 0x00A0, 0x4000, 0x43FA, 0x0064,
			0x700B, 0x1099, 0x1159, 0x0001, 0x51C8, 0xFFF8, 0x0810, 0x0000, 0x67FA, 0x10BC, 0x0027, 0x117C, 0x0015, 0x0001,
			0x5279, 0x00FF, 0x0000, 0x0C79, 0x0028, 0x00FF, 0x0000, 0x66E0, 0x10BC, 0x0028, 0x117C, 0x0000, 0x0001, 0x10BC,
			0x002B, 0x117C, 0x0080, 0x0001, 0x10BC, 0x002A, 0x117C, 0x00FF, 0x0001, 0x323C, 0x03E7, 0x51C9, 0xFFFE, 0x117C,
			0x0000, 0x0001, 0x323C, 0x03E7, 0x51C9, 0xFFFE, 0x60E2,
			0xB007, 0xB4C0, 0x3C01, 0x4C00, 0x5C1F, 0x8C0F, 0xA400 | block << 3 | fnum >> 8, 0xA000 | fnum & 0xff, 0x2880,
			0x2400, 0x2500, 0x2705), null);
	}

	private static double hz(short[] samples)
	{
		// Half the sample count is taken as the number of 22050 Hz steps, so the result is rising
		// edges per second.
		return GameRunner.risingEdges(samples) * 22050.0 / (samples.length / 2);
	}

	@Test
	void fmToneTimerAndDacOfA68000Program() throws Exception
	{
		// 0x284 in block 4 is a C of about 262 Hz; twice the F-number in the next block is four times that.
		double c = hz(GameRunner.sound(start(0x284, 4), 20));
		assertEquals(262, c, 5);
		PotatoGEN gen = start(0x508, 5);
		assertEquals(4 * c, hz(GameRunner.sound(gen, 20)), 12);

		// Timer A overflows every 1024 samples of 53267 Hz: 40 of them take 46 frames.
		GameRunner.runFrames(gen, 30);
		assertEquals(40, gen.readWord(0xff0000));
		// The DAC's 0xff and 0x00 are (0xff - 0x80) << 6 and -0x80 << 6.
		short[] dac = GameRunner.sound(gen, 30);
		int high = 0, low = 0;
		for (short s : dac)
		{
			// 127 << 6 = 8128 and -128 << 6 = -8192.
			high += s == 8128 ? 1 : 0;
			low += s == -8192 ? 1 : 0;
		}
		// A square wave spends a large share at each level. One level alone would fail this.
		assertTrue(high > dac.length / 8 && low > dac.length / 8, high + " and " + low + " of " + dac.length);
	}
}
