package potato.soundchip;

import java.io.IOException;
import java.util.Arrays;

import potato.system.Saveable;
import potato.system.StateReader;
import potato.system.StateWriter;
import potato.system.sound.SoundChip;

/**
 * Yamaha YM2413 (OPLL): nine two-operator FM channels playing fifteen fixed instruments or the user
 * instrument of registers 0x00-0x07, or six channels and five drums in rhythm mode. The chip makes
 * clock / 72 samples per second; each output sample is the average of the chip samples it covers.
 * Operator 2 * channel is the modulator, 2 * channel + 1 the carrier.
 */
public class YM2413 extends SoundChip implements Saveable
{
	/** Instruments 1-15, then the bass drum, hi-hat/snare and tom/cymbal, laid out as registers 0x00-0x07. */
	private static final int[][] ROM = {
			{0x71, 0x61, 0x1e, 0x17, 0xd0, 0x78, 0x00, 0x17},
			{0x13, 0x41, 0x1a, 0x0d, 0xd8, 0xf7, 0x23, 0x13},
			{0x13, 0x01, 0x99, 0x00, 0xf2, 0xc4, 0x21, 0x23},
			{0x11, 0x61, 0x0e, 0x07, 0x8d, 0x64, 0x70, 0x27},
			{0x32, 0x21, 0x1e, 0x06, 0xe1, 0x76, 0x01, 0x28},
			{0x31, 0x22, 0x16, 0x05, 0xe0, 0x71, 0x00, 0x18},
			{0x21, 0x61, 0x1d, 0x07, 0x82, 0x81, 0x11, 0x07},
			{0x33, 0x21, 0x2d, 0x13, 0xb0, 0x70, 0x00, 0x07},
			{0x61, 0x61, 0x1b, 0x06, 0x64, 0x65, 0x10, 0x17},
			{0x41, 0x61, 0x0b, 0x18, 0x85, 0xf0, 0x81, 0x07},
			{0x33, 0x01, 0x83, 0x11, 0xea, 0xef, 0x10, 0x04},
			{0x17, 0xc1, 0x24, 0x07, 0xf8, 0xf8, 0x22, 0x12},
			{0x61, 0x50, 0x0c, 0x05, 0xd2, 0xf5, 0x40, 0x42},
			{0x01, 0x01, 0x55, 0x03, 0xe9, 0x90, 0x03, 0x02},
			{0x41, 0x41, 0x89, 0x03, 0xf1, 0xe4, 0xc0, 0x13},
			{0x01, 0x01, 0x18, 0x0f, 0xdf, 0xf8, 0x6a, 0x6d},
			{0x01, 0x01, 0x00, 0x00, 0xc8, 0xd8, 0xa7, 0x68},
			{0x05, 0x01, 0x00, 0x00, 0xf8, 0xaa, 0x59, 0x55}};
	/** Twice the frequency multiplier of each MULT value. */
	private static final int[] MULT2 = {1, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 20, 24, 24, 30, 30};
	/** Key scaling level of the top four F-number bits at block 7, in 0.75 dB steps. */
	private static final int[] KSL = {0, 24, 32, 37, 40, 43, 45, 47, 48, 50, 51, 52, 53, 54, 55, 56};
	/** Vibrato: F-number deviation in 1/256ths over eight steps. */
	private static final int[] VIB = {0, 1, 2, 1, 0, -1, -2, -1};
	/** Register 0x0E bit that keys each rhythm operator (from operator 12 on). */
	private static final int[] DRUM_BIT = {4, 4, 0, 3, 2, 1};
	/**
	 * One sine turn in 1024 steps at amplitude 4096. Sampling at half steps keeps every entry
	 * non-zero, e.g. SINE[0] = 13.
	 */
	private static final int[] SINE = new int[1024];
	/** Amplitude of each attenuation, in 0.375 dB steps. */
	private static final int[] LEVEL = new int[256];

	private static final int ATTACK = 0, DECAY = 1, SUSTAIN = 2, RELEASE = 3, OFF = 4;

	static
	{
		for (int i = 0; i < 1024; i++)
			SINE[i] = (int) Math.round(4096 * Math.sin(2 * Math.PI * (i + 0.5) / 1024));
		for (int i = 0; i < 256; i++)
			LEVEL[i] = (int) Math.round(4096 * Math.pow(10, -i * 0.375 / 20));
	}

	private final double chipRate;
	private double chipSamples;
	private final int[] regs = new int[64];
	private final int[] phase = new int[18];
	private final int[] env = new int[18];
	private final int[] state = new int[18];
	private final int[] egFraction = new int[18];
	private final int[] key = new int[18];
	/** The last two modulator outputs of each channel, in its two operator slots. */
	private final int[] history = new int[18];
	/** LFO counter and noise register. */
	private final int[] counters = {0, 1};

	public YM2413(int clock, int rate)
	{
		chipRate = clock / 72.0;
		sampleRate = rate;
		// Envelopes start fully attenuated (127) and OFF, so the chip is silent until a key-on.
		Arrays.fill(env, 127);
		Arrays.fill(state, OFF);
	}

	public void writeRegister(int reg, int value)
	{
		regs[reg & 63] = value & 0xff;
		// Drum key bits count only in rhythm mode (0x0E bit 5).
		int drums = (regs[0x0e] & 0x20) != 0 ? regs[0x0e] : 0;
		for (int op = 0; op < 18; op++)
		{
			// Both operators of a channel follow the key bit (bit 4) of 0x20 + channel.
			int on = (regs[0x20 + op / 2] >> 4) & 1;
			if (op >= 12)
				on |= (drums >> DRUM_BIT[op - 12]) & 1;
			// Every write re-checks all 18 operators, but only a change of key state acts.
			if (on == key[op])
				continue;
			key[op] = on;
			if (on != 0)
			{
				// Attack starts from the current envelope, not from 127, and the phase restarts at
				// 0.
				state[op] = ATTACK;
				phase[op] = 0;
			}
			else if (state[op] != OFF)
				state[op] = RELEASE;
		}
	}

	@Override
	public void update()
	{
		int n = beginFrame();
		for (int i = 0; i < n; i++)
		{
			int s = sample();
			mixSample(i, s, s);
		}
	}

	/** Returns the next output sample. */
	int sample()
	{
		int sum = 0;
		int n = 0;
		// Averages the chip samples that fall in this output sample. With none, the output is 0.
		for (chipSamples += chipRate / sampleRate; chipSamples >= 1; chipSamples--, n++)
			sum += step();
		return n == 0 ? 0 : sum / n;
	}

	/** Byte i of the instrument of a channel (0-7, as registers 0x00-0x07). */
	private int patch(int ch, int i)
	{
		if ((regs[0x0e] & 0x20) != 0 && ch >= 6)
			return ROM[ch + 9][i];
		int inst = regs[0x30 + ch] >> 4;
		return inst == 0 ? regs[i] : ROM[inst - 1][i];
	}

	/** Runs the chip for one of its samples and returns the sum of the channels. */
	private int step()
	{
		// The LFO repeats every 860160 chip samples.
		int lfo = counters[0] = (counters[0] + 1) % 860160;
		// Shift right; when the bit shifted out is 1, the mask 0x420000 is XORed in.
		int noise = counters[1] = (counters[1] >> 1) ^ ((counters[1] & 1) != 0 ? 0x420000 : 0);
		int am = lfo % 13440;
		// Tremolo is a triangle from 0 to 13 (4.9 dB) and back over 13440 chip samples.
		am = (am < 6720 ? am : 13440 - am) * 13 / 6720;

		for (int op = 0; op < 18; op++)
		{
			int ch = op / 2;
			// Byte 0 configures the modulator and byte 1 the carrier: AM, vibrato, EG type, KSR
			// and MULT.
			int flags = patch(ch, op & 1);
			int fnum = regs[0x10 + ch] | (regs[0x20 + ch] & 1) << 8;
			if ((flags & 0x40) != 0)
				fnum += fnum * VIB[(lfo >> 10) & 7] >> 8;
			// 19-bit phase; the sine index is the top 10 bits. For example, fnum 256, block 4 and
			// MULT 1 add 4096 a chip sample.
			phase[op] = (phase[op] + ((fnum << ((regs[0x20 + ch] >> 1) & 7)) * MULT2[flags & 15] >> 1)) & 0x7ffff;
			envelope(op, ch, flags);
		}

		int out = 0;
		int channels = (regs[0x0e] & 0x20) != 0 ? 6 : 9;
		for (int ch = 0; ch < channels; ch++)
			out += channel(ch, am);
		if (channels == 9)
			return out;

		// Hi-hat and cymbal share this bit, made from the phases of operators 14 and 17.
		int metal = ((phase[14] >> 16) ^ (phase[14] >> 12) ^ (phase[17] >> 14)) & 1;
		out += channel(6, am);
		// Indices 256 and 768 are the sine's positive and negative peaks, so the drum is a square.
		out += output(14, 7, ((metal ^ noise) & 1) != 0 ? 256 : 768, (regs[0x37] >> 4) * 8, am);
		out += output(15, 7, (phase[15] >> 9) + ((noise & 1) << 9), (regs[0x37] & 15) * 8, am);
		out += output(16, 8, phase[16] >> 9, (regs[0x38] >> 4) * 8, am);
		out += output(17, 8, metal != 0 ? 256 : 768, (regs[0x38] & 15) * 8, am);
		return out * 2;
	}

	/** Output of a channel: the modulator, with feedback, modulating the carrier's phase. */
	private int channel(int ch, int am)
	{
		int m = 2 * ch;
		int fb = patch(ch, 3) & 7;
		// Feedback is the sum of the last two modulator outputs shifted by 9 - fb. At fb 7 that is
		// the sum >> 2; fb 0 adds none.
		int mod = output(m, ch, (phase[m] >> 9) + (fb == 0 ? 0 : (history[m] + history[m + 1]) >> (9 - fb)),
				(patch(ch, 2) & 63) * 2, am);
		history[m + 1] = history[m];
		history[m] = mod;
		// The carrier phase is offset by half the modulator output. Volume is the low 4 bits of
		// 0x30 + ch, in 3 dB steps (8 * 0.375).
		return output(m + 1, ch, (phase[m + 1] >> 9) + (mod >> 1), (regs[0x30 + ch] & 15) * 8, am);
	}

	/**
	 * Output of an operator at a sine index (1024 a turn), attenuated by level, the envelope, key
	 * scaling and tremolo (all in 0.375 dB steps).
	 */
	private int output(int op, int ch, int index, int level, int am)
	{
		index &= 1023;
		int b3 = patch(ch, 3);
		// Envelope 127 is silence. The half-sine flag (byte 3 bit 4 for the carrier, bit 3 for the
		// modulator) zeroes the second half turn.
		if (env[op] >= 127 || index >= 512 && (b3 & ((op & 1) != 0 ? 0x10 : 0x08)) != 0)
			return 0;
		int ksl = (op & 1) != 0 ? b3 >> 6 : patch(ch, 2) >> 6;
		if (ksl != 0)
		{
			int block = (regs[0x20 + ch] >> 1) & 7;
			int fnum = regs[0x10 + ch] | (regs[0x20 + ch] & 1) << 8;
			// Key scaling drops 8 (3 dB) per block below 7 and never goes negative. KSL 1, 2 and 3
			// apply half, all and twice of it.
			level += Math.max(0, KSL[fnum >> 5] - 8 * (7 - block)) << ksl >> 2;
		}
		if ((patch(ch, op & 1) & 0x80) != 0)
			level += am;
		level += env[op];
		// Attenuation of 256 or more is silence. The shift by 12 keeps full output at ±4096.
		return level >= 256 ? 0 : SINE[index] * LEVEL[level] >> 12;
	}

	/**
	 * Advances an operator's envelope. Rates run with the key-scale rate (block and F-number bit 8,
	 * or their top two bits without KSR); a percussive tone (EG type 0) keeps decaying at RR after
	 * the sustain level; key-off releases at rate 5 with sustain on, else at RR, or 7 if percussive.
	 */
	private void envelope(int op, int ch, int flags)
	{
		int ar = patch(ch, 4 + (op & 1));
		int sr = patch(ch, 6 + (op & 1));
		// Decay ends at the sustain level SL * 8, in 3 dB steps.
		if (state[op] == DECAY && env[op] >= (sr >> 4) * 8)
			state[op] = SUSTAIN;
		int rate;
		switch (state[op])
		{
			case ATTACK:
				rate = ar >> 4;
				break;
			case DECAY:
				rate = ar & 15;
				break;
			case SUSTAIN:
				// A sustained tone (EG type 1) holds its level while keyed.
				rate = (flags & 0x20) != 0 ? 0 : sr & 15;
				break;
			case RELEASE:
				rate = (regs[0x20 + ch] & 0x20) != 0 ? 5 : (flags & 0x20) != 0 ? sr & 15 : 7;
				break;
			default:
				return;
		}
		if (rate == 0)
			return;
		// The low 4 bits of 0x20 + ch are block and F-number bit 8.
		int kcode = regs[0x20 + ch] & 15;
		int r = Math.min(63, rate * 4 + ((flags & 0x10) != 0 ? kcode : kcode >> 2));
		// Fixed-point rate: r = 40 adds 4 << 10 = 4096, one step every 8 chip samples.
		egFraction[op] += (4 + (r & 3)) << (r >> 2);
		int steps = egFraction[op] >> 15;
		egFraction[op] &= 0x7fff;
		if (steps == 0)
			return;
		if (state[op] == ATTACK)
		{
			while (steps-- > 0 && env[op] > 0)
				env[op] = r >= 60 ? 0 : Math.max(0, env[op] - (env[op] >> 3) - 1);
			if (env[op] == 0)
				state[op] = DECAY;
			return;
		}
		// Decay, sustain and release add one step each, saturating at 127, which ends a release.
		env[op] = Math.min(127, env[op] + steps);
		if (state[op] == RELEASE && env[op] == 127)
			state[op] = OFF;
	}

	@Override
	public void saveState(StateWriter sw) throws IOException
	{
		sw.writeDouble(chipSamples);
		// The array list must be identical in loadState.
		for (int[] a : new int[][] {regs, phase, env, state, egFraction, key, history, counters})
			sw.writeIntArray(a);
	}

	@Override
	public void loadState(StateReader sr) throws IOException
	{
		chipSamples = sr.readDouble();
		for (int[] a : new int[][] {regs, phase, env, state, egFraction, key, history, counters})
			sr.readIntArray(a);
	}
}
