package potato.soundchip;

import java.io.IOException;

import potato.system.Saveable;
import potato.system.StateReader;
import potato.system.StateWriter;
import potato.system.sound.SoundChip;

/**
 * Texas Instruments SN76489 (the Sega and ColecoVision PSG): three square-wave tone channels and a
 * noise channel, each with a 2 dB-step attenuation. The counters run at clock / 16; a tone
 * channel flips its output each time its 10-bit counter runs out.
 */
public class SN76489 extends SoundChip implements Saveable
{
	/** Amplitude of each attenuation; 15 is silence. */
	private static final int[] VOLUME = new int[16];

	static
	{
		// VOLUME[15] stays 0. Each step is 2 dB: attenuation 0 gives 8000, and 3 gives 4009.
		for (int i = 0; i < 15; i++)
			VOLUME[i] = (int) (8000 * Math.pow(10, -i * 0.1));
	}

	private final double chipRate;
	private double ticks;
	/** Tone periods of channels 0-2, then the noise control (bit 2 white, bits 0-1 rate). */
	private final int[] period = new int[4];
	private final int[] attenuation = { 15, 15, 15, 15 };
	private final int[] counter = new int[4];
	/** Output level of each channel: 1 or -1. */
	private final int[] output = { 1, 1, 1, 1 };
	/** The register chosen by the last latch byte (0-7). */
	private int latch;
	private int shifter = 0x8000;

	public SN76489(int clock)
	{
		chipRate = clock / 16.0;
	}

	public SN76489(int clock, int rate)
	{
		this(clock);
		sampleRate = rate;
	}

	/**
	 * Takes a byte from the CPU: 1rrr dddd latches register rrr and writes its low bits; 0-dddddd
	 * writes the high six bits of a tone period (or the whole of a volume or the noise control).
	 */
	public void write(int value)
	{
		// A data byte (bit 7 clear) reuses the register latched by the last latch byte.
		if ((value & 0x80) != 0)
			latch = (value >> 4) & 7;
		// Registers pair up per channel: even is the tone period or noise control, odd is the
		// attenuation.
		int channel = latch >> 1;
		if ((latch & 1) != 0)
			attenuation[channel] = value & 0x0f;
		else if (channel == 3)
		{
			// Any write to the noise control, latch or data byte, resets the shift register.
			period[3] = value & 7;
			shifter = 0x8000;
		} else if ((value & 0x80) != 0)
			period[channel] = (period[channel] & 0x3f0) | (value & 0x0f);
		else
			period[channel] = (period[channel] & 0x0f) | ((value & 0x3f) << 4);
	}

	@Override
	public void update()
	{
		int n = beginFrame();
		for (int i = 0; i < n; i++)
		{
			// ticks keeps the fractional chip ticks between samples. run is the whole ticks for
			// this sample.
			ticks += chipRate / sampleRate;
			int run = (int) ticks;
			ticks -= run;
			int s = 0;
			for (int ch = 0; ch < 4; ch++)
			{
				// The noise shifts once per cycle of a clock / 512, 1024, 2048 square, or of tone channel 2
				int reload = ch < 3 ? period[ch] : (period[3] & 3) == 3 ? 2 * period[2] : 0x20 << (period[3] & 3);
				// A counter may run out several times in one output sample. Each reload adds the
				// period, keeping the overshoot.
				if (reload <= 1)
					// Periods 0 and 1 hold the output high
					output[ch] = 1;
				else
					for (counter[ch] -= run; counter[ch] <= 0; counter[ch] += reload)
						if (ch < 3)
							output[ch] = -output[ch];
						else
							shiftNoise();
				// The four channels sum to at most 4 * 8000 = 32000, inside 16 bits.
				s += output[ch] * VOLUME[attenuation[ch]];
			}
			mixSample(i, s, s);
		}
	}

	/** Shifts the 16-bit noise register; white noise feeds back bits 0 and 3, periodic noise bit 0. */
	private void shiftNoise()
	{
		int feedback = (period[3] & 4) != 0 ? (shifter ^ (shifter >> 3)) & 1 : shifter & 1;
		shifter = (shifter >> 1) | (feedback << 15);
		// The noise output follows the new bit 0.
		output[3] = (shifter & 1) != 0 ? 1 : -1;
	}

	@Override
	public void saveState(StateWriter sw) throws IOException
	{
		// The field order here must match loadState exactly.
		sw.writeIntArray(period);
		sw.writeIntArray(attenuation);
		sw.writeIntArray(counter);
		sw.writeIntArray(output);
		sw.writeInt(latch);
		sw.writeInt(shifter);
		sw.writeDouble(ticks);
	}

	@Override
	public void loadState(StateReader sr) throws IOException
	{
		sr.readIntArray(period);
		sr.readIntArray(attenuation);
		sr.readIntArray(counter);
		sr.readIntArray(output);
		latch = sr.readInt();
		shifter = sr.readInt();
		ticks = sr.readDouble();
	}
}
