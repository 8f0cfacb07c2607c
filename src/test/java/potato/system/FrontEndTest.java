/*
 * Tests the front end through GameRunner: a key rebound in the controls dialog is the one the next
 * started Game Boy game reads, the pause key stops frames and sound until pressed again without
 * turning on sound that was off, and a launch with no ROM leaves the running driver in place. Each
 * test's game is closed afterwards.
 */
package potato.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import potato.GameRunner;
import potato.driver.PotatoDriver;
import potato.system.gui.ControlsDialog;

class FrontEndTest
{
	/** A Game Boy ROM that loops at 0x100. */
	private static byte[] loop()
	{
		byte[] rom = new byte[0x8000];
		// A relative jump of -2 lands back on itself, so the program idles forever at 0x100.
		rom[0x100] = 0x18;
		rom[0x101] = (byte) 0xFE;
		return rom;
	}

	/** The Game Boy's direction keys as the program reads them from 0xFF00. */
	private static int directions(PotatoDriver gb)
	{
		((potato.driver.MemoryDevice) gb).writeMemory(0xFF00, 0x20);
		return ((potato.driver.MemoryDevice) gb).readMemory(0xFF00) & 0x0F;
	}

	private static JButton keyButton(Container c, String name)
	{
		Component[] row = c.getComponents();
		for (int i = 0; i < row.length; i++)
		{
			if (row[i] instanceof javax.swing.JLabel && ((javax.swing.JLabel) row[i]).getText().equals(name))
				return (JButton) row[i + 1];
			// Labels may sit in nested panels, so each child container is searched in turn.
			if (row[i] instanceof Container && keyButton((Container) row[i], name) != null)
				return keyButton((Container) row[i], name);
		}
		return null;
	}

	@AfterEach
	void close() throws Exception
	{
		GameRunner.close();
	}

	@Test
	void aKeyChangedInTheControlsDialogIsTheOneTheNextGameUses() throws Exception
	{
		Object up = PotatoMultiApplet.hashKeys.get("P1_UP");
		ControlsDialog dialog = new ControlsDialog(null, false, PotatoMultiApplet.hashKeys);
		JButton button = keyButton(dialog.getContentPane(), "P1_UP");
		// Calling the listener directly acts as pressing Q in the dialog, binding it to P1_UP.
		button.getKeyListeners()[0].keyPressed(new KeyEvent(button, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_Q, 'q'));
		dialog.dispose();
		try
		{
			assertEquals("Q", button.getText());
			PotatoDriver gb = GameRunner.start("Game Boy", "gb", loop(), null);
			int idle = directions(gb);
			GameRunner.key(KeyEvent.VK_UP, true);
			assertEquals(idle, directions(gb));
			GameRunner.key(KeyEvent.VK_Q, true);
			// Up is bit 2 of the direction row, so holding Q clears the value 4.
			assertEquals(idle & ~4, directions(gb));
			GameRunner.key(KeyEvent.VK_Q, false);
			assertEquals(idle, directions(gb));
		}
		finally
		{
			// The key table is shared, so the old binding is put back for later tests.
			PotatoMultiApplet.hashKeys.put("P1_UP", up);
		}
	}

	@Test
	void thePauseKeyStopsTheFramesAndTheSoundUntilPressedAgainAndStartsNoSoundThatIsOff() throws Exception
	{
		PotatoDriver gb = GameRunner.start("Game Boy", "gb", loop(), null);
		GameRunner.key(FileChooser.PAUSE_KEY, true);
		int frames = gb.nbFrames;
		assertEquals(0, GameRunner.sound(gb, 10).length);
		assertEquals(frames, gb.nbFrames);
		GameRunner.key(FileChooser.PAUSE_KEY, true);
		assertTrue(GameRunner.sound(gb, 10).length > 0);
		// After the second press all ten requested frames run again.
		assertEquals(frames + 10, gb.nbFrames);
		// As when started with "Enable sound" unchecked: a pause and resume keep it silent.
		gb.setSoundEmulate(false);
		GameRunner.key(FileChooser.PAUSE_KEY, true);
		GameRunner.key(FileChooser.PAUSE_KEY, true);
		assertEquals(0, GameRunner.sound(gb, 10).length);
	}

	@Test
	void aCancelledRomStartsNothing() throws Exception
	{
		PotatoDriver before = GameRunner.start("Game Boy", "gb", loop(), null);
		PotatoMultiApplet app = new PotatoMultiApplet(null);
		PotatoMultiApplet.setParam(app.hashParams, "driver", "Game Boy");
		// A null ROM, as from a cancelled chooser, leaves no "rom" entry at all.
		PotatoMultiApplet.setParam(app.hashParams, "rom", null);
		assertTrue(!app.hashParams.containsKey("rom"));
		app.init();
		app.start();
		assertSame(before, FileChooser.getInstance().driver);
		assertNotEquals(0, before.getScreenWidth());
	}
}
