package potato.soundchip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import potato.GameRunner;

class YM2612Test
{
	private YM2612 chip;

	private void set(int part, int reg, int value)
	{
		// An even address selects a register and the odd address after it takes the value. Part 1
		// uses addresses 2-3.
		chip.write(part * 2, reg);
		chip.write(part * 2 + 1, value);
	}

	/** A fresh chip with channel 1 set to algorithm alg, slots S1-S4 in loud (TL 24) or muted. */
	private void channel(int alg, boolean... loud)
	{
		chip = new YM2612(7670453);
		chip.init(true, 22050, 16, 60);
		set(0, 0xb0, alg);
		// S1-S4 lie at register offsets +0, +8, +4 and +12.
		int[] slotReg = { 0, 8, 4, 12 };
		for (int s = 0; s < 4; s++)
		{
			set(0, 0x30 + slotReg[s], 0x01);
			set(0, 0x40 + slotReg[s], loud[s] ? 24 : 127);
			set(0, 0x50 + slotReg[s], 0x1f);
			set(0, 0x80 + slotReg[s], 0x0f);
		}
	}

	private void note(int fnum, int block)
	{
		set(0, 0xa4, block << 3 | fnum >> 8);
		set(0, 0xa0, fnum & 0xff);
		set(0, 0x28, 0xf0);
	}

	/**
	 * Runs frames and returns the samples the sound stand-in received for them. A frame is written
	 * when the next begins, and the first also holds the previous chip's last, so two more are run
	 * and the first is dropped.
	 */
	private short[] play(int frames) throws IOException
	{
		File raw = new File(System.getenv("POTATO_SOUND_FILE"));
		chip.stop();
		chip.start();
		long before = raw.length();
		for (int i = 0; i < frames + 2; i++)
			chip.update();
		chip.stop();
		chip.start();
		byte[] all = Files.readAllBytes(raw.toPath());
		// The offset is rounded down to a 4-byte step (two 16-bit values), and then one frame of
		// 22050 / 60 = 735 sample times is skipped.
		int from = (int) (before & ~3) + 735 * 4;
		short[] samples = new short[(all.length - from) / 2];
		ByteBuffer.wrap(all, from, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		return samples;
	}

	private int peak(int alg, boolean... loud) throws IOException
	{
		channel(alg, loud);
		note(0x284, 4);
		int peak = 0;
		for (short s : play(10))
			peak = Math.max(peak, Math.abs(s));
		return peak;
	}

	@Test
	void pitchFollowsFnumberAndBlock() throws IOException
	{
		int[][] notes = { { 0x284, 3 }, { 0x508, 3 }, { 0x284, 4 } };
		double[] hz = new double[3];
		for (int i = 0; i < 3; i++)
		{
			channel(7, false, false, false, true);
			note(notes[i][0], notes[i][1]);
			short[] s = play(60);
			hz[i] = GameRunner.risingEdges(s) * 22050.0 / (s.length / 2);
		}
		// 0x284 in block 3 is a C of about 131 Hz.
		assertEquals(131, hz[0], 3);
		assertEquals(2 * hz[0], hz[1], 5);
		assertEquals(2 * hz[0], hz[2], 5);
	}

	@Test
	void carriersOfTheAlgorithmsAreHeard() throws IOException
	{
		int one = peak(7, false, false, false, true);
		assertTrue(one > 500, "S4 alone: " + one);
		assertEquals(one, peak(7, true, false, false, false), one / 10);
		// Four carriers at equal level add up to about four times one.
		assertEquals(4 * one, peak(7, true, true, true, true), one / 2);
		// Algorithm 0 outputs only S4; S1 alone only modulates.
		assertEquals(0, peak(0, true, false, false, false));
		assertEquals(one, peak(0, false, false, false, true), one / 10);
		// Algorithm 4 outputs S2 and S4, not S3 (its registers lie at +4, S2's at +8).
		assertEquals(one, peak(4, false, true, false, false), one / 10);
		assertEquals(0, peak(4, false, false, true, false));
	}

	@Test
	void timersSetTheirFlagsWhenEnabledAndResetClearsThem()
	{
		channel(7, false, false, false, false);
		// Timer A: 1000 samples of 53267 Hz, more than one frame and less than two.
		set(0, 0x24, 24 >> 2);
		set(0, 0x25, 0);
		set(0, 0x26, 0xe0);
		set(0, 0x27, 0x0f);
		assertEquals(0x80, chip.read(0), "busy after a write");
		chip.update();
		// A frame is about 888 timer samples (53267 / 60), past B's 512 but short of A's 1000.
		assertEquals(2, chip.read(0), "timer B (512 samples) overflowed, A not yet");
		chip.update();
		assertEquals(3, chip.read(0));
		set(0, 0x27, 0x1f);
		assertEquals(2, chip.read(0) & 3, "reset A clears only bit 0");
		set(0, 0x27, 0x23);
		chip.update();
		chip.update();
		assertEquals(0, chip.read(0) & 3, "no flags without the enable bits");
	}
}
