package potato.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import potato.GameRunner;
import potato.system.FileChooser;

class PotatoSMSTest
{
	/**
	 * A ROM that sends a table of (port, count, bytes) through OTIR: the VDP registers, tile 1 (left
	 * half colour 1, right half colour 2), the whole name table as tile 1, the palette and a 440 Hz
	 * PSG tone. It then loops writing the byte read from padPort as colour 1 and the byte at 0xC000
	 * (0x30, counted up by the NMI) after it. The extra table entries are sent before the tone.
	 */
	static byte[] program(int size, int padPort, int colour1, int[] palette, int... extra)
	{
		// The opcode bytes take padPort and colour1 as operands, so both must fit in one byte.
		int[] code = { 0xf3, 0x31, 0xf0, 0xdf, 0x3e, 0x30, 0x32, 0x00, 0xc0, 0x21, 0x00, 0x01,
				0x4e, 0x23, 0x46, 0x23, 0x79, 0xb7, 0x28, 0x04, 0xed, 0xb3, 0x18, 0xf4,
				0xdb, padPort, 0x57, 0x3a, 0x00, 0xc0, 0x5f, 0x3e, colour1, 0xd3, 0xbf, 0x3e, 0xc0, 0xd3, 0xbf,
				0x7a, 0xd3, 0xbe, 0x7b, 0xd3, 0xbe, 0x18, 0xe9 };
		int[] nmi = { 0xf5, 0x3a, 0x00, 0xc0, 0x3c, 0x32, 0x00, 0xc0, 0xf1, 0xed, 0x45 };
		byte[] rom = new byte[size];
		put(rom, 0, code);
		put(rom, 0x66, nmi);
		// The 0x20, 0x40 address bytes and the count 32 that end this entry are followed by the 32
		// tile bytes from the next loop.
		int at = put(rom, 0x100, new int[] { 0xbf, 20, 0x06, 0x80, 0x40, 0x81, 0xff, 0x82, 0xff, 0x85, 0xfb, 0x86,
				0x00, 0x87, 0x00, 0x88, 0x00, 0x89, 0xff, 0x8a, 0x20, 0x40, 0xbe, 32 });
		// Eight rows of four bytes make the 32 bytes of tile 1.
		for (int i = 0; i < 8; i++)
			at = put(rom, at, new int[] { 0xf0, 0x0f, 0, 0 });
		at = put(rom, at, new int[] { 0xbf, 2, 0x00, 0x78 });
		// Six entries with count 0 send 256 bytes each through OTIR. That is 6 * 128 = 768
		// two-byte entries, one per cell of a 32 x 24 name table.
		for (int chunk = 0; chunk < 6; chunk++)
		{
			at = put(rom, at, new int[] { 0xbe, 0 });
			for (int i = 0; i < 128; i++)
				at = put(rom, at, new int[] { 1, 0 });
		}
		// palette.length goes out as the count byte, so the palette must have 1 to 255 entries.
		at = put(rom, at, new int[] { 0xbf, 2, 0x00, 0xc0, 0xbe, palette.length });
		at = put(rom, at, palette);
		at = put(rom, at, extra);
		put(rom, at, new int[] { 0x7f, 3, 0x8e, 0x0f, 0x90, 0, 0 });
		return rom;
	}

	/**
	 * Writes each int's low 8 bits from index at and returns the index after the last byte, so
	 * table entries can be chained. Running past the array's end throws.
	 */
	private static int put(byte[] rom, int at, int[] bytes)
	{
		for (int b : bytes)
			rom[at++] = (byte) b;
		return at;
	}

	/**
	 * Starts the program as an 8 KB ROM, or a 32 KB one with 0x77 at 0x4000. Two sprites of tile 1 on
	 * lines 16-23, entry 0 at x 16 and entry 1 at x 20, use colours 17 (green) and 18 (red).
	 */
	private static PotatoSMS sms(int size) throws Exception
	{
		byte[] rom = program(size, 0xdc, 1, new int[] { 0x00, 0x03, 0x30 }, 0xbf, 2, 0x00, 0x7f, 0xbe, 3, 15, 15,
				0xd0, 0xbf, 2, 0x80, 0x7f, 0xbe, 4, 16, 1, 20, 1, 0xbf, 2, 0x11, 0xc0, 0xbe, 2, 0x0c, 0x03);
		// Only a ROM over 16 KB has a byte at 0x4000. saveAndLoadState reads it back after a load.
		if (size > 0x4000)
			rom[0x4000] = 0x77;
		PotatoSMS sms = (PotatoSMS) GameRunner.start("Master System", "sms", rom, null);
		GameRunner.runFrames(sms, 2);
		return sms;
	}

	private static int pixel(int x, int y)
	{
		// The frame buffer is 256 pixels wide, row by row, with one RGB int per pixel.
		return PotatoDriver.getPixels()[y * 256 + x];
	}

	@AfterEach
	void close() throws Exception
	{
		GameRunner.close();
	}

	@Test
	void picture() throws Exception
	{
		sms(0x2000);
		// Colour 1 is the pad byte 0xFF (white), colour 2 is 0x30 (blue), on every tile
		assertEquals(0xf8f8f8, pixel(0, 0));
		assertEquals(0x0000f8, pixel(4, 0));
		assertEquals(0xf8f8f8, pixel(248, 191));
		// Where the sprites overlap, entry 0 (its right half, red) is in front of entry 1
		assertEquals(0x00f800, pixel(16, 16));
		// Entry 0 covers x 16-23 and entry 1 covers x 20-27. At x 20, entry 0's right half lies
		// over entry 1's left half.
		assertEquals(0xf80000, pixel(20, 16));
		assertEquals(0xf80000, pixel(27, 23));
	}

	@Test
	void pad() throws Exception
	{
		PotatoSMS sms = sms(0x2000);
		GameRunner.key(KeyEvent.VK_LEFT, true);
		GameRunner.runFrames(sms, 1);
		// 0xFB: green drops to level 2
		assertEquals(0xf8b8f8, pixel(0, 0));
		GameRunner.key(KeyEvent.VK_LEFT, false);
		GameRunner.runFrames(sms, 1);
		assertEquals(0xf8f8f8, pixel(0, 0));
	}

	@Test
	void pauseIsNmi() throws Exception
	{
		PotatoSMS sms = sms(0x2000);
		// One NMI per press, however long it is held
		GameRunner.key(KeyEvent.VK_0, true);
		GameRunner.runFrames(sms, 2);
		GameRunner.key(KeyEvent.VK_0, true);
		GameRunner.key(KeyEvent.VK_0, false);
		GameRunner.runFrames(sms, 1);
		// The counter starts at 0x30, so 0x31 means exactly one NMI.
		assertEquals(0x31, sms.memSpace.readMemory(0xc000));
		// 0x31: blue with dark red
		assertEquals(0x7800f8, pixel(4, 0));
	}

	@Test
	void psgTone() throws Exception
	{
		PotatoSMS sms = sms(0x2000);
		short[] samples = GameRunner.sound(sms, 60);
		int peak = 0;
		for (short s : samples)
			peak = Math.max(peak, Math.abs(s));
		assertTrue(peak > 4000, "peak " + peak);
		// 3579545 / (32 * 254) = 440 Hz over about a second
		int edges = GameRunner.risingEdges(samples);
		// samples holds two values per sample time at 22050 Hz. For 60 frames that is about one
		// second, so about 440 edges, within 10.
		assertTrue(Math.abs(edges - 440 * samples.length / 2 / 22050) < 10, "edges " + edges);
	}

	@Test
	void saveAndLoadState() throws Exception
	{
		PotatoSMS sms = sms(0x8000);
		GameRunner.key(KeyEvent.VK_F5, true);
		// PC is taken right after the save, so the load must bring back this exact value.
		int pc = sms.z80.getRegister("PC");
		GameRunner.key(KeyEvent.VK_0, true);
		GameRunner.key(KeyEvent.VK_0, false);
		GameRunner.runFrames(sms, 3);
		assertNotEquals(0x0000f8, pixel(4, 0));
		GameRunner.key(KeyEvent.VK_F7, true);
		// The state file is removed so that later tests cannot pick it up.
		FileChooser.getInstance().stateFile().delete();
		assertEquals(pc, sms.z80.getRegister("PC"));
		// The NMI had raised the counter, and the load restores 0x30.
		assertEquals(0x30, sms.memSpace.readMemory(0xc000));
		assertEquals(0x77, sms.memSpace.readMemory(0x4000));
		GameRunner.runFrames(sms, 1);
		// One frame redraws the screen from the restored state.
		assertEquals(0x0000f8, pixel(4, 0));
	}

	@Test
	void gameGear() throws Exception
	{
		// 16 KB; GG colours are two bytes: colour 1 from port 0x00 (start button), colour 2 blue
		PotatoDriver gg = GameRunner.start("Game Gear", "gg",
				program(0x4000, 0x00, 2, new int[] { 0, 0, 0x0f, 0x00, 0x00, 0x0f }), null);
		GameRunner.runFrames(gg, 2);
		assertEquals(160, gg.getActiveRight() - gg.getActiveLeft());
		assertEquals(144, gg.getActiveBottom() - gg.getActiveTop());
		// Port 0x00 reads 0xFF: red and green full
		assertEquals(0xf8f800, pixel(48, 24));
		assertEquals(0x0000f8, pixel(52, 24));
		assertEquals(0, pixel(47, 24));
		assertEquals(0, pixel(48, 23));
		// On the Game Gear, C is the start button.
		GameRunner.key(KeyEvent.VK_C, true);
		GameRunner.runFrames(gg, 1);
		// Start pressed: 0x40, green 4
		assertEquals(0x005800, pixel(48, 24));
	}

	@Test
	void romLoadingMappingAndPorts() throws Exception
	{
		// A 32 KB ROM whose only mapper store is LD (0x8000),A, with a 0x32 two bytes before its end
		byte[] rom = new byte[0x8000];
		put(rom, 0, new int[] { 0x32, 0x00, 0x80 });
		rom[0x4001] = (byte) 0xab;
		rom[0x7ffe] = 0x32;
		rom[0x7ffd] = 0x5a;
		PotatoSMS sms = new PotatoSMS();
		sms.hardReset();
		// A stream that gives at most 4 KB a read, as buffered or compressed streams may
		sms.loadRom(new FilterInputStream(new ByteArrayInputStream(rom))
		{
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 0x1000));
			}
		}, rom.length);
		sms.resetRegisters();
		// Codemasters mapper found: 0x8000 selects page 1 for bank 2
		sms.memSpace.writeMemory(0x8000, 1);
		// Page 1 in bank 2 maps 0x8001 to ROM offset 0x4001.
		assertEquals(0xab, sms.memSpace.readMemory(0x8001));
		// ROM is not writable, RAM is
		sms.memSpace.writeMemory(0x4001, 0x12);
		sms.memSpace.writeMemory(0xc001, 0x12);
		assertEquals(0xab, sms.memSpace.readMemory(0x4001));
		// The write went to 0xC001 and is read at 0xE001, so RAM repeats at 0xE000.
		assertEquals(0x12, sms.memSpace.readMemory(0xe001));
		assertEquals(0x5a, sms.memSpace.readMemory(0x7ffd));
		// Port 0x3F: the TH levels come back on port 0xDD bits 6-7 (the export region check)
		sms.writePort(0x3f, 0xf5);
		assertEquals(0xc0, sms.readPort(0xdd) & 0xc0);
		sms.writePort(0x3f, 0x55);
		assertEquals(0x00, sms.readPort(0xdd) & 0xc0);
		// A file under the 512-byte header is reported, not run
		assertTrue(GameRunner.error("Master System", "sms", new byte[100], null).contains("Cannot read the ROM"));
	}

	@Test
	void koreanMapper() throws Exception
	{
		// 64 KB, each 16 KB page starting with its own marker; the code stores 3, then 2, to 0xA000
		// and copies the byte at 0x8000 to 0xC000 and 0xC001 after each
		byte[] rom = new byte[0x10000];
		put(rom, 0, new int[] { 0xf3, 0x3e, 3, 0x32, 0x00, 0xa0, 0x3a, 0x00, 0x80, 0x32, 0x00, 0xc0,
				0x3e, 2, 0x32, 0x00, 0xa0, 0x3a, 0x00, 0x80, 0x32, 0x01, 0xc0, 0x18, 0xfe });
		// Pages 1-3 start with 0x10, 0x20 and 0x30. Page 0 starts with the code.
		for (int page = 1; page < 4; page++)
			rom[page << 14] = (byte) (0x10 * page);
		PotatoSMS sms = (PotatoSMS) GameRunner.start("Master System", "sms", rom, null);
		GameRunner.runFrames(sms, 1);
		assertEquals(0x30, sms.memSpace.readMemory(0xc000));
		assertEquals(0x20, sms.memSpace.readMemory(0xc001));
	}

	@Test
	void cartridgeRam() throws Exception
	{
		// 64 KB with a marker on each page. With cartridge RAM in bank 2, the code stores 0x11 to
		// 0x8000, selects ROM page 3 at 0xFFFF, stores 0x22 to 0x8001 and copies both to 0xC000; then
		// it switches the RAM off and copies the byte at 0x8000 to 0xC002
		byte[] rom = new byte[0x10000];
		put(rom, 0, new int[] { 0xf3, 0x3e, 0x08, 0x32, 0xfc, 0xff, 0x21, 0x00, 0x80, 0x36, 0x11, 0x3e, 3, 0x32,
				0xff, 0xff, 0x2c, 0x36, 0x22, 0x2d, 0x7e, 0x32, 0x00, 0xc0, 0x23, 0x7e, 0x32, 0x01, 0xc0, 0xaf, 0x32,
				0xfc, 0xff, 0x2b, 0x7e, 0x32, 0x02, 0xc0, 0x18, 0xfe });
		for (int page = 1; page < 4; page++)
			rom[page << 14] = (byte) (0x10 * page);
		PotatoSMS sms = (PotatoSMS) GameRunner.start("Master System", "sms", rom, null);
		GameRunner.runFrames(sms, 1);
		assertEquals(0x11, sms.memSpace.readMemory(0xc000));
		assertEquals(0x22, sms.memSpace.readMemory(0xc001));
		// With the RAM off, 0x8000 shows ROM page 3 again, as selected at 0xFFFF.
		assertEquals(0x30, sms.memSpace.readMemory(0xc002));
	}

	@Test
	void lightGun() throws Exception
	{
		// Port 0x3F sets TH of port A as input, then HL counts loops of 18 cycles
		byte[] rom = new byte[0x2000];
		put(rom, 0, new int[] { 0xf3, 0x3e, 0x02, 0xd3, 0x3f, 0x21, 0, 0, 0x23, 0x18, 0xfd });
		PotatoSMS sms = (PotatoSMS) GameRunner.start("Master System", "sms", rom, null);
		// These are set before the frame runs, so the gun is seen on the first frame.
		sms.lightGun = true;
		sms.mouseX = 100;
		sms.mouseY = 100;
		GameRunner.runFrames(sms, 1);
		int loops = sms.z80.getRegister("HL");
		GameRunner.runFrames(sms, 1);
		// 262 lines of 228 cycles, the gun line too
		assertEquals(59736 / 18, sms.z80.getRegister("HL") - loops, 1);
		// The gun is seen on TH (port 0xDD bit 6) and latches the H counter at x 100
		assertEquals(0, sms.readPort(0xdd) & 0x40);
		assertEquals(66, sms.readPort(0x7f));
	}
}
