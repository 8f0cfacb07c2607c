package potato.system;

import java.util.zip.CRC32;

import potato.driver.PotatoDriver;

/**
 * The systems PotatoMulti emulates, and the state shared by the front end and the running driver.
 */
public class EmulatorSystem
{
	/** One row per driver: name, driver class, ROM extensions, description, BIOS (or null). */
	public static String[][] driverTable = {
		{ "NES", "potato.driver.PotatoNES", "nes", "Nintendo Entertainment System", null },
		{ "Master System", "potato.driver.PotatoSMS", "sms", "Sega Master System", null },
		{ "Game Gear", "potato.driver.PotatoGG", "gg", "Sega Game Gear", null },
		{ "ColecoVision", "potato.driver.PotatoCOL", "col,rom", "ColecoVision", "ColecoVision BIOS (8 KB)" },
		{ "Game Boy", "potato.driver.PotatoGB", "gb,gbc", "Nintendo Game Boy and Game Boy Color", null },
		{ "PC Engine", "potato.driver.PotatoPCE", "pce", "NEC PC Engine", null },
		{ "Mega Drive", "potato.driver.PotatoGEN", "md,bin,gen", "Sega Mega Drive", null },
	};

	/** The driver names, in driverTable order. */
	public static String[] driverNames = new String[driverTable.length];

	/** The image filters; each names the class potato.system.renderer.[name]Filter. */
	public static String[] filterNames = { "Normal" };

	/**
	 * Static initializers run in textual order, so this block runs after both arrays above exist.
	 * Index i of driverNames always names row i of driverTable.
	 */
	static
	{
		// Column 0 is the display name. PotatoMultiApplet.init matches the "driver" parameter
		// against it.
		for (int i = 0; i < driverTable.length; i++)
			driverNames[i] = driverTable[i][0];
	}

	/** Checksum of the loaded ROM, computed by the driver. */
	public CRC32 crc;

	/** While set, the running driver emulates nothing. */
	public volatile boolean paused;

	/** The running driver. */
	public PotatoDriver driver;
}
