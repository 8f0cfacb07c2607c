package potato.soundchip;

import potato.cpu.m6502.Cpu6502;
import potato.system.sound.SoundChip;

/**
 * The sound part of the NES 2A03: two pulse channels, a triangle, a noise channel and the delta
 * modulation channel (DMC), with the frame counter that clocks their envelopes, sweeps and length
 * counters. Registers are numbered as 0x4000-0x4017 & 0x1F. Nothing clocks the chip from outside:
 * it catches up with the CPU's cycle count when a register is accessed and when a frame ends.
 */
public class Apu extends SoundChip
{
	private static final int CPU_CLOCK = 1789773;
	private static final int[] LENGTHS = { 10, 254, 20, 2, 40, 4, 80, 6, 160, 8, 60, 10, 14, 12, 26, 14, 12, 16,
		24, 18, 48, 20, 96, 22, 192, 24, 72, 26, 16, 28, 32, 30 };
	private static final int[][] DUTIES = { { 0, 1, 0, 0, 0, 0, 0, 0 }, { 0, 1, 1, 0, 0, 0, 0, 0 },
		{ 0, 1, 1, 1, 1, 0, 0, 0 }, { 1, 0, 0, 1, 1, 1, 1, 1 } };
	private static final int[] NOISE_PERIODS = { 4, 8, 16, 32, 64, 96, 128, 160, 202, 254, 380, 508, 762, 1016, 2034,
		4068 };
	private static final int[] DMC_RATES = { 428, 380, 340, 320, 286, 254, 226, 214, 190, 160, 142, 128, 106, 84, 72,
		54 };
	/** The chip's non-linear mixer, as fractions of full scale. */
	private static final double[] PULSE_MIX = new double[31];
	private static final double[] TND_MIX = new double[203];

	static
	{
		// Index 0 stays 0.0 for silence. Two pulses at 15 need index 30, and the triangle, noise
		// and DMC need at most 3*15 + 2*15 + 127 = 202.
		for (int i = 1; i < PULSE_MIX.length; i++)
			PULSE_MIX[i] = 95.52 / (8128.0 / i + 100);
		for (int i = 1; i < TND_MIX.length; i++)
			TND_MIX[i] = 163.67 / (24329.0 / i + 100);
	}

	private final Cpu6502 cpu;
	/** The CPU cycle the chip has reached. */
	private long cycle;
	private final int[] regs = new int[0x18];

	/* Channels 0-1 pulse, 2 triangle, 3 noise */
	private final int[] length = new int[4];
	private final int[] period = new int[4];
	private final int[] timer = new int[4];
	/** Duty or triangle step; for the noise, its 15-bit shift register. */
	private final int[] step = { 0, 0, 0, 1 };
	private final int[] decay = new int[4];
	private final int[] envDivider = new int[4];
	private final boolean[] envStart = new boolean[4];
	private final int[] sweepDivider = new int[2];
	private final boolean[] sweepReload = new boolean[2];
	private int linear;
	private boolean linearReload;

	private int dmcTimer, dmcLevel, dmcAddress, dmcBytes, dmcShift, dmcBits = 8;
	/** The sample byte fetched, or -1 when empty. */
	private int dmcBuffer = -1;
	private boolean dmcSilent = true, dmcIrq;

	private int frameCycle;
	private boolean frameIrq;

	/* Samples of the frame, each the mean output over its CPU cycles */
	private final double[] samples = new double[2048];
	private int sampleCount, sumCycles, sampleClock;
	private double sum, level;

	public Apu(Cpu6502 cpu)
	{
		this.cpu = cpu;
	}

	public int readRegister(int reg)
	{
		if (reg != 0x15)
			return 0;
		// Catching up first makes the status match the counters at the CPU's current cycle.
		runTo(cpu.getCycleCount());
		int status = (frameIrq ? 0x40 : 0) | (dmcIrq ? 0x80 : 0) | (dmcBytes > 0 ? 0x10 : 0);
		for (int c = 0; c < 4; c++)
			if (length[c] > 0)
				status |= 1 << c;
		// Reading the status acknowledges the frame interrupt.
		frameIrq = false;
		return status;
	}

	public void writeRegister(int reg, int data)
	{
		// Cycles before this write run with the old register values.
		runTo(cpu.getCycleCount());
		regs[reg] = data;
		// The channel is the register's group of four: 0x03 gives 0, 0x07 gives 1, 0x0B gives 2
		// and 0x0F gives 3.
		int c = reg >> 2;
		switch (reg)
		{
		case 0x01:
		case 0x05:
			sweepReload[c] = true;
			break;
		case 0x02:
		case 0x06:
		case 0x0A:
			period[c] = (period[c] & 0x700) | data;
			break;
		case 0x03:
		case 0x07:
		case 0x0B:
		case 0x0F:
			period[c] = (period[c] & 0xFF) | (data & 7) << 8;
			// A disabled channel's length counter is not loaded.
			if ((regs[0x15] >> c & 1) != 0)
				length[c] = LENGTHS[data >> 3];
			envStart[c] = true;
			// Pulse channels restart their duty step, while the triangle and noise keep theirs.
			step[c] = c < 2 ? 0 : step[c];
			linearReload |= c == 2;
			break;
		case 0x10:
			// Clearing bit 7 clears a pending DMC interrupt, and setting it leaves the flag as it
			// was.
			dmcIrq &= (data & 0x80) != 0;
			break;
		case 0x11:
			dmcLevel = data & 0x7F;
			break;
		case 0x15:
			for (c = 0; c < 4; c++)
				if ((data >> c & 1) == 0)
					length[c] = 0;
			if ((data & 0x10) == 0)
				dmcBytes = 0;
			else if (dmcBytes == 0)
				restartDmc();
			dmcIrq = false;
			break;
		case 0x17:
			// Bit 7 picks the five-step sequence, which clocks the units at once; bit 6 inhibits
			// the interrupt.
			frameCycle = 0;
			frameIrq &= (data & 0x40) == 0;
			if ((data & 0x80) != 0)
			{
				quarterFrame();
				halfFrame();
			}
			break;
		}
	}

	@Override
	public void update()
	{
		runTo(cpu.getCycleCount());
		int n = beginFrame();
		// The frame's samples are stretched to the count the line wants, and their mean level
		// removed, as the console's output filter does.
		for (int i = 0; i < n; i++)
		{
			// With 700 samples kept and n = 735, output 734 reads sample 734*700/735 = 699.
			double x = sampleCount == 0 ? level : samples[i * sampleCount / n];
			level += (x - level) / 128;
			// The mixer peaks near 0.2575 + 0.7425 = 1.0, so the difference stays within 16-bit
			// range.
			int v = (int) ((x - level) * 32767);
			mixSample(i, v, v);
		}
		sampleCount = 0;
	}

	private void runTo(long target)
	{
		for (; cycle < target; cycle++)
		{
			clockFrameCounter();
			clockTimers();
			clockDmc();
			sum += mix();
			sumCycles++;
			// The remainder carried in sampleClock spaces samples CPU_CLOCK / sampleRate cycles
			// apart, about 40.6 at 44100 Hz. Samples beyond 2048 in a frame are dropped.
			if ((sampleClock += sampleRate) >= CPU_CLOCK)
			{
				sampleClock -= CPU_CLOCK;
				if (sampleCount < samples.length)
					samples[sampleCount++] = sum / sumCycles;
				sum = 0;
				sumCycles = 0;
			}
		}
	}

	private void clockFrameCounter()
	{
		// The sequencer steps at these cycle counts. The four-step sequence wraps at 29829 and the
		// five-step one at 37281.
		switch (++frameCycle)
		{
		case 7457:
		case 22371:
			quarterFrame();
			break;
		case 14913:
			quarterFrame();
			halfFrame();
			break;
		case 29829:
			// In five-step mode nothing happens at 29829 and no interrupt is raised.
			if ((regs[0x17] & 0x80) != 0)
				break;
			if ((regs[0x17] & 0x40) == 0)
			{
				frameIrq = true;
				cpu.requestIrq();
			}
			// the four-step sequence ends here, the five-step one a step later
		case 37281:
			quarterFrame();
			halfFrame();
			frameCycle = 0;
			break;
		}
	}

	/** Envelopes and the triangle's linear counter. */
	private void quarterFrame()
	{
		for (int c = 0; c < 4; c++)
		{
			int r = regs[c << 2];
			if (envStart[c])
			{
				envStart[c] = false;
				decay[c] = 15;
				// The decay level counts 15 down to 0, then loops back to 15 only when bit 5 is
				// set.
				envDivider[c] = r & 15;
			}
			else if (--envDivider[c] < 0)
			{
				envDivider[c] = r & 15;
				if (decay[c] > 0)
					decay[c]--;
				else if ((r & 0x20) != 0)
					decay[c] = 15;
			}
		}
		if (linearReload)
			linear = regs[0x08] & 0x7F;
		else if (linear > 0)
			linear--;
		// The reload stays pending while the triangle's control bit 7 is set.
		linearReload &= (regs[0x08] & 0x80) != 0;
	}

	/** Length counters and sweeps. */
	private void halfFrame()
	{
		for (int c = 0; c < 4; c++)
			if (length[c] > 0 && (regs[c << 2] & (c == 2 ? 0x80 : 0x20)) == 0)
				length[c]--;
		for (int c = 0; c < 2; c++)
		{
			int r = regs[c * 4 + 1];
			if (sweepDivider[c] == 0 && (r & 0x80) != 0 && (r & 7) != 0 && !muted(c))
				period[c] = sweepTarget(c);
			if (sweepDivider[c] == 0 || sweepReload[c])
			{
				sweepDivider[c] = r >> 4 & 7;
				sweepReload[c] = false;
			}
			else
				sweepDivider[c]--;
		}
	}

	private int sweepTarget(int c)
	{
		int change = period[c] >> (regs[c * 4 + 1] & 7);
		// The first pulse channel negates in ones' complement.
		return (regs[c * 4 + 1] & 0x08) != 0 ? period[c] - change - (1 - c) : period[c] + change;
	}

	private boolean muted(int c)
	{
		return period[c] < 8 || sweepTarget(c) > 0x7FF;
	}

	private void clockTimers()
	{
		for (int c = 0; c < 4; c++)
		{
			if (--timer[c] >= 0)
				continue;
			switch (c)
			{
			case 0:
			case 1:
				// Each duty step lasts 2*(period+1) CPU cycles, so period 0x100 gives 514 cycles a
				// step.
				timer[c] = (period[c] + 1) * 2 - 1;
				step[c] = (step[c] + 1) & 7;
				break;
			case 2:
				timer[c] = period[c];
				// When either counter has run out, the triangle holds its step rather than
				// dropping to zero.
				if (length[2] > 0 && linear > 0)
					step[2] = (step[2] + 1) & 31;
				break;
			default:
				timer[c] = NOISE_PERIODS[regs[0x0E] & 15] - 1;
				// Mode bit 7 taps bit 6 instead of bit 1. The register starts at 1, since all
				// zeros would stay zero.
				int feedback = (step[3] ^ step[3] >> ((regs[0x0E] & 0x80) != 0 ? 6 : 1)) & 1;
				step[3] = step[3] >> 1 | feedback << 14;
			}
		}
	}

	private void restartDmc()
	{
		// With 0x12 = 0x01 and 0x13 = 0x02, the sample starts at 0xC040 and runs 33 bytes.
		dmcAddress = 0xC000 | regs[0x12] << 6;
		dmcBytes = regs[0x13] << 4 | 1;
	}

	private void clockDmc()
	{
		// The sample bytes are read from the CPU's memory, which stalls the CPU.
		if (dmcBuffer < 0 && dmcBytes > 0)
		{
			dmcBuffer = cpu.readMemory(dmcAddress);
			cpu.addStallCycles(4);
			dmcAddress = (dmcAddress + 1) & 0xFFFF | 0x8000;
			if (--dmcBytes == 0 && (regs[0x10] & 0x40) != 0)
				restartDmc();
			else if (dmcBytes == 0 && (regs[0x10] & 0x80) != 0)
			{
				dmcIrq = true;
				cpu.requestIrq();
			}
		}
		if (--dmcTimer >= 0)
			return;
		dmcTimer = DMC_RATES[regs[0x10] & 15] - 1;
		// The level moves in steps of 2 and stays within 0-127.
		if (!dmcSilent && (dmcShift & 1) != 0 && dmcLevel <= 125)
			dmcLevel += 2;
		else if (!dmcSilent && (dmcShift & 1) == 0 && dmcLevel >= 2)
			dmcLevel -= 2;
		dmcShift >>= 1;
		if (--dmcBits == 0)
		{
			dmcBits = 8;
			// A byte boundary with no fetched byte silences the next eight bits.
			dmcSilent = dmcBuffer < 0;
			dmcShift = dmcBuffer;
			dmcBuffer = -1;
		}
	}

	private int volume(int c)
	{
		int r = regs[c << 2];
		return (r & 0x10) != 0 ? r & 15 : decay[c];
	}

	private double mix()
	{
		int pulses = 0;
		for (int c = 0; c < 2; c++)
			if (length[c] > 0 && !muted(c))
				pulses += DUTIES[regs[c << 2] >> 6][step[c]] * volume(c);
		// The 32 steps give 15 down to 0, then 0 up to 15.
		int triangle = step[2] < 16 ? 15 - step[2] : step[2] - 16;
		int noise = length[3] > 0 && (step[3] & 1) == 0 ? volume(3) : 0;
		return PULSE_MIX[pulses] + TND_MIX[3 * triangle + 2 * noise + dmcLevel];
	}
}
