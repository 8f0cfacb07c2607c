package potato.driver;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;

import potato.cpu.Cpu;
import potato.system.EmulatorSystem;
import potato.system.FileChooser;
import potato.system.StateReader;
import potato.system.StateWriter;
import potato.system.sound.SoundChip;

/**
 * This class is the heart of drivers structure in Potato Emulator.
 * <p>
 * This main class is responsible to give info about the driver to the common
 * parts of Potato Emulator (sound, GUI, ...). It is also responsible to load
 * Cpus, GPUs, Peripherals, ... types and objects in order to emulate the target
 * system.
 * </p>
 * 
 */
public abstract class PotatoDriver implements Serializable
{

	/**
	 * Created lazily by addCpu, so it stays null for a driver that never adds a CPU.
	 */
	protected Vector cpus = null;
	/**
	 * Created lazily by addSoundChip; null until the first chip is added, which the sound loops
	 * below must allow for.
	 */
	protected Vector soundChips = null;

	protected boolean soundEmulate = false;
	protected boolean soundInited = false;
	public int soundSamplingRate = 22050;
	public int soundBitDepth = 16;

	public Hashtable buttonCodes = null;

	public int mouseX;
	public int mouseY;
	public int mouseLastButton;
	public boolean mouseBtnPressed;

	/** Number of total scanlines at all (hidden+visible) */
	static int totalScanlines;
	/** CRC for saves */
	public long crc32;

	/** Progress in a frame, as a fraction from 0 to 1 (see getFrameProgress). */
	protected double frameProgress = 0;
	/**
	 * Saved and restored with the state, but not otherwise used in this class.
	 */
	public long fullDelta = 0;
	/** Total frames emulated. */
	public int nbFrames = 0;

	/** Current line drawing step */
	protected int currentScanline = 0;

	/** Cheats */
	Hashtable cheatsAR = new Hashtable();
	/**
	 * Keyed by cheat code; each add method keeps the first value stored for a code and ignores
	 * later duplicates.
	 */
	Hashtable cheatsGG = new Hashtable();
	Hashtable cheatsCustom = new Hashtable();
	Hashtable hashPatches = new Hashtable();

	/** Generic system */
	protected static EmulatorSystem system = null;

	/** Produced frame */
	protected static int[] pixels = null;

	/* Buttons */
	public static final int P1_BUTTON_1 = 0x10;
	public static final int P1_BUTTON_2 = 0x11;
	public static final int P1_BUTTON_3 = 0x12;
	public static final int P1_BUTTON_4 = 0x13;
	public static final int P1_LEFT = 0x18;
	public static final int P1_RIGHT = 0x19;
	public static final int P1_UP = 0x1A;
	public static final int P1_DOWN = 0x1B;
	public static final int P1_START = 0x1C;
	public static final int P1_COIN = 0x1D;
	public static final int P1_SELECT = 0x1E;

	public static final int P2_BUTTON_1 = 0x20;
	public static final int P2_BUTTON_2 = 0x21;
	public static final int P2_BUTTON_3 = 0x22;
	public static final int P2_BUTTON_4 = 0x23;
	public static final int P2_LEFT = 0x28;
	public static final int P2_RIGHT = 0x29;
	public static final int P2_UP = 0x2A;
	public static final int P2_DOWN = 0x2B;
	public static final int P0_CUSTOM_0 = 0xF0;
	public static final int P0_CUSTOM_1 = 0xF1;
	public static final int P0_CUSTOM_2 = 0xF2;
	public static final int P0_CUSTOM_3 = 0xF3;
	public static final int P0_CUSTOM_4 = 0xF4;
	public static final int P0_CUSTOM_5 = 0xF5;
	public static final int P0_CUSTOM_6 = 0xF6;
	public static final int P0_CUSTOM_7 = 0xF7;
	public static final int P0_CUSTOM_8 = 0xF8;
	public static final int P0_CUSTOM_9 = 0xF9;
	public static final int P0_CUSTOM_PLUS = 0xFA;
	public static final int P0_CUSTOM_MINUS = 0xFB;
	public static final int P0_CUSTOM_STAR = 0xFC;
	public static final int P0_CUSTOM_FIRE = 0xFD;

	/* keys */
	public static final int KEY_1 = 0x100;
	public static final int KEY_2 = 0x101;
	public static final int KEY_3 = 0x102;
	public static final int KEY_4 = 0x103;
	public static final int KEY_5 = 0x104;
	public static final int KEY_6 = 0x105;
	public static final int KEY_7 = 0x106;
	public static final int KEY_8 = 0x107;
	public static final int KEY_9 = 0x108;
	public static final int KEY_0 = 0x109;
	public static final int KEY_A = 0x10A;
	public static final int KEY_B = 0x10B;
	public static final int KEY_C = 0x10C;
	public static final int KEY_D = 0x10D;
	public static final int KEY_E = 0x10E;
	public static final int KEY_F = 0x10F;
	public static final int KEY_G = 0x110;
	public static final int KEY_H = 0x111;
	public static final int KEY_I = 0x112;
	public static final int KEY_J = 0x113;
	public static final int KEY_K = 0x114;
	public static final int KEY_L = 0x115;
	public static final int KEY_M = 0x116;
	public static final int KEY_N = 0x117;
	public static final int KEY_O = 0x118;
	public static final int KEY_P = 0x119;
	public static final int KEY_Q = 0x11A;
	public static final int KEY_R = 0x11B;
	public static final int KEY_S = 0x11C;
	public static final int KEY_T = 0x11D;
	public static final int KEY_U = 0x11E;
	public static final int KEY_V = 0x11F;
	public static final int KEY_W = 0x120;
	public static final int KEY_X = 0x121;
	public static final int KEY_Y = 0x122;
	public static final int KEY_Z = 0x123;
	public static final int KEY_SHIFT = 0x130;
	public static final int KEY_CAPS_LOCK = 0x131;
	public static final int KEY_TAB = 0x132;
	public static final int KEY_ENTER = 0x133;
	public static final int KEY_SPACE = 0x134;
	public static final int KEY_BACK_SPACE = 0x135;

	public void saveState(StateWriter writer) throws IOException
	{
		// Fields are written in a fixed order, and loadState must read them back in exactly this
		// order; adding, removing or reordering a field here without the same change there shifts
		// every later value in the stream.
		writer.writeVector(cpus);
		writer.writeVector(soundChips);
		writer.writeBoolean(soundEmulate);
		writer.writeBoolean(soundInited);
		writer.writeInt(soundSamplingRate);
		writer.writeInt(soundBitDepth);
		writer.writeInt(mouseX);
		writer.writeInt(mouseY);
		writer.writeInt(mouseLastButton);
		writer.writeBoolean(mouseBtnPressed);
		writer.writeInt(totalScanlines);
		writer.writeLong(crc32);
		writer.writeDouble(frameProgress);
		writer.writeLong(fullDelta);
		writer.writeInt(nbFrames);
		writer.writeInt(currentScanline);
	}

	public void loadState(StateReader reader) throws IOException
	{
		// The vectors are read into the existing cpus and soundChips objects rather than replaced,
		// so the same devices must already be added, in the same order, before a state is loaded.
		reader.readVector(cpus);
		reader.readVector(soundChips);
		soundEmulate = reader.readBoolean();
		soundInited = reader.readBoolean();
		soundSamplingRate = reader.readInt();
		soundBitDepth = reader.readInt();
		mouseX = reader.readInt();
		mouseY = reader.readInt();
		mouseLastButton = reader.readInt();
		mouseBtnPressed = reader.readBoolean();
		// totalScanlines is static, so loading a state changes it for every driver instance.
		totalScanlines = reader.readInt();
		crc32 = reader.readLong();
		frameProgress = reader.readDouble();
		fullDelta = reader.readLong();
		nbFrames = reader.readInt();
		currentScanline = reader.readInt();
	}

	/**
	 * @return Total width, including borders.
	 */
	public abstract int getScreenWidth();

	/**
	 * @return Total height, including borders.
	 */
	public abstract int getScreenHeight();

	/**
	 * @return X offset of the picture in the frame buffer (left border size).
	 */
	public abstract int getActiveLeft();

	/**
	 * @return Y offset of the picture in the frame buffer (top border size).
	 */
	public abstract int getActiveTop();

	/**
	 * @return Right edge of the picture: its x offset plus its width.
	 */
	public abstract int getActiveRight();

	/**
	 * @return Bottom edge of the picture: its y offset plus its height.
	 */
	public abstract int getActiveBottom();

	/**
	 * @return the total number of scanlines required to produce a frame.
	 */
	public abstract int getScanlineCount();

	/**
	 * @return Frame rate. <br>
	 *         Commonly, this is 60fps in NTSC, 50fps in PAL.
	 */
	public abstract int getFrameRate();

	/**
	 * @return The NTSC/PAL speed factor. <br>
	 *         Commonly, this is 0.83f in PAL, 1 in NTSC.
	 */
	public abstract float getSpeedFactor();

	/**
	 * @return The default sound sampling rate the driver wants/needs. <br>
	 *         If not specified, this field will be initialized to 22050.
	 */
	public abstract int getSoundSamplingRate();

	/**
	 * @return The default sound bit depth the driver wants/needs. <br>
	 *         Generally, 16.
	 */
	public abstract int getSoundBitDepth();

	/**
	 * @return The default number of sound channels the driver wants/needs. <br>
	 *         Generally, 1 for mono, 2 for stereo.
	 */
	public abstract int getSoundChannels();

	/**
	 * Indicates that the cpu has been hard-reseted (power down/up). Every
	 * registers must be reset.
	 * 
	 * Don't confuse with soft-reset, in which registers aren't reseted ! In
	 * real systems, both are generally handled by the same signal anyway.
	 */
	public abstract void resetRegisters();

	/**
	 * Renders a scanline.
	 * 
	 * @param scanline
	 *            The scanline to draw.
	 * @param drawRequested
	 *            true to generate the pixels.
	 */
	public abstract void renderScanline(int scanline, boolean drawRequested);

	/**
	 * Drivers must implement three generic buttons :
	 * <ul>
	 * <li>SELECT : triggers an internal/selection menu.</li>
	 * <li>START : starts the game.</li>
	 * <li>COIN : adds a "virtual" coin (amdit selections, often).</li>
	 * </ul>
	 * 
	 * @param button
	 *            The pressed button, one of the button fields above; the front
	 *            end calls this when the key mapped to it is pressed.
	 */
	public abstract void setControlState(int button);

	/**
	 * @return Width of a pixel divided by its height.
	 */
	public float getPixelAspectRatio()
	{
		return 1f;
	}

	/**
	 * @return Fraction of the current frame already emulated; 0.5 unless the driver works it out.
	 */
	public double getFrameProgress()
	{
		return 0.5;
	}

	/**
	 * @return The current instance of the driver.
	 */
	public final PotatoDriver getDriver()
	{
		return this;
	}

	/**
	 * @return A vector, filled with strings corresponding to driver's supported
	 *         hardware (for Gamegear-enabled games, it will return "gg", for
	 *         instance).
	 */
	public Vector getSupportedDevices()
	{
		return null;
	}

	/**
	 * Called at the very end of the science of our soft...
	 */
	public void onEnd()
	{
	}

	/**
	 * Releases a button: the front end calls this when the key mapped to it is
	 * released, as it calls setControlState when the key is pressed.
	 * 
	 * @param button
	 *            The released button, one of the button fields above.
	 */
	public abstract void clearControlState(int button);

	/**
	 * Loads a bios, in whichever form and type you want/need. <br>
	 * You are responsible to handle the loaded file in order to retrieve your
	 * bios later !
	 * 
	 * @param source
	 *            The stream to read.
	 * @param size
	 *            The stream size.
	 */
	public void loadBios(InputStream source, int size)
	{
	}

	/**
	 * Loads a rom, in whichevber form and type you want/need.<br>
	 * You are responsible to handle the loaded file in order to retrieve your
	 * rom later !
	 * 
	 * @param source
	 *            The stream to read.
	 * @param size
	 *            The stream size.
	 */
	public void loadRom(InputStream source, int size)
	{
	}

	/**
	 * Hook for stopping the sound (and other) engines cleanly. Does nothing by
	 * default.
	 */
	public static void onStop()
	{
	}

	/**
	 * On some systems, games can be played in different geographic regions,
	 * which considerably affect their behaviour and timings.
	 * 
	 * @return The region which is selected. Must be 0 if not used.
	 */
	public static int getRegionCode()
	{
		return 0;
	}

	/**
	 * Stops cleanly the sound emulation. Useful when the game is paused.
	 */
	public final void stopSoundChips()
	{
		// soundChips is null until addSoundChip runs
		if (soundChips == null)
			return;

		for (Enumeration chips = soundChips.elements(); chips.hasMoreElements();)
		{
			SoundChip chip = (SoundChip) chips.nextElement();
			chip.stop();
		}
	}

	/**
	 * Starts cleanly the sound emulation. Useful when the game is unpaused.
	 */
	public final void startSoundChips()
	{
		// With sound emulation off the chips stay silent when the game is unpaused
		if (soundChips == null || !soundEmulate)
			return;

		for (Enumeration chips = soundChips.elements(); chips.hasMoreElements();)
		{
			SoundChip chip = (SoundChip) chips.nextElement();
			chip.start();
		}
	}

	/**
	 * Stops every sound chip.
	 */
	public final void silenceSoundChips()
	{
		if (soundChips == null)
			return;

		for (Enumeration chips = soundChips.elements(); chips.hasMoreElements();)
		{
			SoundChip chip = (SoundChip) chips.nextElement();
			chip.stop();
		}
	}

	public void playSoundChips()
	{
		if (soundChips == null)
			return;

		for (Enumeration chips = soundChips.elements(); chips.hasMoreElements();)
		{
			SoundChip chip = (SoundChip) chips.nextElement();
			chip.start();
		}
	}

	public final void setSystem(EmulatorSystem s)
	{
		system = s;
	}

	/**
	 * Sets the frame buffer that frames are rendered into.
	 * 
	 * @param pix
	 *            The target frame buffer.
	 */
	public static final void setPixels(int[] pix)
	{
		pixels = pix;
	}

	public static final int[] getPixels()
	{
		return pixels;
	}

	/**
	 * @return The name of the game started by this driver.
	 */
	public static String getGameName()
	{
		return null;
	}

	/**
	 * 
	 * Emulates an hard reset on the system (power-off + power-on). Any drivers
	 * which override this method should, in that order :
	 * <ul>
	 * <li>1. call super.hardReset()</li>
	 * <li>2. do their additionnal hardReset() stuff</li>
	 * </ul>
	 * 
	 * This resets the system's CRC32.
	 * 
	 */
	public void hardReset()
	{
		// The CRC object lives on the shared system, not on this driver, and is created in the
		// constructor, so overriding drivers must call this before using it.
		system.crc.reset();
	}

	public final long getCrc32()
	{
		return crc32;
	}

	final public void setButtonMapping(Hashtable codes)
	{
		// Any earlier mapping is dropped first, so the new table replaces it completely rather
		// than merging with it.
		buttonCodes.clear();

		try
		{
			Class cl = this.getClass();

			for (Enumeration keys = codes.keys(); keys.hasMoreElements();)
			{
				String buttonName = (String) keys.nextElement();

				// Each key must name a public static int field of the concrete driver class, such
				// as "P1_START"; a missing name stops the whole loop, leaving only the entries
				// mapped before it.
				Field fld = cl.getField(buttonName);
				// A null target works only because the button fields are static.
				Integer button = fld.getInt(null);
				Integer code = (Integer) codes.get(buttonName);

				// The map goes from the front end's code to the driver's button value, the reverse
				// of the table passed in.
				buttonCodes.put(code, button);
			}
		}
		catch (Exception e)
		{
			System.out.println("Unable to map controls");
			e.printStackTrace();
		}
	}

	/**
	 * Public constructor. <br>
	 * Gets the system instance and sets up the button codes and the CRC.
	 */
	public PotatoDriver()
	{
		// system is static, so constructing any driver replaces the system seen by every driver
		// instance.
		system = FileChooser.getInstance();

		buttonCodes = new Hashtable();

		// A fresh CRC32 is installed on each construction, which also drops any earlier checksum
		// progress.
		system.crc = new CRC32();
	}

	/**
	 * @param emulate
	 *            Whether sound must be emulated or not.
	 */
	public final void setSoundEmulate(boolean emulate)
	{
		boolean previous = soundEmulate;
		soundEmulate = emulate;

		// The flag is still recorded when no chips exist, so chips added later are initialised
		// according to it.
		if (soundChips == null)
		{
			return;
		}

		// Chips are touched only on a real change of state; setting the same value twice neither
		// stops nor starts them again.
		if (previous & !emulate)
		{
			for (Enumeration chips = soundChips.elements(); chips.hasMoreElements();)
			{
				SoundChip chip = (SoundChip) chips.nextElement();
				chip.stop();
			}
		}
		else if (!previous & emulate)
		{
			// Chips added while sound was off get their rate, depth and frame rate here
			for (Enumeration chips = soundChips.elements(); chips.hasMoreElements();)
			{
				SoundChip chip = (SoundChip) chips.nextElement();
				chip.init(true, soundSamplingRate, soundBitDepth, getFrameRate());
			}
		}
	}

	/**
	 * Called when the current driver has been resumed from paused mode.
	 */
	public static void onResume()
	{
	}

	/**
	 * Called when the current driver has been put in paused mode.
	 */
	public static void onPause()
	{
	}

	/**
	 * Emulates one frame: renders every scanline, then updates the sound
	 * chips. While the system is paused, it only yields.
	 * 
	 * @param drawRequested
	 *            True if we want to render the frame...
	 */
	public final void runFrame(boolean drawRequested)
	{
		int chipNb = 0;

		// chipNb is taken before the pause check, but the chips are updated only after a full
		// frame has been rendered.
		if (soundChips != null)
		{
			chipNb = soundChips.size();
		}

		// While paused nothing advances: no scanlines, no frame count, no sound update.
		if (system.paused)
		{
			Thread.yield();
			return;
		}

		// One frame !
		final int scanlineCount = this.getScanlineCount();

		// currentScanline stays visible as a field, so renderScanline can read it while the frame
		// runs; after the loop it equals the scanline count.
		currentScanline = 0;
		while (currentScanline < scanlineCount)
		{
			renderScanline(currentScanline, drawRequested);
			currentScanline++;
		}
		nbFrames++;

		// must check this one before using it
		if (soundChips == null)
			return;

		// Sound chips are updated once per frame, after the last scanline, so each update covers a
		// whole frame.
		for (int i = 0; i < chipNb; i++)
		{
			((SoundChip) soundChips.get(i)).update();
		}
		// end one frame
	}

	/**
	 * Adds a microprocessor (CPU-like) to the current driver.
	 * 
	 * @param cpu
	 */
	public final void addCpu(Cpu cpu)
	{
		if (cpus == null)
		{
			cpus = new Vector();
		}

		cpus.addElement(cpu);
	}

	/**
	 * Adds a sound chip to the current driver.
	 * 
	 * @param chip
	 */
	public final void addSoundChip(SoundChip chip)
	{
		// The rate and depth are read from the driver only for the first chip; later chips reuse
		// the same values.
		if (!soundInited)
		{
			if (soundChips == null)
			{
				soundChips = new Vector();
			}

			soundSamplingRate = getSoundSamplingRate();
			soundBitDepth = getSoundBitDepth();

			soundInited = true;
		}

		soundChips.addElement(chip);

		if (soundEmulate)
		{
			// Chips added while sound is off are initialised when setSoundEmulate switches it on.
			chip.init(true, soundSamplingRate, soundBitDepth, getFrameRate());
		}
	}

	/**
	 * 
	 * @return true if the running game is fast-forwarded, false otherwise
	 *         (normal use).
	 */
	public static boolean isFastForward()
	{
		return false;
	}

	public static boolean isSaveSupported()
	{
		return false;
	}

	public static boolean isCheatSupported()
	{
		return false;
	}

	public final boolean addCheatAR(String code, boolean type)
	{
		// A code that is already present keeps its first value; the return value is false in every
		// case.
		if (cheatsAR.get(code) == null)
		{
			cheatsAR.put(code, type);
		}

		return false;
	}

	public final boolean addCheatGG(String code, boolean type)
	{
		if (cheatsGG.get(code) == null)
		{
			cheatsGG.put(code, type);
		}

		return false;
	}

	public final boolean addCheatCustom(String code, boolean type)
	{
		if (cheatsCustom.get(code) == null)
		{
			cheatsCustom.put(code, type);
		}

		return false;
	}

	public final Hashtable getCheatsAR()
	{
		return cheatsAR;
	}

	public final Hashtable getCheatsGG()
	{
		return cheatsGG;
	}

	public final Hashtable getCheatsCustom()
	{
		return cheatsCustom;
	}
}
