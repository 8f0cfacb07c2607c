package potato.soundchip;

import potato.system.sound.SoundChip;

/**
 * The HuC6280's sound generator: six channels playing 32-step waveforms of 5-bit samples, with
 * noise on channels 5 and 6 and a direct output (DDA) mode. Registers 0x0800-0x0809: channel
 * select, main balance, frequency low and high, control (on, DDA, volume), channel balance,
 * waveform data, noise. The LFO (8 and 9) is not emulated.
 */
public final class ProgrammableSoundGenerator extends SoundChip {

	/**
	 * Master clock in Hz. Tone and noise rates divide it.
	 */
	private static final double CLOCK = 3579545.0;

	private int select, mainBalance;
	private final int[] frequency = new int[6];
	private final int[] control = new int[6];
	private final int[] balance = new int[6];
	private final int[] noise = new int[6];
	private final int[] dda = new int[6];
	private final int[] writeIndex = new int[6];
	/**
	 * Noise registers start non-zero: with XOR feedback, a register of all zeros would never
	 * change.
	 */
	private final int[] lfsr = { 1, 1, 1, 1, 1, 1 };
	private final double[] phase = new double[6];
	private final int[][] wave = new int[6][32];

	public void writeRegister(int reg, int data) {
		data &= 0xFF;
		if (reg == 0) {
			// Selects 6 and 7 name no channel, so writes to registers 2-9 are dropped until a
			// valid select.
			select = data & 7;
			return;
		}
		if (reg == 1) {
			mainBalance = data;
			return;
		}
		if (select > 5) {
			return;
		}
		int ch = select;
		switch (reg) {
		case 2: frequency[ch] = (frequency[ch] & 0xF00) | data; break;
		// The 12-bit frequency is a period divider: larger is lower. Frequency 0 is played as
		// 0x1000.
		case 3: frequency[ch] = (frequency[ch] & 0xFF) | (data & 0x0F) << 8; break;
		case 4:
			control[ch] = data;
			// DDA set with the channel off rewinds the waveform write index.
			if ((data & 0xC0) == 0x40) {
				writeIndex[ch] = 0;
			}
			break;
		case 5: balance[ch] = data; break;
		case 6:
			// In DDA mode the byte drives the output directly instead of filling the waveform.
			if ((control[ch] & 0x40) != 0) {
				dda[ch] = data & 0x1F;
			} else {
				wave[ch][writeIndex[ch]] = data & 0x1F;
				writeIndex[ch] = (writeIndex[ch] + 1) & 31;
			}
			break;
		case 7:
			// Only the fifth and sixth channels (indices 4 and 5) take noise settings.
			if (ch >= 4) {
				noise[ch] = data;
			}
			break;
		}
	}

	/** The registers are write-only. */
	public int readRegister(int reg) {
		return 0xFF;
	}

	/**
	 * Volume steps are 1.5 dB for the channel's 5 bits and 3 dB for each 4-bit balance; a zero
	 * mutes. A full-scale sample (+-16) gives +-4096.
	 */
	private static double gain(int volume, int channelBalance, int main) {
		if (volume == 0 || channelBalance == 0 || main == 0) {
			return 0;
		}
		// Volume 31 with both balances at 15 gives 0 dB, a gain of 256. Each volume step below 31
		// takes off 1.5 dB.
		double db = (31 - volume) * 1.5 + (15 - channelBalance) * 3 + (15 - main) * 3;
		return 256 * Math.pow(10, -db / 20);
	}

	@Override
	public void update() {
		int n = beginFrame();
		for (int ch = 0; ch < 6; ch++) {
			int c = control[ch];
			// A channel that is off adds nothing, and its phase and noise register do not advance.
			if ((c & 0x80) == 0) {
				continue;
			}
			double left = gain(c & 0x1F, balance[ch] >> 4, mainBalance >> 4);
			double right = gain(c & 0x1F, balance[ch] & 15, mainBalance & 15);
			// DDA takes precedence over noise.
			boolean noisy = (noise[ch] & 0x80) != 0 && (c & 0x40) == 0;
			// Waveform steps (or noise shifts) per output sample.
			double step = noisy ? CLOCK / 64 / (32 - (noise[ch] & 0x1F)) / sampleRate
				: CLOCK / (frequency[ch] == 0 ? 0x1000 : frequency[ch]) / sampleRate;
			for (int i = 0; i < n; i++) {
				int v;
				if ((c & 0x40) != 0) {
					v = dda[ch];
				} else if (noisy) {
					// The level comes from bit 0 before this sample's shifts.
					v = (lfsr[ch] & 1) != 0 ? 31 : 0;
					for (phase[ch] += step; phase[ch] >= 1; phase[ch] -= 1) {
						int l = lfsr[ch];
						lfsr[ch] = l >> 1 | ((l ^ l >> 1) & 1) << 14;
					}
				} else {
					v = wave[ch][(int) phase[ch]];
					phase[ch] = (phase[ch] + step) % 32;
				}
				// Samples 0-31 are centred on 16, giving -16..15 before gain.
				mixSample(i, (int) ((v - 16) * left), (int) ((v - 16) * right));
			}
		}
	}
}
