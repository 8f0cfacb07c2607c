package potato.soundchip;

import java.io.IOException;
import java.util.Arrays;

import potato.system.Saveable;
import potato.system.StateReader;
import potato.system.StateWriter;
import potato.system.sound.SoundChip;

/**
 * Yamaha YM2612 (OPN2): six channels of four-operator FM, timers A and B and the channel-6 DAC.
 * Ports 0/1 are the address and data of part I (channels 1-3 and the global registers), ports 2/3
 * those of part II (channels 4-6). The chip runs at clock/144 samples per second; update() averages
 * them down to the output rate, and the timers count with them.
 */
public final class YM2612 extends SoundChip implements Saveable
{
	/** Half a sine wave as attenuation, in 1/256 of a halving. */
	private static final int[] logSin = new int[512];
	/** 2^(-i/256), 13 bits. */
	private static final int[] exp = new int[256];
	/** Detune (phase increment units) by DT1 & 3 and key code. */
	private static final int[][] detune = new int[4][32];
	/** FM samples per LFO step (128 steps a cycle), by frequency 0-7. */
	private static final int[] lfoPeriod = { 108, 77, 71, 67, 62, 44, 8, 5 };
	/** Vibrato depth in cents, by FMS. */
	private static final double[] pmCents = { 0, 3.4, 6.7, 10, 14, 20, 40, 80 };
	/** Register offset of slots S1-S4 (the registers go S1, S3, S2, S4). */
	private static final int[] slotReg = { 0, 8, 4, 12 };
	/** Shift of the 0-126 tremolo wave by AMS (0 dB, 1.4 dB, 5.9 dB, 11.8 dB). */
	private static final int[] amShift = { 7, 3, 1, 0 };

	static
	{
		for (int i = 0; i < 512; i++)
			logSin[i] = (int) Math.round(-Math.log(Math.sin((i + 0.5) * Math.PI / 512)) / Math.log(2) * 256);
		for (int i = 0; i < 256; i++)
			exp[i] = (int) Math.round(8191 * Math.pow(2, -i / 256.0));
		int[] shift = { 0, 0, 8, 12 };
		// detune[0] stays zero, so DT1 & 3 = 0 adds no detune. Key codes above 28 detune as 28.
		for (int d = 1; d < 4; d++)
			for (int kc = 0; kc < 32; kc++)
				detune[d][kc] = (int) Math.pow(2, (Math.min(kc, 28) + shift[d] - 4) / 8.0);
	}

	private final int clock;
	/** Registers of part I (0-255) and part II (256-511). */
	private int[] regs = new int[512];
	/** F-number high/block latches of 0xA4-0xA6 and 0xAC-0xAE. */
	private int[] latch = new int[2];
	private int address;
	private int status;
	private boolean busy;
	/**
	 * Both timers count down in FM samples.
	 */
	private int timerA, timerB;
	private int lfoStep, lfoCount, egCount;
	/** Per operator (channel * 4 + slot, slots S1-S4). */
	private int[] phase = new int[24], env = new int[24], egState = new int[24], egAcc = new int[24],
		key = new int[24];
	/** Last two outputs of each channel's S1, for feedback. */
	private int[] fb1 = new int[6], fb2 = new int[6];
	/**
	 * DAC byte, unsigned, centred at 0x80.
	 */
	private int dac = 0x80;
	/** DAC samples written during the frame, spread over it by update(). */
	private int[] dacWrites = new int[4096];
	private int dacCount;
	private int fmClock;
	private int left, right;

	private static final int ATTACK = 0, DECAY = 1, SUSTAIN = 2, RELEASE = 3;

	public YM2612(int clock)
	{
		this.clock = clock;
		Arrays.fill(env, 1023);
		Arrays.fill(egState, RELEASE);
		// Both speakers are on after reset.
		for (int c = 0; c < 3; c++)
			regs[0xb4 + c] = regs[0x1b4 + c] = 0xc0;
	}

	/**
	 * @return The status: bit 7 busy (after a data write, until the next read), bit 1 timer B and
	 *         bit 0 timer A overflowed.
	 */
	public int read(int port)
	{
		// The port is ignored. A read clears busy.
		int value = status | (busy ? 0x80 : 0);
		busy = false;
		return value;
	}

	public void write(int port, int value)
	{
		value &= 0xff;
		if ((port & 1) == 0)
		{
			address = value;
			return;
		}
		busy = true;
		// Port bit 1 selects part II, registers 0x100-0x1FF.
		int r = address | (port & 2) << 7;
		// Part II has no global registers, so writes to 0x100-0x12F are dropped.
		if (r >= 0x100 && r < 0x130)
			return;
		switch (r)
		{
		case 0x27:
			// Value bits 4 and 5 clear the timer A and B flags.
			status &= ~(value >> 4 & 3);
			// A timer loads only when its enable bit goes from 0 to 1. Timer A is 10 bits: 0x24
			// gives the high 8 and 0x25 the low 2.
			if ((value & 1) != 0 && (regs[0x27] & 1) == 0)
				timerA = 1024 - (regs[0x24] << 2 | regs[0x25] & 3);
			if ((value & 2) != 0 && (regs[0x27] & 2) == 0)
				timerB = (256 - regs[0x26]) * 16;
			break;
		case 0x28:
			int c = value & 3;
			// Channel field 3 selects no channel, so the write is ignored.
			if (c == 3)
				return;
			c += (value & 4) != 0 ? 3 : 0;
			for (int s = 0; s < 4; s++)
				keyOn(c * 4 + s, value >> 4 + s & 1);
			return;
		case 0x2a:
			dac = value;
			if (dacCount < dacWrites.length)
				dacWrites[dacCount++] = value;
			break;
		}
		// The high byte is only latched here; it reaches regs when the low byte is written.
		if ((r & 0xf4) == 0xa4)
		{
			latch[r >> 3 & 1] = value;
			return;
		}
		if ((r & 0xf4) == 0xa0)
			regs[r + 4] = latch[r >> 3 & 1];
		regs[r] = value;
	}

	private void keyOn(int i, int on)
	{
		// A repeated key-on keeps the note going without restarting attack or phase.
		if (on != 0 && key[i] == 0)
		{
			phase[i] = 0;
			egState[i] = ATTACK;
		} else if (on == 0)
			egState[i] = RELEASE;
		key[i] = on;
	}

	public void update()
	{
		int n = beginFrame();
		// One FM sample each time fmClock passes 144 * sampleRate. With clock = 144 * sampleRate,
		// each output sample gets exactly one.
		int step = 144 * sampleRate;
		for (int i = 0; i < n; i++)
		{
			if (dacCount > 0)
				dac = dacWrites[i * dacCount / n];
			int l = 0, r = 0, k = 0;
			for (fmClock += clock; fmClock >= step; fmClock -= step, k++)
			{
				sample();
				l += left;
				r += right;
			}
			// With no FM sample in this output sample, l and r are 0, and k = 1 keeps the division
			// defined.
			k = Math.max(k, 1);
			mixSample(i, clip(l / k), clip(r / k));
		}
		if (dacCount > 0)
			dac = dacWrites[dacCount - 1];
		dacCount = 0;
	}

	private static int clip(int v)
	{
		return Math.max(-32768, Math.min(32767, v));
	}

	/** Runs the chip for one FM sample: timers, LFO, envelopes, the six channels. */
	private void sample()
	{
		int mode = regs[0x27];
		// The overflow reloads by adding, which keeps the overshoot. The flag is set only if 0x27
		// bit 2 (bit 3 for timer B) enables it.
		if ((mode & 1) != 0 && --timerA <= 0)
		{
			timerA += 1024 - (regs[0x24] << 2 | regs[0x25] & 3);
			status |= mode >> 2 & 1;
		}
		if ((mode & 2) != 0 && --timerB <= 0)
		{
			timerB += (256 - regs[0x26]) * 16;
			status |= mode >> 2 & 2;
		}
		if ((regs[0x22] & 8) == 0)
			lfoStep = 0;
		else if (++lfoCount >= lfoPeriod[regs[0x22] & 7])
		{
			lfoCount = 0;
			lfoStep = lfoStep + 1 & 127;
		}
		// Envelopes advance on every third FM sample.
		boolean eg = ++egCount == 3;
		if (eg)
			egCount = 0;
		left = right = 0;
		for (int c = 0; c < 6; c++)
		{
			int pan = regs[(c / 3) << 8 | 0xb4 + c % 3];
			// In DAC mode channel 6 is not stepped. The byte maps to -8192..8128.
			int out = c == 5 && (regs[0x2b] & 0x80) != 0 ? (dac - 128) << 6 : channel(c, eg);
			left += (pan & 0x80) != 0 ? out : 0;
			right += (pan & 0x40) != 0 ? out : 0;
		}
	}

	/** Steps the four operators of channel c and returns its output (14 bits). */
	private int channel(int c, boolean eg)
	{
		// ch is the register offset: channels 4-6 map to 0x100-0x102.
		int ch = (c / 3) << 8 | c % 3, o = c * 4;
		int pms = regs[0xb4 + ch];
		int am = lfoStep < 64 ? lfoStep * 2 : (127 - lfoStep) * 2;
		am >>= amShift[pms >> 4 & 3];
		// Vibrato is a triangle between -31 and 32 over the 128 LFO steps.
		int pm = lfoStep < 32 ? lfoStep : lfoStep < 96 ? 64 - lfoStep : lfoStep - 128;
		boolean special = c == 2 && (regs[0x27] & 0xc0) != 0;
		for (int s = 0; s < 4; s++)
		{
			int i = o + s, reg = ch + slotReg[s];
			// In channel 3's special mode S1-S3 take their frequency from 0xA9, 0xAA and 0xA8.
			int f = special && s < 3 ? 0xa8 + (s + 1) % 3 : 0xa0 + ch;
			int fn = (regs[f + 4] & 7) << 8 | regs[f], block = regs[f + 4] >> 3 & 7;
			int n3 = (fn >> 10) != 0 ? ((fn >> 7 & 7) != 0 ? 1 : 0) : ((fn >> 7 & 7) == 7 ? 1 : 0);
			int kc = block << 2 | (fn >> 10) << 1 | n3;
			// cents / 1731 approximates the frequency ratio minus one (1200 / ln 2 ≈ 1731), and pm
			// / 32 scales it by the LFO.
			fn += (int) (fn * pmCents[pms & 7] * pm / (1731.0 * 32));
			int dt = regs[0x30 + reg] >> 4 & 7, mul = regs[0x30 + reg] & 15;
			// Masked to 17 bits, so a negative detune wraps instead of going negative.
			int inc = ((fn << block) >> 1) + ((dt & 4) != 0 ? -detune[dt & 3][kc] : detune[dt & 3][kc]) & 0x1ffff;
			// MUL 0 counts as half. The phase is 20 bits, and op uses the top 10.
			phase[i] = phase[i] + (mul == 0 ? inc >> 1 : inc * mul) & 0xfffff;
			if (eg)
				envelope(i, reg, kc);
		}
		int fb = regs[0xb0 + ch] >> 3 & 7;
		int s1 = op(o, ch, fb == 0 ? 0 : (fb1[c] + fb2[c]) >> 9 - fb, am);
		fb2[c] = fb1[c];
		fb1[c] = s1;
		switch (regs[0xb0 + ch] & 7)
		{
		case 0:
			return op(o + 3, ch, op(o + 2, ch, op(o + 1, ch, s1, am), am), am);
		case 1:
			return op(o + 3, ch, op(o + 2, ch, s1 + op(o + 1, ch, 0, am), am), am);
		case 2:
			return op(o + 3, ch, s1 + op(o + 2, ch, op(o + 1, ch, 0, am), am), am);
		case 3:
			return op(o + 3, ch, op(o + 1, ch, s1, am) + op(o + 2, ch, 0, am), am);
		case 4:
			return clip14(op(o + 1, ch, s1, am) + op(o + 3, ch, op(o + 2, ch, 0, am), am));
		case 5:
			return clip14(op(o + 1, ch, s1, am) + op(o + 2, ch, s1, am) + op(o + 3, ch, s1, am));
		case 6:
			return clip14(op(o + 1, ch, s1, am) + op(o + 2, ch, 0, am) + op(o + 3, ch, 0, am));
		default:
			return clip14(s1 + op(o + 1, ch, 0, am) + op(o + 2, ch, 0, am) + op(o + 3, ch, 0, am));
		}
	}

	private static int clip14(int v)
	{
		return Math.max(-8192, Math.min(8191, v));
	}

	/** Output of operator i (14 bits) with phase modulation mod (an operator's output). */
	private int op(int i, int ch, int mod, int am)
	{
		int reg = ch + slotReg[i & 3];
		// Level units are 1/64 of a halving: the envelope takes 0-1023, and each TL step is 8
		// units, 0.75 dB.
		int level = env[i] + ((regs[0x40 + reg] & 127) << 3) + ((regs[0x60 + reg] & 0x80) != 0 ? am : 0);
		int p = (phase[i] >> 10) + (mod >> 1) & 1023;
		// Entries 0-511 are the half sine; the sign comes from p >= 512.
		int att = logSin[p & 511] + (Math.min(level, 1023) << 2);
		// After 14 or more halvings the output is 0.
		int out = att >> 8 > 13 ? 0 : exp[att & 255] >> (att >> 8);
		return p < 512 ? out : -out;
	}

	/** One envelope step (every third FM sample) of operator i. */
	private void envelope(int i, int reg, int kc)
	{
		int ks = kc >> (3 - (regs[0x50 + reg] >> 6));
		int sl = regs[0x80 + reg] >> 4;
		// SL 15 gives 0x3E0 (93 dB); the others give SL * 32, in 3 dB steps.
		sl = sl == 15 ? 0x3e0 : sl << 5;
		if (egState[i] == DECAY && env[i] >= sl)
			egState[i] = SUSTAIN;
		// Release uses RR * 2 + 1. The other states read 0x50, 0x60 and 0x70 by their state index.
		int rate = egState[i] == RELEASE ? (regs[0x80 + reg] & 15) * 2 + 1
			: regs[0x50 + egState[i] * 0x10 + reg] & 31;
		if (rate == 0)
			return;
		rate = Math.min(63, rate * 2 + ks);
		// The steps average (4 + rate % 4) / 4 * 2^(rate / 4 - 12) per tick, 8 from rate 60.
		egAcc[i] += rate >= 60 ? 8 << 14 : (4 + (rate & 3)) << (rate >> 2);
		int n = egAcc[i] >> 14;
		egAcc[i] &= 0x3fff;
		if (n == 0)
			return;
		if (egState[i] == ATTACK)
		{
			// ~env is -env - 1, so each tick takes about (env + 1) * n / 16 off. Rates 62 and up
			// jump to 0.
			env[i] = rate >= 62 ? 0 : env[i] + (~env[i] * n >> 4);
			if (env[i] <= 0)
			{
				env[i] = 0;
				egState[i] = DECAY;
			}
		} else
			env[i] = Math.min(1023, env[i] + n);
	}

	public void saveState(StateWriter sw) throws IOException
	{
		// The field order here must match loadState exactly.
		sw.writeIntArray(regs);
		sw.writeIntArray(latch);
		sw.writeInt(address);
		sw.writeInt(status);
		sw.writeBoolean(busy);
		sw.writeInt(timerA);
		sw.writeInt(timerB);
		sw.writeInt(lfoStep);
		sw.writeInt(lfoCount);
		sw.writeInt(egCount);
		sw.writeIntArray(phase);
		sw.writeIntArray(env);
		sw.writeIntArray(egState);
		sw.writeIntArray(egAcc);
		sw.writeIntArray(key);
		sw.writeIntArray(fb1);
		sw.writeIntArray(fb2);
		sw.writeInt(dac);
		sw.writeInt(fmClock);
	}

	public void loadState(StateReader sr) throws IOException
	{
		sr.readIntArray(regs);
		sr.readIntArray(latch);
		address = sr.readInt();
		status = sr.readInt();
		busy = sr.readBoolean();
		timerA = sr.readInt();
		timerB = sr.readInt();
		lfoStep = sr.readInt();
		lfoCount = sr.readInt();
		egCount = sr.readInt();
		sr.readIntArray(phase);
		sr.readIntArray(env);
		sr.readIntArray(egState);
		sr.readIntArray(egAcc);
		sr.readIntArray(key);
		sr.readIntArray(fb1);
		sr.readIntArray(fb2);
		dac = sr.readInt();
		fmClock = sr.readInt();
	}
}
