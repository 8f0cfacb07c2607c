package potato.soundchip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import potato.GameRunner;
import potato.driver.PotatoDriver;

class YM2413Test
{
	private static final int RATE = 22050;

	/** The user instrument as a plain sine: modulator never attacks, carrier sustains at full level. */
	private static YM2413 sine()
	{
		// The chip is clocked at 3579545 Hz and outputs RATE samples a second.
		YM2413 chip = new YM2413(3579545, RATE);
		int[] user = {0x21, 0x21, 0x00, 0x00, 0x00, 0xf0, 0x0f, 0x06};
		for (int r = 0; r < 8; r++)
			chip.writeRegister(r, user[r]);
		return chip;
	}

	/**
	 * fnum must fit in 9 bits and block in 3 bits. A larger fnum >> 8 would run into the block
	 * bits of register 0x20.
	 */
	private static void key(YM2413 chip, int inst, int fnum, int block, boolean on)
	{
		chip.writeRegister(0x30, inst << 4);
		chip.writeRegister(0x10, fnum & 0xff);
		// Register 0x20 is written last, so key-on comes after the instrument and F-number are
		// set.
		chip.writeRegister(0x20, (on ? 0x10 : 0) | block << 1 | fnum >> 8);
	}

	/** Largest absolute sample of the next n samples. */
	private static int peak(YM2413 chip, int n)
	{
		int peak = 0;
		for (int i = 0; i < n; i++)
			peak = Math.max(peak, Math.abs(chip.sample()));
		return peak;
	}

	/**
	 * Counts changes from <= 0 to > 0 over n samples. That is one per cycle, so over RATE samples
	 * the count is the pitch in Hz.
	 */
	private static int risingEdges(YM2413 chip, int n)
	{
		int edges = 0;
		int last = chip.sample();
		for (int i = 1; i < n; i++)
		{
			int s = chip.sample();
			if (last <= 0 && s > 0)
				edges++;
			last = s;
		}
		return edges;
	}

	/**
	 * A Master System ROM that silences the PSG, selects the trumpet (instrument 7) on FM channel 0,
	 * writes the F-number, then keeps writing register 0x20 with the block and the key-on bit taken
	 * from button 1 (key-off while it is held).
	 */
	private static byte[] trumpet(int fnum, int block)
	{
		int[] code = {0xf3, 0x31, 0xf0, 0xdf, 0x3e, 0x9f, 0xd3, 0x7f, 0x3e, 0xbf, 0xd3, 0x7f, 0x3e, 0xdf, 0xd3, 0x7f,
				0x3e, 0xff, 0xd3, 0x7f, 0x3e, 0x30, 0xd3, 0xf0, 0x3e, 0x70, 0xd3, 0xf1, 0x3e, 0x10, 0xd3, 0xf0,
				0x3e, fnum & 0xff, 0xd3, 0xf1, 0x3e, 0x20, 0xd3, 0xf0, 0xdb, 0xdc, 0xe6, 0x10, 0xf6,
				block << 1 | fnum >> 8, 0xd3, 0xf1, 0x18, 0xf2};
		byte[] rom = new byte[0x8000];
		for (int i = 0; i < code.length; i++)
			rom[i] = (byte) code[i];
		return rom;
	}

	@AfterEach
	void close() throws Exception
	{
		GameRunner.close();
	}

	@Test
	void programKeyingAnInstrumentIsHeardAtItsPitchAndFadesAtKeyOff() throws Exception
	{
		int[][] notes = {{200, 4}, {400, 4}, {200, 5}};
		double[] hz = new double[3];
		PotatoDriver sms = null;
		for (int i = 0; i < 3; i++)
		{
			sms = GameRunner.start("Master System", "sms", trumpet(notes[i][0], notes[i][1]), null);
			GameRunner.runFrames(sms, 6);
			// The first frames read back may be older ones, so the pitch is taken from the last 40.
			short[] samples = GameRunner.sound(sms, 60);
			// RATE * 4 / 3 = 29400 values, which is 14700 sample times or 2/3 s (40 frames).
			// Multiplying the edges by 1.5 gives Hz.
			samples = Arrays.copyOfRange(samples, samples.length - RATE * 4 / 3, samples.length);
			hz[i] = GameRunner.risingEdges(samples) * 1.5;
		}
		// 200 * (3579545 / 72) * 16 / 2^19 is about 303.4 Hz.
		assertEquals(200 * (3579545 / 72.0) * 16 / (1 << 19), hz[0], 3);
		assertEquals(2 * hz[0], hz[1], 4, "twice the F-number");
		assertEquals(2 * hz[0], hz[2], 4, "one block up");

		GameRunner.key(KeyEvent.VK_Z, true);
		short[] fade = GameRunner.sound(sms, 60);
		int heard = 0;
		int lastHeard = 0;
		for (int i = 0; i < fade.length; i++)
			if (fade[i] != 0)
			{
				heard = Math.max(heard, Math.abs(fade[i]));
				// Two values per sample time, so i / 2 is the time. RATE / 2 is half a second.
				lastHeard = i / 2;
			}
		assertTrue(heard > 1000, "still heard just after key-off");
		assertTrue(lastHeard < RATE / 2, "silent from sample " + lastHeard + " on");
	}

	@Test
	void pitchFollowsFNumberAndBlock()
	{
		int[][] notes = {{256, 4}, {128, 4}, {256, 3}, {256, 5}, {400, 2}};
		for (int[] note : notes)
		{
			YM2413 chip = sine();
			key(chip, 0, note[0], note[1], true);
			// For example, 256 in block 4 is 256 * 49716 * 16 / 2^19, about 388.4 Hz.
			double hz = note[0] * (3579545 / 72.0) * (1 << note[1]) / (1 << 19);
			int edges = risingEdges(chip, RATE);
			assertEquals(hz, edges, hz * 0.01 + 1, "F-number " + note[0] + " block " + note[1]);
		}
	}

	@Test
	void keyOffFadesToSilence()
	{
		// A sustained tone holds while keyed; a percussive one (piano, instrument 3) fades even then.
		for (int inst : new int[] {0, 3})
		{
			YM2413 chip = sine();
			key(chip, inst, 300, 4, true);
			// The first tenth of a second covers the attack. The second one measures the held
			// level.
			assertTrue(peak(chip, RATE / 10) > 1000);
			int held = peak(chip, RATE / 10);
			assertTrue(inst == 0 ? held > 3000 : held > 0, "instrument " + inst + " keyed on");
			key(chip, inst, 300, 4, false);
			int last = peak(chip, RATE / 50);
			assertTrue(last > 0 && last <= held, "instrument " + inst + " just after key-off");
			// At most 50 windows of RATE / 50 samples, one second in all. Each must be no louder
			// than the one before.
			for (int i = 0; i < 50 && last > 0; i++)
			{
				int p = peak(chip, RATE / 50);
				assertTrue(p <= last, "instrument " + inst + " fading");
				last = p;
			}
			assertEquals(0, last, "instrument " + inst + " silent within a second");
			assertEquals(0, peak(chip, RATE / 10));
		}
	}
}
