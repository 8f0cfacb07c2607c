package potato;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import potato.driver.PotatoDriver;
import potato.system.FileChooser;
import potato.system.PotatoMultiApplet;

/**
 * Starts games in tests as the startup window does, from ROM bytes the test assembles.
 */
public final class GameRunner
{
	private static PotatoMultiApplet app;

	/**
	 * Chooses a system, a ROM file holding rom (and a BIOS file holding bios, if not null), presses OK
	 * with sound on, and returns the running driver. The frames are run by the test.
	 */
	public static PotatoDriver start(String system, String extension, byte[] rom, byte[] bios) throws Exception
	{
		// Closes any previous game, so no two tests share a running one.
		close();
		app = new PotatoMultiApplet(null);
		PotatoMultiApplet.setParam(app.hashParams, "driver", system);
		PotatoMultiApplet.setParam(app.hashParams, "filter", "Normal");
		PotatoMultiApplet.setParam(app.hashParams, "renderer", "PotatoLWJGLRenderer");
		PotatoMultiApplet.setParam(app.hashParams, "rom", file(extension, rom));
		PotatoMultiApplet.setParam(app.hashParams, "sound", "true");
		if (bios != null)
			PotatoMultiApplet.setParam(app.hashParams, "bios", file("rom", bios));
		// As the OK button does, on the event thread.
		EventQueue.invokeAndWait(app::init);
		// init leaves the driver on the shared system instance. start() is never called, so no
		// frame thread runs and the test drives every frame.
		return FileChooser.getInstance().driver;
	}

	/**
	 * Starts a game whose loading fails, and returns the message shown (null if none was shown).
	 */
	public static String error(String system, String extension, byte[] rom, byte[] bios) throws Exception
	{
		// On failure, init blocks inside its modal error dialog, so it runs on another thread
		// while this one watches for that dialog.
		Thread starter = new Thread(() -> {
			try
			{
				start(system, extension, rom, bios);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		starter.start();
		while (starter.isAlive())
		{
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
				{
					// The message dialog's content pane holds the JOptionPane as its first
					// component.
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					// Disposing the dialog on the event thread ends the modal wait, so init
					// returns and the starter thread finishes.
					EventQueue.invokeLater(w::dispose);
					starter.join();
					return pane.getMessage().toString();
				}
			Thread.sleep(100);
		}
		// The starter thread ended without showing a dialog.
		return null;
	}

	private static String file(String extension, byte[] data) throws IOException
	{
		// The suffix gives the file an extension listed in the system's table row.
		File f = File.createTempFile("game", "." + extension);
		f.deleteOnExit();
		Files.write(f.toPath(), data);
		return f.getPath();
	}

	public static void close() throws InterruptedException, InvocationTargetException
	{
		if (app != null)
			EventQueue.invokeAndWait(app::close);
		app = null;
	}

	public static void runFrames(PotatoDriver driver, int frames)
	{
		for (int i = 0; i < frames; i++)
			driver.runFrame(true);
	}

	/** Presses (down true) or releases a key in the game window. */
	public static void key(int keyCode, boolean down)
	{
		// A throwaway component serves as the event source; only the key code is read.
		Component source = new java.awt.Canvas();
		KeyEvent e = new KeyEvent(source, down ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, 0, 0, keyCode,
			KeyEvent.CHAR_UNDEFINED);
		if (down)
			FileChooser.getInstance().keyPressed(e);
		else
			FileChooser.getInstance().keyReleased(e);
	}

	/**
	 * Runs frames and returns what the sound stand-in received meanwhile: interleaved left and right
	 * samples.
	 */
	public static short[] sound(PotatoDriver driver, int frames) throws IOException
	{
		// The environment variable names the raw file that receives the played bytes. File throws
		// if it is unset.
		File raw = new File(System.getenv("POTATO_SOUND_FILE"));
		// Stopping flushes the line's queue, so sound queued by earlier frames is not counted in
		// this run.
		driver.stopSoundChips();
		driver.startSoundChips();
		long before = raw.length();
		runFrames(driver, frames);
		driver.stopSoundChips();
		driver.startSoundChips();
		byte[] all = Files.readAllBytes(raw.toPath());
		// Rounded down to a whole 4-byte stereo frame, so left and right stay aligned. For
		// example, 1026 bytes gives 1024.
		int from = (int) (before & ~3);
		// Two bytes per sample; a trailing odd byte is dropped.
		short[] samples = new short[(all.length - from) / 2];
		ByteBuffer.wrap(all, from, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		return samples;
	}

	/** Counts the rising zero crossings of the left channel, which give its pitch. */
	public static int risingEdges(short[] samples)
	{
		int edges = 0;
		// Even indices hold the left channel. An edge counts when a left sample is at or below
		// zero and the next left sample is above zero.
		for (int i = 2; i < samples.length; i += 2)
			if (samples[i - 2] <= 0 && samples[i] > 0)
				edges++;
		return edges;
	}
}
