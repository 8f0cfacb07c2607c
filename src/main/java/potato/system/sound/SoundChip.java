package potato.system.sound;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * A sound chip of a driver. The driver calls update() once per frame; the chip then gives that
 * frame's samples with beginFrame() and mixSample(). All chips share one Java Sound line (16-bit
 * stereo): the frames of the chips of a driver are summed, and a frame is played when a chip
 * starts the next one.
 */
public abstract class SoundChip
{
	/**
	 * Static: one line and one mix buffer serve every chip, guarded by the SoundChip class lock.
	 */
	private static SourceDataLine line;
	private static boolean playing;
	/** Left and right sums of the frame being mixed. */
	private static int[] mix = new int[0];
	private static int mixSamples;
	private static double sampleCarry;
	private static final Set<SoundChip> mixed = new HashSet<SoundChip>();

	protected int sampleRate = 22050;
	protected int frameRate = 60;

	/**
	 * @param on
	 *            true to start playing at once.
	 * @param rate
	 *            Sampling rate.
	 * @param bits
	 *            Sample depth; the line is always 16-bit.
	 * @param fps
	 *            Frames per second, the calls of update() per second.
	 */
	public void init(boolean on, int rate, int bits, int fps)
	{
		sampleRate = rate;
		frameRate = fps;
		synchronized (SoundChip.class)
		{
			if (line == null)
			{
				try
				{
					// Always 16-bit signed little-endian stereo, whatever bits is. Only the first
					// chip's rate opens the line.
					AudioFormat format = new AudioFormat(rate, 16, 2, true, false);
					line = AudioSystem.getSourceDataLine(format);
					// The buffer is rate bytes long. At 22050 Hz that is 22050 bytes, about a
					// quarter second of 4-byte frames.
					line.open(format, rate);
				}
				catch (Exception e)
				{
					// Without a line, start leaves playing false, so nothing is ever written.
					line = null;
					System.out.println("No sound output: " + e);
				}
			}
		}
		if (on)
			start();
	}

	public void start()
	{
		synchronized (SoundChip.class)
		{
			playing = line != null;
			if (playing)
				line.start();
		}
	}

	public void stop()
	{
		synchronized (SoundChip.class)
		{
			playing = false;
			if (line != null)
			{
				line.stop();
				// Discards queued samples, so a resumed game does not first play stale sound.
				line.flush();
			}
		}
	}

	/**
	 * Produces one frame of samples.
	 */
	public abstract void update();

	/**
	 * Starts this chip's part of a frame.
	 * 
	 * @return The number of samples the chip gives for this frame.
	 */
	protected final int beginFrame()
	{
		synchronized (SoundChip.class)
		{
			// This chip has already given samples for the pending frame, so that frame is played
			// before a new one begins.
			if (mixed.contains(this))
				flushFrame();
			if (mixed.isEmpty())
			{
				// Fractions carry over between frames. For example, 22050 / 60 = 367.5, so frames
				// alternate between 367 and 368 samples.
				sampleCarry += (double) sampleRate / frameRate;
				mixSamples = (int) sampleCarry;
				sampleCarry -= mixSamples;
				if (mix.length < mixSamples * 2)
					mix = new int[mixSamples * 2];
				// Zeroes the whole buffer, which may be longer than mixSamples * 2 after a larger
				// frame.
				Arrays.fill(mix, 0);
			}
			mixed.add(this);
			return mixSamples;
		}
	}

	/**
	 * Adds a sample to the frame being mixed.
	 */
	protected final void mixSample(int index, int left, int right)
	{
		// index must be below the count beginFrame returned. Sums may exceed 16 bits; they are
		// clamped when played.
		mix[index * 2] += left;
		mix[index * 2 + 1] += right;
	}

	private static void flushFrame()
	{
		mixed.clear();
		if (!playing)
			return;
		byte[] out = new byte[mixSamples * 4];
		for (int i = 0; i < mixSamples * 2; i++)
		{
			// Clamped to the 16-bit range, then written low byte first to match the little-endian
			// format.
			int v = Math.max(-32768, Math.min(32767, mix[i]));
			out[i * 2] = (byte) v;
			out[i * 2 + 1] = (byte) (v >> 8);
		}
		line.write(out, 0, out.length);
	}
}
