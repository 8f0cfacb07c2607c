package potato.system;

import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.swing.JOptionPane;

import potato.driver.PotatoDriver;
import potato.system.renderer.ImageFilter;
import potato.system.renderer.Renderer;

/**
 * Runs the game chosen in the startup window: builds its driver from the parameters, loads the
 * ROM, and runs the frames in the game window.
 */
public class PotatoMultiApplet extends Panel implements Runnable
{
	/** Parameters set by the startup window: driver, filter, renderer, rom, sound, bios. */
	public Hashtable hashParams = new Hashtable();

	/** Key code of each button name (a PotatoDriver field such as "P1_UP"). */
	public static Hashtable hashKeys = new Hashtable();

	/** The game on screen. */
	private static PotatoMultiApplet running = null;

	private final PotatoMultiFrame owner;
	private Frame window;
	private PotatoDriver driver;
	private Renderer renderer;
	private volatile boolean active;

	/**
	 * Default key of each button, paired by index: names[i] gets keys[i]. The two arrays must keep
	 * the same length and order.
	 */
	static
	{
		String[] names = { "P1_UP", "P1_DOWN", "P1_LEFT", "P1_RIGHT", "P1_BUTTON_1", "P1_BUTTON_2", "P1_BUTTON_3",
			"P1_BUTTON_4", "P1_START", "P1_SELECT", "P1_COIN", "P2_UP", "P2_DOWN", "P2_LEFT", "P2_RIGHT", "P2_BUTTON_1",
			"P2_BUTTON_2", "P2_BUTTON_3", "P2_BUTTON_4", "P0_CUSTOM_PLUS", "P0_CUSTOM_MINUS", "P0_CUSTOM_STAR",
			"P0_CUSTOM_FIRE" };
		int[] keys = { KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_Z, KeyEvent.VK_X,
			KeyEvent.VK_C, KeyEvent.VK_V, KeyEvent.VK_ENTER, KeyEvent.VK_SHIFT, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_I,
			KeyEvent.VK_K, KeyEvent.VK_J, KeyEvent.VK_L, KeyEvent.VK_N, KeyEvent.VK_M, KeyEvent.VK_COMMA, KeyEvent.VK_PERIOD,
			KeyEvent.VK_EQUALS, KeyEvent.VK_MINUS, KeyEvent.VK_BACK_SLASH, KeyEvent.VK_SPACE };
		for (int i = 0; i < names.length; i++)
			hashKeys.put(names[i], keys[i]);
		// The ColecoVision keypad and the Master System's pause button: 0 to 9.
		for (int i = 0; i <= 9; i++)
			hashKeys.put("P0_CUSTOM_" + i, KeyEvent.VK_0 + i);
	}

	public PotatoMultiApplet(PotatoMultiFrame frame)
	{
		owner = frame;
		setLayout(null);
	}

	/**
	 * Sets a parameter; a null value, as from a cancelled file chooser, is not stored.
	 */
	public static void setParam(Hashtable params, String name, String value)
	{
		if (value != null)
			params.put(name, value);
	}

	/**
	 * Builds the driver of the chosen row and loads the game; an error is shown and nothing is
	 * started.
	 */
	public void init()
	{
		// Every row is scanned; if two rows share a name, the last one wins.
		String[] row = null;
		for (String[] r : EmulatorSystem.driverTable)
			if (r[0].equals(hashParams.get("driver")))
				row = r;
		// Returns without any message when no row matches, no ROM was chosen, or the row needs a
		// BIOS that was not chosen.
		if (row == null || hashParams.get("rom") == null || (row[4] != null && hashParams.get("bios") == null))
			return;
		// Only one game runs at a time. The previous one is stopped and its window closed before
		// the shared system instance is reused.
		if (running != null)
			running.close();
		FileChooser system = FileChooser.getInstance();
		// Clears a pause left over from the previous game.
		system.paused = false;
		try
		{
			// The class name comes from column 1 of the row, and the class needs a public
			// no-argument constructor.
			driver = (PotatoDriver) Class.forName(row[1]).getDeclaredConstructor().newInstance();
			system.driver = driver;
			// The buffer covers the whole screen, one int per pixel. For example, 256 by 240 gives
			// 61440 ints.
			PotatoDriver.setPixels(new int[driver.getScreenWidth() * driver.getScreenHeight()]);
			driver.setSoundEmulate(Boolean.parseBoolean((String) hashParams.get("sound")));
			// hardReset comes before both loads, and resetRegisters comes after them, once the
			// BIOS and the ROM are in memory.
			driver.hardReset();
			if (hashParams.get("bios") != null)
				load((String) hashParams.get("bios"), true);
			load((String) hashParams.get("rom"), false);
			driver.resetRegisters();
			driver.setButtonMapping(hashKeys);
			// Both are looked up by parameter name. Renderer X is class potato.system.renderer.X,
			// and filter "Normal" is potato.system.renderer.NormalFilter.
			renderer = (Renderer) Class.forName("potato.system.renderer." + hashParams.get("renderer"))
				.getDeclaredConstructor().newInstance();
			renderer.setFilter((ImageFilter) Class.forName("potato.system.renderer." + hashParams.get("filter") + "Filter")
				.getDeclaredConstructor().newInstance());
		}
		catch (Exception e)
		{
			// Any failure, including a missing class or an unreadable file, leaves driver null, so
			// start() then does nothing.
			e.printStackTrace();
			driver = null;
			JOptionPane.showMessageDialog(owner, "Cannot start the game:\n" + e, "PotatoMulti", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The window is built only after every step above has succeeded.
		window = new Frame(row[0]);
		window.add(this);
		window.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				close();
			}
		});
		// The shared system instance takes this panel's keys for pausing, state files and buttons.
		addKeyListener(system);
		int x = driver.getActiveLeft();
		int y = driver.getActiveTop();
		// The picture is the active area (right minus left, by bottom minus top), not the full
		// screen.
		renderer.initialize(this, PotatoDriver.getPixels(), driver.getActiveRight() - x, driver.getActiveBottom() - y);
		// Makes the current size the preferred size, so pack() keeps it.
		setPreferredSize(getSize());
		window.pack();
		window.setVisible(true);
	}

	private void load(String path, boolean bios) throws Exception
	{
		File file = new File(path);
		// Reset before each file, so it holds only that file's count.
		FileChooser.bytesLoaded = 0;
		// try-with-resources closes the file even when the driver's load throws.
		try (InputStream in = new FileInputStream(file))
		{
			if (bios)
				driver.loadBios(in, (int) file.length());
			else
				driver.loadRom(in, (int) file.length());
		}
	}

	/**
	 * Runs the frames on their own thread.
	 */
	public void start()
	{
		if (driver == null)
			return;
		// Recorded as running only once started, so the next init closes this game.
		running = this;
		active = true;
		// The frames run off the event thread.
		new Thread(this, "PotatoMulti frames").start();
	}

	public void run()
	{
		// The frame period in nanoseconds, truncated. For example, 60 frames per second gives
		// 16666666 ns.
		long period = 1000000000L / driver.getFrameRate();
		long next = System.nanoTime();
		while (active)
		{
			// The key thread saves and loads under this same lock, so a state file never captures
			// a half-run frame.
			synchronized (driver)
			{
				driver.runFrame(true);
			}
			int x = driver.getActiveLeft();
			int y = driver.getActiveTop();
			renderer.renderPixels(x, y, driver.getActiveRight() - x, driver.getActiveBottom() - y);
			// The next deadline is built from the previous deadline, not from now, so late
			// wake-ups do not add up into drift.
			next += period;
			long wait = next - System.nanoTime();
			try
			{
				// Thread.sleep takes milliseconds plus a nanosecond remainder. For example,
				// 16666666 ns sleeps 16 ms and 666666 ns.
				if (wait > 0)
					Thread.sleep(wait / 1000000, (int) (wait % 1000000));
				else
					next = System.nanoTime();
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the loop but leaves the window open.
				return;
			}
		}
	}

	/**
	 * Stops the game and closes its window.
	 */
	public void close()
	{
		// The loop stops after its current frame; the thread is not joined.
		active = false;
		if (driver != null)
			driver.setSoundEmulate(false);
		if (window != null)
			window.dispose();
	}
}
