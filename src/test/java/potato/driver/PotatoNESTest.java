package potato.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import potato.GameRunner;

/**
 * Runs small iNES programs as the startup window does. Code starts at $E000; the NMI handler is
 * at $F000 and the IRQ handler at $F800.
 */
public class PotatoNESTest
{
	private static final int BLACK = 0x000000; // colour $0F
	private static final int WHITE = 0xFFFFFF; // colour $30

	/** An iNES file with the given PRG (16K) and CHR (8K) bank counts. */
	private static byte[] ines(int mapper, int prgBanks, int chrBanks, int[] main, int[] nmi, int[] irq)
	{
		byte[] rom = new byte[16 + prgBanks * 16384 + chrBanks * 8192];
		// Byte 6 takes the low mapper nibble and byte 7 is 0, so only mappers 0-15 can be built.
		byte[] header = { 'N', 'E', 'S', 0x1A, (byte) prgBanks, (byte) chrBanks, (byte) (mapper << 4), 0 };
		System.arraycopy(header, 0, rom, 0, header.length);
		// The last 16K bank sits at $C000: offset 0x2000 is $E000, 0x3000 $F000, 0x3800 $F800,
		// 0x3FFA the vectors.
		int last = 16 + (prgBanks - 1) * 16384;
		put(rom, last + 0x2000, main);
		// 0x40 is RTI, so a missing handler just returns.
		put(rom, last + 0x3000, nmi == null ? new int[] { 0x40 } : nmi);
		put(rom, last + 0x3800, irq == null ? new int[] { 0x40 } : irq);
		// Vectors low byte first: NMI $F000, reset $E000, IRQ $F800.
		put(rom, last + 0x3FFA, new int[] { 0x00, 0xF0, 0x00, 0xE0, 0x00, 0xF8 });
		return rom;
	}

	private static void put(byte[] rom, int at, int[] bytes)
	{
		for (int i = 0; i < bytes.length; i++)
			rom[at + i] = (byte) bytes[i];
	}

	/** Fills bit plane 0 of a CHR tile, so that it shows colour 1. */
	private static void solidTile(byte[] rom, int prgBanks, int chrBank, int tile)
	{
		for (int row = 0; row < 8; row++)
			rom[16 + prgBanks * 16384 + chrBank * 8192 + tile * 16 + row] = (byte) 0xFF;
	}

	private static int[] code(int[]... parts)
	{
		int n = 0;
		for (int[] p : parts)
			n += p.length;
		int[] all = new int[n];
		n = 0;
		for (int[] p : parts)
		{
			System.arraycopy(p, 0, all, n, p.length);
			n += p.length;
		}
		return all;
	}

	/** Writes colour to palette entry and sets the VRAM address back to 0. */
	private static int[] palette(int entry, int colour)
	{
		// The two zero writes to $2006 leave the VRAM address at 0, where rendering reads it.
		return new int[] { 0xA9, 0x3F, 0x8D, 0x06, 0x20, 0xA9, entry, 0x8D, 0x06, 0x20, 0xA9, colour, 0x8D, 0x07, 0x20,
			0xA9, 0x00, 0x8D, 0x06, 0x20, 0x8D, 0x06, 0x20 };
	}

	/** Puts tile 1 at the top left of name table 0, shows the background and loops. */
	private static final int[] TILE_SHOWN = { 0xA9, 0x20, 0x8D, 0x06, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20, 0xA9, 0x01,
		0x8D, 0x07, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20, 0x8D, 0x06, 0x20, 0x8D, 0x00, 0x20, 0x8D, 0x05, 0x20, 0x8D, 0x05,
		0x20, 0xA9, 0x0A, 0x8D, 0x01, 0x20 };
	/** TILE_SHOWN without its name table write: sets the VRAM address and scroll to 0, shows the background. */
	private static final int[] SHOW = java.util.Arrays.copyOfRange(TILE_SHOWN, 15, TILE_SHOWN.length);
	/**
	 * Loops until bit 7 of $2002, the VBlank flag, is set.
	 */
	private static final int[] WAIT_VBLANK = { 0x2C, 0x02, 0x20, 0x10, 0xFB };

	/** Writes value to PPU address. */
	private static int[] vram(int address, int value)
	{
		return new int[] { 0xA9, address >> 8, 0x8D, 0x06, 0x20, 0xA9, address & 0xFF, 0x8D, 0x06, 0x20, 0xA9, value,
			0x8D, 0x07, 0x20 };
	}

	/** Palettes, parts, then a loop on itself. */
	private static int[] program(int[]... parts)
	{
		int[] main = code(palette(0, 0x0F), palette(1, 0x30), code(parts));
		// The loop jumps to its own address, right after main.
		return code(main, loopAt(0xE000 + main.length));
	}

	private static int[] loopAt(int address)
	{
		return new int[] { 0x4C, address & 0xFF, address >> 8 };
	}

	private static int pixel(int x, int y)
	{
		// 256-wide buffer; the mask keeps the RGB bytes only.
		return PotatoDriver.getPixels()[y * 256 + x] & 0xFFFFFF;
	}

	private static PotatoNES start(byte[] rom, int frames) throws Exception
	{
		PotatoNES nes = (PotatoNES) GameRunner.start("NES", "nes", rom, null);
		GameRunner.runFrames(nes, frames);
		return nes;
	}

	@AfterEach
	public void close() throws Exception
	{
		GameRunner.close();
	}

	@Test
	public void mapper0ProgramShowsItsPaletteAndTiles() throws Exception
	{
		// 5 + 46 + 37 is the length of WAIT_VBLANK, two palettes of 23 and TILE_SHOWN, so the jump
		// lands on itself.
		int[] main = code(WAIT_VBLANK, palette(0, 0x0F), palette(1, 0x30), TILE_SHOWN, loopAt(0xE000 + 5 + 46 + 37));
		byte[] rom = ines(0, 1, 1, main, null, null);
		solidTile(rom, 1, 0, 1);
		start(rom, 4);
		assertEquals(WHITE, pixel(0, 0));
		assertEquals(WHITE, pixel(7, 7));
		assertEquals(BLACK, pixel(8, 0));
		assertEquals(BLACK, pixel(3, 8));
	}

	@Test
	public void cnromSwitchShowsTheOtherChrBank() throws Exception
	{
		int[] main = code(palette(0, 0x0F), palette(1, 0x30), TILE_SHOWN,
			new int[] { 0xA9, 0x01, 0x8D, 0x00, 0x80 }, loopAt(0xE000 + 46 + 37 + 5));
		byte[] rom = ines(3, 1, 2, main, null, null);
		// Only CHR bank 1 has a solid tile 1, so pixel (0, 0) is white only after the switch to
		// bank 1.
		solidTile(rom, 1, 1, 1);
		start(rom, 3);
		assertEquals(WHITE, pixel(0, 0));
		assertEquals(BLACK, pixel(8, 0));
	}

	@Test
	public void joypadButtonChangesThePicture() throws Exception
	{
		// Each frame: strobe $4016, read button A, backdrop white if pressed, black if not.
		int[] main = code(new int[] { 0xA9, 0x0A, 0x8D, 0x01, 0x20 }, WAIT_VBLANK,
			new int[] { 0xA9, 0x01, 0x8D, 0x16, 0x40, 0xA9, 0x00, 0x8D, 0x16, 0x40, 0xAD, 0x16, 0x40, 0x29, 0x01, 0xF0,
				0x04, 0xA9, 0x30, 0xD0, 0x02, 0xA9, 0x0F, 0xA2, 0x3F, 0x8E, 0x06, 0x20, 0xA2, 0x00, 0x8E, 0x06, 0x20, 0x8D,
				0x07, 0x20, 0x8E, 0x06, 0x20, 0x8E, 0x06, 0x20 },
			loopAt(0xE005));
		PotatoNES nes = start(ines(0, 1, 1, main, null, null), 3);
		assertEquals(BLACK, pixel(100, 100));
		GameRunner.key(KeyEvent.VK_Z, true);
		GameRunner.runFrames(nes, 3);
		assertEquals(WHITE, pixel(100, 100));
		GameRunner.key(KeyEvent.VK_Z, false);
		GameRunner.runFrames(nes, 3);
		assertEquals(BLACK, pixel(100, 100));
	}

	@Test
	public void pulseChannelIsHeardAtItsPitch() throws Exception
	{
		// Frame IRQ off, pulse 1 on: 50% duty, constant volume 15, length halted, period 253.
		int[] main = { 0xA9, 0x40, 0x8D, 0x17, 0x40, 0xA9, 0x01, 0x8D, 0x15, 0x40, 0xA9, 0xBF, 0x8D, 0x00, 0x40, 0xA9,
			0xFD, 0x8D, 0x02, 0x40, 0xA9, 0x00, 0x8D, 0x03, 0x40, 0x4C, 0x19, 0xE0 };
		PotatoNES nes = start(ines(0, 1, 1, main, null, null), 0);
		short[] samples = GameRunner.sound(nes, 60);
		// 113 cycles a scanline: 60 frames are 60 * 262 * 113 cycles, 16 * 254 a period.
		int edges = GameRunner.risingEdges(samples);
		// 60 * 262 * 113 / (16 * 254) = about 437 periods.
		assertTrue(edges > 425 && edges < 450, "edges " + edges);
	}

	@Test
	public void unofficialLoadsAndResetState() throws Exception
	{
		int[] main = { 0x08, 0x68, 0x85, 0x24, // PHP PLA STA $24: status after reset
			0xA9, 0x11, 0x85, 0x10, 0xA9, 0x22, 0xA7, 0x10, 0x85, 0x20, 0x86, 0x21, // LAX $10
			0xA9, 0x77, 0x8D, 0x00, 0x03, 0xA2, 0xFF, 0x9A, 0xA0, 0x00, 0xBB, 0x00, 0x03, 0x85, 0x22, 0xBA, 0x86, 0x23, // LAS
			0x4C, 0x22, 0xE0 };
		PotatoNES nes = start(ines(0, 1, 1, main, null, null), 1);
		// Bit 2, interrupt disable, is set after reset.
		assertEquals(0x04, nes.readMemory(0x24) & 0x04);
		assertEquals(0x11, nes.readMemory(0x20));
		assertEquals(0x11, nes.readMemory(0x21));
		assertEquals(0x77, nes.readMemory(0x22));
		assertEquals(0x77, nes.readMemory(0x23));
	}

	@Test
	public void mmc3IrqRepeatsEveryLatchPlusOneLines() throws Exception
	{
		// NMI: backdrop black, $C000 = 10, $C001 (any value) clears the counter, IRQ on. IRQ: toggle the
		// backdrop, acknowledge and re-enable.
		int[] main = code(new int[] { 0xA9, 0x40, 0x8D, 0x17, 0x40, 0xA9, 0x0A, 0x8D, 0x01, 0x20, 0xA9, 0x80, 0x8D, 0x00,
			0x20, 0x58 }, loopAt(0xE010));
		int[] setColour = { 0xA2, 0x3F, 0x8E, 0x06, 0x20, 0xA2, 0x00, 0x8E, 0x06, 0x20, 0x8D, 0x07, 0x20, 0x8E, 0x06,
			0x20, 0x8E, 0x06, 0x20 };
		int[] nmi = code(new int[] { 0xA9, 0x0F, 0x85, 0x00 }, setColour,
			new int[] { 0xA9, 0x0A, 0x8D, 0x00, 0xC0, 0xA9, 0x00, 0x8D, 0x01, 0xC0, 0x8D, 0x00, 0xE0, 0x8D, 0x01, 0xE0, 0x40 });
		int[] irq = code(new int[] { 0xA5, 0x00, 0x49, 0x3F, 0x85, 0x00 }, setColour,
			new int[] { 0x8D, 0x00, 0xE0, 0x8D, 0x01, 0xE0, 0x40 });
		// Mapper 4 with 0 CHR banks, so tiles come from CHR RAM.
		start(ines(4, 2, 0, main, nmi, irq), 3);
		// IRQs at the end of lines 10, 21, 32, ...
		int[] rows = { 10, 11, 12, 21, 22, 23, 32, 33 };
		int[] colours = { BLACK, WHITE, WHITE, WHITE, BLACK, BLACK, BLACK, WHITE };
		for (int i = 0; i < rows.length; i++)
			assertEquals(colours[i], pixel(50, rows[i]), "row " + rows[i]);
	}

	@Test
	public void trainerIsSkippedAndAJamStopsOnlyTheCpu() throws Exception
	{
		// LDA #$42 STA $10, then the jam opcode $02.
		byte[] plain = ines(0, 1, 1, new int[] { 0xA9, 0x42, 0x85, 0x10, 0x02 }, null, null);
		byte[] rom = new byte[plain.length + 512];
		System.arraycopy(plain, 0, rom, 0, 16);
		// Moves PRG and CHR 512 bytes on, leaving room for the trainer that byte 6 bit 2
		// announces.
		System.arraycopy(plain, 16, rom, 16 + 512, plain.length - 16);
		rom[6] |= 4;
		PotatoNES nes = start(rom, 2);
		assertEquals(0x42, nes.readMemory(0x10));
		// The program counter stays on the jam opcode at $E004 while the frames still run.
		assertEquals(0xE004, nes.nesCpu.programCounter);
	}

	@Test
	public void nameTablesKeepTheirPages() throws Exception
	{
		// Four-screen CNROM and MMC3: $2C00 is a page of its own. AxROM: the page selected by bit 4
		// serves all name tables, the other keeps its own data.
		int[] fourScreen = program(vram(0x2000, 1), vram(0x2C00, 0), SHOW);
		int[][] mains = { fourScreen, fourScreen, program(new int[] { 0xA9, 0x10, 0x8D, 0x00, 0x80 }, vram(0x2400, 1),
			new int[] { 0xA9, 0x00, 0x8D, 0x00, 0x80 }, vram(0x2C00, 0), new int[] { 0xA9, 0x10, 0x8D, 0x00, 0x80 }, SHOW) };
		int[] mappers = { 3, 4, 7 };
		for (int i = 0; i < mappers.length; i++)
		{
			byte[] rom = ines(mappers[i], 2, 1, mains[i], null, null);
			// Byte 6 bit 3 asks for four-screen name tables.
			rom[6] |= 8;
			solidTile(rom, 2, 0, 1);
			start(rom, 3);
			assertEquals(WHITE, pixel(0, 0), "mapper " + mappers[i]);
		}
	}

	@Test
	public void chrRomKeepsItsDataAndChrRamTilesChange() throws Exception
	{
		// A write of 0 to row 0 of tile 1 leaves CHR ROM as it is.
		for (int mapper : new int[] { 0, 1, 3 })
		{
			// $0010 is row 0 of tile 1 (16 bytes a tile); with CHR ROM the write must change
			// nothing.
			byte[] rom = ines(mapper, 2, 1, program(vram(0x0010, 0), TILE_SHOWN), null, null);
			solidTile(rom, 2, 0, 1);
			start(rom, 3);
			assertEquals(WHITE, pixel(0, 0), "mapper " + mapper);
		}
		// NROM with CHR RAM: tile 1, shown blank for a frame, then gets a solid row 0.
		start(ines(0, 1, 0, program(WAIT_VBLANK, TILE_SHOWN, WAIT_VBLANK, vram(0x0010, 0xFF), SHOW), null, null), 4);
		assertEquals(WHITE, pixel(0, 0));
		// Only row 0 of the CHR RAM tile was written, so row 1 stays blank.
		assertEquals(BLACK, pixel(0, 1));
	}

	@Test
	public void badFilesAreReportedAndTheNextGameStarts() throws Exception
	{
		byte[] good = ines(0, 1, 1, loopAt(0xE000), null, null);
		// 100 bytes short of what the header's bank counts need.
		byte[] shortFile = java.util.Arrays.copyOf(good, good.length - 100);
		assertTrue(GameRunner.error("NES", "nes", shortFile, null).contains("iNES header"));
		byte[] mapper5 = ines(5, 1, 1, loopAt(0xE000), null, null);
		assertTrue(GameRunner.error("NES", "nes", mapper5, null).contains("mapper 5"));
		start(good, 2);
		// After the errors the good file must still start and sit in its loop at $E000.
		assertEquals(0xE000, ((PotatoNES) potato.system.FileChooser.getInstance().driver).nesCpu.programCounter);
	}
}
