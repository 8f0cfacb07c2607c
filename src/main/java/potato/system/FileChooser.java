package potato.system;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;

/**
 * The system instance, which also takes the keys of the game window: a key mapped to a button is
 * pressed with setControlState and released with clearControlState; F2 pauses, F5 saves the state
 * and F7 loads it back.
 */
public class FileChooser extends EmulatorSystem implements KeyListener
{
	public static final int PAUSE_KEY = KeyEvent.VK_F2;
	public static final int SAVE_KEY = KeyEvent.VK_F5;
	public static final int LOAD_KEY = KeyEvent.VK_F7;

	/**
	 * Created during class initialization, so getInstance never returns null and every caller
	 * shares this one system.
	 */
	private static final FileChooser instance = new FileChooser();

	/** Bytes of ROM read by the last load. */
	public static int bytesLoaded = 0;

	public static FileChooser getInstance()
	{
		return instance;
	}

	/**
	 * Asks for a file.
	 * 
	 * @return Its path, or null when cancelled.
	 */
	public static String chooseFile(Component parent, String title)
	{
		JFileChooser chooser = new JFileChooser(new File("."));
		chooser.setDialogTitle(title);
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
			return null;
		return chooser.getSelectedFile().getPath();
	}

	public void keyPressed(KeyEvent e)
	{
		// Keys that arrive before a game is built are ignored, because the state files and pausing
		// need a driver.
		if (driver == null)
			return;
		int key = e.getKeyCode();
		try
		{
			// The function keys are tested first, so a button mapped to F2, F5 or F7 is never
			// pressed.
			if (key == PAUSE_KEY)
				setPaused(!paused);
			else if (key == SAVE_KEY)
				saveState();
			else if (key == LOAD_KEY)
				loadState();
			else if (driver.buttonCodes.get(key) != null)
				driver.setControlState((Integer) driver.buttonCodes.get(key));
		}
		catch (IOException ex)
		{
			// Only the state file operations throw here. A failure is printed and the key press
			// has no other effect.
			System.out.println("Saved state failed: " + ex);
		}
	}

	public void keyReleased(KeyEvent e)
	{
		if (driver != null && driver.buttonCodes.get(e.getKeyCode()) != null)
			driver.clearControlState((Integer) driver.buttonCodes.get(e.getKeyCode()));
	}

	public void keyTyped(KeyEvent e)
	{
	}

	/**
	 * Stops or resumes the running game and its sound.
	 */
	public void setPaused(boolean pause)
	{
		// Callers must have a driver set; keyPressed checks this before calling.
		paused = pause;
		if (pause)
			driver.stopSoundChips();
		else
			driver.startSoundChips();
	}

	/**
	 * @return The file holding the saved state of the running game.
	 */
	public File stateFile()
	{
		// The file is named after the ROM checksum in hex, in the working directory, so each game
		// has one slot and a new save replaces the old one. For example, 0x00ABCDEF gives
		// "abcdef.state".
		return new File(Long.toHexString(driver.crc32) + ".state");
	}

	public void saveState() throws IOException
	{
		// Drivers that are not Saveable skip saving without any message.
		if (!(driver instanceof Saveable))
			return;
		// Takes the same lock the frame thread holds around runFrame, so a frame never runs in the
		// middle of a save.
		synchronized (driver)
		{
			StateWriter writer = new StateWriter(new BufferedOutputStream(new FileOutputStream(stateFile())));
			driver.saveState(writer);
			writer.close();
		}
		System.out.println("State saved to " + stateFile());
	}

	public void loadState() throws IOException
	{
		if (!(driver instanceof Saveable))
			return;
		synchronized (driver)
		{
			// A missing state file throws here, before loadState runs, so the running game is left
			// untouched.
			StateReader reader = new StateReader(new BufferedInputStream(new FileInputStream(stateFile())));
			driver.loadState(reader);
			reader.close();
		}
		System.out.println("State loaded from " + stateFile());
	}
}
