package potato.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import potato.GameRunner;
import potato.cpu.z80.Z80Cpu;
import potato.gpu.Gpu;

class PotatoCOLTest
{
	/** Checks for 0xAA 0x55 at 0x8000 and jumps to the address at 0x800A; the NMI goes to 0x8021. */
	static byte[] bios()
	{
		// 8 KB, the largest BIOS the driver takes; biosOverBKIsReported passes 0x2001 bytes to go
		// one over.
		byte[] bios = new byte[0x2000];
		put(bios, 0, 0x31, 0x00, 0x74, 0x2a, 0x00, 0x80, 0x3e, 0xaa, 0xbd, 0x20, 0x09, 0x3e, 0x55, 0xbc, 0x20, 0x04,
				0x2a, 0x0a, 0x80, 0xe9, 0x18, 0xfe);
		// 0x66 is where the Z80 goes on an NMI, so this jump sends every NMI on to 0x8021 in the
		// cartridge.
		put(bios, 0x66, 0xc3, 0x21, 0x80);
		return bios;
	}

	/**
	 * A 16 KB cartridge (at 0x8000) that sends a table of (port, count, bytes) through OTIR: Graphics I
	 * with NMIs on, patterns 1, 9 and 17 with their left half set, name table rows of names 1, 9 and 17
	 * in turn, no sprites, and a 440 Hz PSG tone. It then loops writing colour bytes 0-2 (of names 0-7,
	 * 8-15, 16-23): the joystick read, the keypad read and the NMI count.
	 */
	static byte[] cartridge()
	{
		byte[] rom = new byte[0x4000];
		// The two bytes the BIOS compares before it hands over; without them it spins in its own
		// loop.
		put(rom, 0, 0xaa, 0x55);
		// Start address 0x8030, low byte first, read by the BIOS from 0x800A; it is offset 0x30 in
		// this array.
		put(rom, 0x0a, 0x30, 0x80);
		// The NMI lands at 0x8021 and goes on to the handler at offset 0x80.
		put(rom, 0x21, 0xc3, 0x80, 0x80);
		put(rom, 0x30, 0x21, 0x00, 0x81, 0x4e, 0x23, 0x46, 0x23, 0x79, 0xb7, 0x28, 0x04, 0xed, 0xb3, 0x18, 0xf4,
				0xd3, 0xc0, 0xdb, 0xfc, 0x57, 0xd3, 0x80, 0xdb, 0xfc, 0x5f, 0x3a, 0x00, 0x70, 0x47,
				0x3e, 0x00, 0xd3, 0xbf, 0x3e, 0x60, 0xd3, 0xbf, 0x7a, 0xd3, 0xbe, 0x7b, 0xd3, 0xbe, 0x78, 0xd3, 0xbe, 0x18, 0xdf);
		put(rom, 0x80, 0xf5, 0x3a, 0x00, 0x70, 0x3c, 0x32, 0x00, 0x70, 0xf1, 0xed, 0x45);
		// The table starts at 0x8100, the address the code at 0x30 loads first; put returns the
		// index just past what it wrote.
		int at = put(rom, 0x100, 0xbf, 18, 0x00, 0x80, 0xe0, 0x81, 0x06, 0x82, 0x80, 0x83, 0x00, 0x84, 0x36, 0x85,
				0x07, 0x86, 0x01, 0x87, 0x08, 0x40, 0xbe, 136);
		// Only bytes 0-7, 64-71 and 128-135 get 0xF0: the first eight rows of patterns eight
		// apart, 64 bytes at 8 bytes each.
		for (int i = 0; i < 136; i++)
			rom[at++] = (byte) (i % 64 < 8 ? 0xf0 : 0);
		at = put(rom, at, 0xbf, 2, 0x00, 0x58);
		// Three chunks of 256 names fill 24 rows of 32. Row r = chunk * 8 + i / 32 gets name 1, 9
		// or 17 as r % 3 is 0, 1 or 2.
		for (int chunk = 0; chunk < 3; chunk++)
		{
			// A count of 0 sends 256 bytes, since OTIR decrements B before it tests it.
			at = put(rom, at, 0xbe, 0);
			for (int i = 0; i < 256; i++)
				rom[at++] = (byte) (1 + 8 * ((chunk * 8 + i / 32) % 3));
		}
		put(rom, at, 0xbf, 2, 0x00, 0x5b, 0xbe, 1, 0xd0, 0xff, 3, 0x8e, 0x0f, 0x90, 0, 0);
		return rom;
	}

	/**
	 * The cartridge with its table replaced: register 1 set to r1, sprite patterns 0-7 at 0x3800 all
	 * set, and the sprite attributes (at 0x1B00) given.
	 */
	static byte[] sprites(int r1, int... attributes)
	{
		byte[] rom = cartridge();
		// Rewrites the table from 0x100 in place; the terminator written below keeps the rest of
		// the original table from being read.
		int at = put(rom, 0x100, 0xbf, 8, r1, 0x81, 0x36, 0x85, 0x07, 0x86, 0x00, 0x78, 0xbe, 64);
		// 64 bytes are sprite patterns 0-7, 8 bytes each.
		Arrays.fill(rom, at, at + 64, (byte) 0xff);
		at = put(rom, at + 64, 0xbf, 2, 0x00, 0x5b, 0xbe, attributes.length);
		// The zero after the attributes comes where the next port would be and ends the table.
		rom[put(rom, at, attributes)] = 0;
		return rom;
	}

	/** Runs the sprites cartridge two frames and returns the collision flag of the VDP status. */
	private static int collision(int r1, int... attributes) throws Exception
	{
		PotatoCOL col = (PotatoCOL) GameRunner.start("ColecoVision", "col", sprites(r1, attributes), bios());
		GameRunner.runFrames(col, 2);
		// Bit 0x20 of the status is the sprite collision flag.
		return col.readPort(0xbf) & 0x20;
	}

	private static int put(byte[] data, int at, int... bytes)
	{
		for (int b : bytes)
			data[at++] = (byte) b;
		return at;
	}

	private static PotatoDriver start() throws Exception
	{
		PotatoDriver col = GameRunner.start("ColecoVision", "col", cartridge(), bios());
		GameRunner.runFrames(col, 2);
		return col;
	}

	/** The pixel at x, y of the 256x192 picture. */
	private static int pixel(int x, int y)
	{
		// The picture sits 8 pixels in from each edge of a 272-wide buffer; pixel(0, 0) is index 8
		// * 272 + 8 = 2184.
		return PotatoDriver.getPixels()[(y + 8) * 272 + x + 8];
	}

	@AfterEach
	void close() throws Exception
	{
		GameRunner.close();
	}

	@Test
	void biosHandsOverAndPictureShows() throws Exception
	{
		start();
		// Row 0: colour byte 0 is the idle joystick read 0x7F: cyan on white
		assertEquals(0x40c0e0, pixel(0, 0));
		assertEquals(0xe0e0e0, pixel(4, 7));
		assertEquals(0x40c0e0, pixel(248, 0));
	}

	@Test
	void controller() throws Exception
	{
		PotatoDriver col = start();
		GameRunner.key(KeyEvent.VK_LEFT, true);
		GameRunner.key(KeyEvent.VK_5, true);
		GameRunner.runFrames(col, 1);
		// Joystick 0x77 (left), keypad 0x73 (key 5): the background nibbles become 7 and 3
		assertEquals(0x40c0e0, pixel(4, 0));
		assertEquals(0x60e060, pixel(4, 8));
		GameRunner.key(KeyEvent.VK_LEFT, false);
		GameRunner.key(KeyEvent.VK_5, false);
		GameRunner.runFrames(col, 1);
		assertEquals(0xe0e0e0, pixel(4, 0));
		assertEquals(0xe0e0e0, pixel(4, 8));
	}

	@Test
	void psgTone() throws Exception
	{
		short[] samples = GameRunner.sound(start(), 60);
		int edges = GameRunner.risingEdges(samples);
		// samples.length / 2 / 22050 is the length in seconds (two values a sample at 22050 Hz),
		// so a 440 Hz tone gives 440 rising edges a second, within 10.
		assertTrue(Math.abs(edges - 440 * samples.length / 2 / 22050) < 10, "edges " + edges);
	}

	@Test
	void biosOver8KIsReported() throws Exception
	{
		String message = GameRunner.error("ColecoVision", "col", cartridge(), new byte[0x2001]);
		assertTrue(message.contains("8 KB"), message);
	}

	@Test
	void frameInterruptIsNmi() throws Exception
	{
		// The VDP's frame interrupt, when register 1 enables it, reaches the Z80 as an NMI
		MemoryBus bus = new MemoryBus(16);
		bus.addZone(new MemoryZone(0, 0xffff, 0xffff, 0, new int[0x10000], null, true));
		Z80Cpu z80 = new Z80Cpu(bus, null, false);
		// 272 x 208 is the 256 x 192 picture with an 8-pixel border on every side.
		Gpu vdp = new Gpu(new int[272 * 208]);
		vdp.update(z80);
		z80.execute(11);
		assertEquals(3, z80.getRegister("PC"));
		// The value comes first, then 0x80 | register: register 1 gets 0x20, the frame interrupt
		// enable.
		vdp.writePort(0xbf, 0x20);
		vdp.writePort(0xbf, 0x81);
		vdp.update(z80);
		z80.execute(11);
		assertEquals(0x66, z80.getRegister("PC"));
		// The frame count the program keeps in its NMI handler moves on
		PotatoDriver col = start();
		int before = pixel(4, 16);
		GameRunner.runFrames(col, 1);
		// Row 2 shows colour byte 2, the NMI count, so a frame with no NMI would leave the pixel
		// as it was.
		assertNotEquals(before, pixel(4, 16));
	}

	@Test
	void spriteCollision() throws Exception
	{
		// Colour-15 sprites: the later 16x16 one 90 lines lower, the later 8x8 one 90 pixels right,
		// do not meet; a later 8x8 one 4 lines lower and 3 pixels left does
		assertEquals(0, collision(0xe2, 10, 100, 0, 15, 100, 100, 4, 15, 0xd0));
		assertEquals(0, collision(0xe0, 50, 10, 0, 15, 50, 100, 1, 15, 0xd0));
		assertEquals(0x20, collision(0xe0, 50, 100, 0, 15, 54, 97, 1, 15, 0xd0));
	}

	@Test
	void romReadInPieces() throws Exception
	{
		// A stream that gives at most 256 bytes a read call, as a compressed archive entry may
		PotatoDriver col = start();
		byte[] rom = cartridge();
		// Returns at most 256 bytes a call, so loadRom has to keep reading until it has all
		// rom.length bytes.
		col.loadRom(new FilterInputStream(new ByteArrayInputStream(rom))
		{
			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 256));
			}
		}, rom.length);
		CRC32 crc = new CRC32();
		crc.update(rom);
		assertEquals(crc.getValue(), col.getCrc32());
		// Needed so the reloaded cartridge starts over through the BIOS.
		col.resetRegisters();
		GameRunner.runFrames(col, 2);
		assertEquals(0x40c0e0, pixel(0, 0));
	}
}
