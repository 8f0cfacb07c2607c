package potato.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import potato.GameRunner;
import potato.system.FileChooser;

/**
 * Runs small 68000 programs in the emulator and checks memory, the picture and the sound.
 */
class GenesisTest
{
	/** A cartridge: stack at 0xfffe00, code at 0x200, the vertical blank handler at vbl. */
	static byte[] rom(int vbl, int... code)
	{
		byte[] rom = new byte[0x200 + code.length * 2];
		// Pairs of address and long. 0 is the initial stack pointer, 4 the initial PC, and 0x78
		// the level-6 autovector.
		int[] vectors = { 0, 0xfffe00, 4, 0x200, 0x78, vbl };
		for (int i = 0; i < vectors.length; i += 2)
			for (int b = 0; b < 4; b++)
				rom[vectors[i] + b] = (byte) (vectors[i + 1] >> (24 - 8 * b));
		for (int i = 0; i < code.length; i++)
		{
			rom[0x200 + i * 2] = (byte) (code[i] >> 8);
			rom[0x201 + i * 2] = (byte) code[i];
		}
		return rom;
	}

	@AfterEach
	void close() throws Exception
	{
		GameRunner.close();
	}

	@Test
	void showsWhatTheProgramWritesAndComputes() throws Exception
	{
		PotatoGEN gen = (PotatoGEN) GameRunner.start("Mega Drive", "md", rom(0x2c8,
			0x46FC, 0x2700, 0x43F9, 0x00C0, 0x0004, 0x41F9, 0x00C0, 0x0000, 0x45FA, 0x00BE, 0x700B, 0x4EBA, 0x00A0, 0x22BC, 0xC000, 0x0000, 0x30BC, 0x000E, 0x30BC, 0x00E0, 0x22BC, 0x4020, 0x0000, 0x700F, 0x30BC, 0x1111, 0x51C8, 0xFFFA, 0x22BC, 0x4000, 0x0003, 0x30BC, 0x0001, 0x33FC, 0x0E00, 0x00FF, 0x0000, 0x33FC, 0x2001, 0x00FF, 0x0002, 0x45FA, 0x0094, 0x7009, 0x4EBA, 0x005E, 0x33C0, 0x00FF, 0x010A, 0x7200, 0x740A, 0xD242, 0x5342, 0x66FA, 0x47F9, 0x00FF, 0x0100, 0x3681, 0x0641, 0x03E8, 0x0441, 0x0037, 0xD6FC, 0x0002, 0x3681, 0x0C41, 0x03E8, 0x57C3, 0x7C03, 0x9C41, 0x55C7, 0xB7FC, 0x00FF, 0x0102, 0x661C, 0x13C3, 0x00FF, 0x0104, 0x13C7, 0x00FF, 0x0105, 0x33C6, 0x00FF, 0x0106, 0x23FC, 0x1234, 0x5678, 0x00FF, 0x010C, 0x46FC, 0x2000, 0x60FE, 0x48E7, 0x8020, 0x329A, 0x51C8, 0xFFFC, 0x4CDF, 0x0401, 0x4E75, 0x5279, 0x00FF, 0x0010, 0x4E73, 0x8004, 0x8174, 0x8230, 0x8407, 0x8C81, 0x8F02, 0x9001, 0x8700, 0x8A00, 0x8B00, 0x9100, 0x9200, 0x9301, 0x9400, 0x9500, 0x9680, 0x977F, 0xC022, 0x0080, 0x9501, 0x4002, 0x0083), null);
		GameRunner.runFrames(gen, 5);
		int[] pixels = PotatoDriver.getPixels();
		// 320 pixels per line and 8 per cell. Pixel 7 is the last of cell 0 and 8 is the first of
		// cell 1.
		assertEquals(0x00ff00, pixels[7], "cell 0: tile 1, colour 1 by port writes");
		assertEquals(0x0000ff, pixels[8], "cell 1: name and colour 17 by DMA");
		assertEquals(0xff0000, pixels[16 + 320 * 8], "backdrop");
		// D1 sums D2 while D2 counts down from 10: 55.
		assertEquals(55, gen.readWord(0xff0100));
		assertEquals(1000, gen.readWord(0xff0102));
		assertEquals(0xffff, gen.readWord(0xff0104), "SEQ after CMPI, SCS after SUB");
		// 3 - 1000 = -997, which is 0xfc1b as a word.
		assertEquals(0xfc1b, gen.readWord(0xff0106));
		assertEquals(9, gen.readWord(0xff010a), "D0 kept by MOVEM across JSR/RTS");
		// Written with one long move and read back high word first.
		assertEquals(0x12345678, gen.readWord(0xff010c) << 16 | gen.readWord(0xff010e));
		// One handler run per frame. The handler adds 1 to 0xff0010.
		assertEquals(5, gen.readWord(0xff0010), "vertical blank interrupts");
	}

	/** Reads pad 1 with TH high into 0xff0020 and with TH low into 0xff0021; each vertical blank steps the backdrop colour. */
	static final byte[] PAD_AND_COLOURS = rom(0x246,
		0x46FC, 0x2700, 0x43F9, 0x00C0, 0x0004, 0x41F9, 0x00C0, 0x0000, 0x32BC, 0x8174, 0x13FC, 0x0040, 0x00A1, 0x0009, 0x46FC, 0x2000, 0x13FC, 0x0040, 0x00A1, 0x0003, 0x13F9, 0x00A1, 0x0003, 0x00FF, 0x0020, 0x13FC, 0x0000, 0x00A1, 0x0003, 0x13F9, 0x00A1, 0x0003, 0x00FF, 0x0021, 0x60DA, 0x5447, 0x22BC, 0xC000, 0x0000, 0x3087, 0x4E73);

	@Test
	void padKeysChangeWhatTheProgramReads() throws Exception
	{
		PotatoGEN gen = (PotatoGEN) GameRunner.start("Mega Drive", "md", PAD_AND_COLOURS, null);
		GameRunner.runFrames(gen, 2);
		// A held button reads as 0. The byte at 0xff0020 is the TH-high read and the byte at
		// 0xff0021 the TH-low read.
		assertEquals(0x7f33, gen.readWord(0xff0020), "nothing held");
		GameRunner.key(KeyEvent.VK_ENTER, true);
		GameRunner.key(KeyEvent.VK_RIGHT, true);
		GameRunner.runFrames(gen, 1);
		assertEquals(0x7713, gen.readWord(0xff0020), "START (TH low) and RIGHT (TH high)");
		GameRunner.key(KeyEvent.VK_ENTER, false);
		GameRunner.key(KeyEvent.VK_RIGHT, false);
		GameRunner.key(KeyEvent.VK_Z, true);
		GameRunner.key(KeyEvent.VK_X, true);
		GameRunner.key(KeyEvent.VK_C, true);
		GameRunner.runFrames(gen, 1);
		assertEquals(0x4f23, gen.readWord(0xff0020), "A (TH low), B and C (TH high)");
	}

	@Test
	void loadingAStateBringsThePictureBack() throws Exception
	{
		PotatoGEN gen = (PotatoGEN) GameRunner.start("Mega Drive", "md", PAD_AND_COLOURS, null);
		GameRunner.runFrames(gen, 3);
		GameRunner.key(FileChooser.SAVE_KEY, true);
		GameRunner.runFrames(gen, 1);
		int saved = PotatoDriver.getPixels()[0];
		GameRunner.runFrames(gen, 3);
		int later = PotatoDriver.getPixels()[0];
		GameRunner.key(FileChooser.LOAD_KEY, true);
		GameRunner.runFrames(gen, 1);
		// The state file is named after the ROM's CRC. Deleting it keeps it from outliving the
		// test.
		new File(Long.toHexString(gen.crc32) + ".state").delete();
		assertEquals(saved, PotatoDriver.getPixels()[0]);
		// The picture changed after the save, so the match shows the load restored it.
		assertNotEquals(saved, later);
	}

	@Test
	void psgWritesOfTheTwoCpusAreHeard() throws Exception
	{
		// 68000: tone 0 at 3579545 / (32 * 254) = 440 Hz, full volume
		PotatoGEN gen = (PotatoGEN) GameRunner.start("Mega Drive", "md", rom(0, 0x13FC, 0x008E, 0x00C0, 0x0011, 0x13FC,
			0x000F, 0x00C0, 0x0011, 0x13FC, 0x0090, 0x00C0, 0x0011, 0x60FE), null);
		int edges = GameRunner.risingEdges(GameRunner.sound(gen, 60));
		assertTrue(edges > 420 && edges < 460, edges + " rising edges in a second");

		// The 68000 sets colour 7, loads a Z80 program and lets it run. The Z80 writes tone 0 at 881 Hz
		// through 0x7f11, then 0x87 to 0x7f04, which makes colour 7 the backdrop.
		gen = (PotatoGEN) GameRunner.start("Mega Drive", "md", rom(0, 0x23FC, 0xC00E, 0x0000, 0x00C0, 0x0004, 0x33FC, 0x0EEE,
			0x00C0, 0x0000, 0x33FC, 0x0100, 0x00A1, 0x1100, 0x33FC, 0x0000, 0x00A1, 0x1200, 0x41FA, 0x0022, 0x43F9, 0x00A0,
			0x0000, 0x7015, 0x12D8, 0x51C8, 0xFFFC, 0x33FC, 0x0100, 0x00A1, 0x1200, 0x33FC, 0x0000, 0x00A1, 0x1100, 0x60FE,
			0x3E8F, 0x3211, 0x7F3E, 0x0732, 0x117F, 0x3E90, 0x3211, 0x7F3E, 0x8732, 0x047F, 0x18FE), null);
		edges = GameRunner.risingEdges(GameRunner.sound(gen, 60));
		assertTrue(edges > 850 && edges < 910, edges + " rising edges in a second");
		assertEquals(0xffffff, PotatoDriver.getPixels()[0]);
	}

	/**
	 * A cartridge that writes to the VDP and stops: a word 0x8rvv sets register r to vv, -n (n up to
	 * 128) writes the next word n times, another value beyond 16 bits is a command, any other is data.
	 */
	static byte[] vdp(int... w)
	{
		// A1 is the VDP control port 0xc00004 and A0 the data port 0xc00000.
		IntStream.Builder c = IntStream.builder().add(0x43F9).add(0x00C0).add(0x0004).add(0x41F9).add(0x00C0).add(0x0000);
		for (int i = 0; i < w.length; i++)
			if (w[i] < 0 && w[i] >= -128)
				c.add(0x7000 - w[i] - 1).add(0x30BC).add(w[++i]).add(0x51C8).add(0xFFFA);
			else if ((w[i] & 0xffff0000) != 0)
				c.add(0x22BC).add(w[i] >>> 16).add(w[i] & 0xffff);
			else
				c.add((w[i] & 0xc000) == 0x8000 ? 0x32BC : 0x30BC).add(w[i]);
		return rom(0, c.add(0x60FE).build().toArray());
	}

	/** Display and DMA on, plane A at 0xc000, colour 1 green, tiles 5-7 (5 is the second of pair 2) all colour 1. */
	static final int[] GREEN_TILES = { 0x8154, 0x8230, 0x8F02, 0xC0020000, 0x00E0, 0x40A00000, -48, 0x1111 };

	static int[] pixelsAfter(int... w) throws Exception
	{
		GameRunner.runFrames(GameRunner.start("Mega Drive", "md", vdp(IntStream.concat(IntStream.of(GREEN_TILES), IntStream.of(w)).toArray()), null), 2);
		return PotatoDriver.getPixels();
	}

	@Test
	void dmaFillAndVramCopyRedrawTheirTiles() throws Exception
	{
		// Cells 0 and 1 show tiles 1 and 2; a fill makes tile 1 colour 1, a copy from byte 0x20 makes tile 2 the same.
		int[] pixels = pixelsAfter(0x40000003, 0x0001, 0x0002, 0x8F01, 0x9320, 0x9780, 0x40200080, 0x1111,
			0x9520, 0x9600, 0x97C0, 0x004000C0);
		assertEquals(0x00ff00, pixels[0], "filled tile");
		assertEquals(0x00ff00, pixels[8], "copied tile");
	}

	@Test
	void planesScrollAndShowTheWindowInEachResolution() throws Exception
	{
		// Column scroll: plane A row 0 is tile 7; columns 0 and 1 scroll by 0 and 8 lines.
		int[] pixels = pixelsAfter(0x8B04, 0x40000010, 0x0000, 0x0000, 0x0008, 0x40000003, -4, 0x0007);
		assertEquals(0x00ff00, pixels[1], "column 0");
		assertEquals(0, pixels[16], "column 1");

		// The same in double resolution, with 16-row cells and scroll in half lines: row 1 is pair 2,
		// and columns 0 and 1 scroll by 8 and 0 lines; line 4 shows rows 8-9 of the pair (tile 5).
		pixels = pixelsAfter(0x8C87, 0x8B04, 0x40000010, 0x0010, 0x0000, 0x0000, 0x40400003, -4, 0x0002);
		assertEquals(0x00ff00, pixels[4 * 320 + 1], "double resolution, column 0");
		assertEquals(0, pixels[4 * 320 + 16], "double resolution, column 1");

		// Double resolution with shadow/highlight, scrolled by 8 lines, and a window from line 8 down
		// at 0xd000 whose row 18 is pair 2.
		pixels = pixelsAfter(0x8C8F, 0x8334, 0x9281, 0x40000010, 0x0010, 0x40400003, -4, 0x0002, 0x59000003, -4, 0x0002);
		assertEquals(0x00ff00, pixels[4 * 320 + 1], "plane A");
		assertEquals(0x00ff00, pixels[150 * 320 + 1], "window");
	}
}
