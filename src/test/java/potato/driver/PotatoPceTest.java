package potato.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import potato.GameRunner;

/**
 * Runs one HuCard, started as from the startup window, that maps I/O and RAM with TAM, sets two
 * VCE colours, fills a tile and the BAT, enables the VBlank IRQ (its handler counts into $2011),
 * starts a PSG square wave, and then keeps copying the pad's direction nibble to $2010.
 */
class PotatoPceTest {

	private PotatoPCE pce;

	private final ByteArrayOutputStream code = new ByteArrayOutputStream();

	private void b(int... bytes) {
		for (int v : bytes) {
			code.write(v);
		}
	}

	/** Logical address of the next byte (the ROM's bank 0 sits in MPR7). */
	private int here() {
		// Bank 0 is mapped at $E000, so code offsets map to logical addresses from there.
		return 0xE000 + code.size();
	}

	private void rel(int target) {
		// A branch offset counts from the byte after it: target - (here() + 1).
		b(target - here() - 1);
	}

	private byte[] rom(boolean dma) {
		code.reset();
		b(0x78, 0xD4, 0xA9, 0xFF, 0x53, 0x01, 0xA9, 0xF8, 0x53, 0x02, 0xA2, 0xFF, 0x9A); // SEI CSH TAM TAM TXS
		// VCE: colour 0 blue (0x007), colour 1 red (0x038)
		b(0x9C, 0x02, 0x04, 0x9C, 0x03, 0x04, 0xA9, 0x07, 0x8D, 0x04, 0x04, 0x9C, 0x05, 0x04);
		b(0xA9, 0x38, 0x8D, 0x04, 0x04, 0x9C, 0x05, 0x04);
		// VDC: CR = BG + VBlank IRQ, 32x32 map, 256 x 240
		vdc(new int[][] { { 5, 0x88 }, { 9, 0 }, { 0x0B, 0x1F }, { 0x0D, 0xEF }, { 0, 0x1000 } });
		// Saved so the tile's source address can be patched in below, once the tile's place is
		// known.
		int tia = code.size();
		b(0x03, 0x02, 0xE3, 0, 0, 0x02, 0x00, 0x24, 0x00); // tile 0x100 at 0x1000, then $FF00, $000F
		// BAT: 1024 words of tile 0x100 through ST1/ST2
		b(0x03, 0x00, 0x13, 0x00, 0x23, 0x00, 0x03, 0x02, 0xA0, 0x04, 0xA2, 0x00);
		int loop = here();
		b(0x13, 0x00, 0x23, 0x01, 0xE8, 0xD0);
		rel(loop);
		b(0x88, 0xD0);
		rel(loop);
		// PSG channel 0: balances full, frequency 0x100, waveform by TIN, on at volume 31
		b(0x9C, 0x00, 0x08, 0xA9, 0xFF, 0x8D, 0x01, 0x08, 0x8D, 0x05, 0x08, 0x9C, 0x02, 0x08);
		b(0xA9, 0x01, 0x8D, 0x03, 0x08, 0xA9, 0x40, 0x8D, 0x04, 0x08, 0x9C, 0x04, 0x08);
		// Saved so the wave's source address can be patched in below, once the wave's place is
		// known.
		int tin = code.size();
		b(0xD3, 0, 0, 0x06, 0x08, 0x20, 0x00, 0xA9, 0x9F, 0x8D, 0x04, 0x08);
		b(0x64, 0x11, 0x58); // STZ $11, CLI
		if (dma) {
			// After the first VBlank: BAT entry 0 shows tile 0xFF; DMA of 2 words, both addresses
			// decrementing, from $1011 to $1000
			b(0xA5, 0x11, 0xF0, 0xFC);
			vdc(new int[][] { { 0, 0 }, { 2, 0xFF }, { 0x0F, 0x0C }, { 0x10, 0x1011 }, { 0x11, 0x1000 }, { 0x12, 2 } });
		}
		int main = here();
		b(0xA9, 0x01, 0x8D, 0x00, 0x10, 0xAD, 0x00, 0x10, 0x85, 0x10, 0x80);
		rel(main);
		int irq = here();
		b(0x48, 0xAD, 0x00, 0x00, 0x85, 0x12, 0xE6, 0x11, 0x68, 0x40); // PHA, ack VDC into $12, INC $11
		int tile = here();
		for (int i = 0; i < 8; i++) {
			b(0xF0, 0x00);
		}
		b(new int[16]);
		b(0x00, 0xFF, 0x0F, 0x00);
		int wave = here();
		for (int i = 0; i < 32; i++) {
			b(i < 16 ? 0x1F : 0);
		}
		byte[] rom = new byte[8192];
		byte[] c = code.toByteArray();
		System.arraycopy(c, 0, rom, 0, c.length);
		rom[tia + 3] = (byte) tile;
		rom[tia + 4] = (byte) (tile >> 8);
		rom[tin + 1] = (byte) wave;
		rom[tin + 2] = (byte) (wave >> 8);
		// The IRQ vector at $FFF8, low byte first.
		rom[0x1FF8] = (byte) irq;
		rom[0x1FF9] = (byte) (irq >> 8);
		rom[0x1FFF] = (byte) 0xE0; // reset at 0xE000
		return rom;
	}

	/** ST0/ST1/ST2: writes each { register, value }. */
	private void vdc(int[][] regs) {
		for (int[] r : regs) {
			// Each value goes in low byte, then high byte.
			b(0x03, r[0], 0x13, r[1] & 0xFF, 0x23, r[1] >> 8);
		}
	}

	/**
	 * A ROM of the given pages (bit-reversed if us) whose bank 0 copies byte 0 of banks $40
	 * and $20 to $2010 and $2011; byte 0 of page n holds n.
	 */
	private static byte[] pages(int count, boolean us) {
		byte[] rom = new byte[count * 8192];
		int[] c = { 0x78, 0xD4, 0xA9, 0xF8, 0x53, 0x02, 0xA9, 0x40, 0x53, 0x04, 0xA9, 0x20, 0x53, 0x08, 0xAD,
			0x00, 0x40, 0x85, 0x10, 0xAD, 0x00, 0x60, 0x85, 0x11, 0x80, 0xFE };
		for (int i = 0; i < c.length; i++) {
			rom[i] = (byte) c[i];
		}
		// Page 0 starts with code, so only pages 1 and up carry their own number.
		for (int n = 1; n < count; n++) {
			rom[n * 8192] = (byte) n;
		}
		rom[0x1FFF] = (byte) 0xE0; // reset at 0xE000
		for (int i = 0; us && i < rom.length; i++) {
			// reverse puts the byte's bits, mirrored, in the top 8 of the int; >>> 24 brings them
			// down, so 0x01 becomes 0x80.
			rom[i] = (byte) (Integer.reverse(rom[i]) >>> 24);
		}
		return rom;
	}

	private int ram(int zp) {
		// The zero page is at logical $2000.
		return pce.readBankedMemory(0x2000 | zp);
	}

	@BeforeEach
	void start() throws Exception {
		pce = (PotatoPCE) GameRunner.start("PC Engine", "pce", rom(false), null);
		GameRunner.runFrames(pce, 3);
	}

	@AfterEach
	void close() throws Exception {
		GameRunner.close();
	}

	@Test
	void showsTilesInVceColours() {
		int[] pixels = PotatoDriver.getPixels();
		int x = pce.getActiveLeft(), y = pce.getActiveTop();
		assertEquals(128, x);
		assertEquals(240, pce.getActiveBottom() - y);
		for (int row : new int[] { y, y + 100, pce.getActiveBottom() - 1 }) {
			assertEquals(0xE00000, pixels[row * 512 + x + 8]);
			assertEquals(0x0000E0, pixels[row * 512 + x + 12]);
		}
	}

	@Test
	void padPortReadsMappedKey() {
		assertEquals(0x0F, ram(0x10));
		GameRunner.key(KeyEvent.VK_UP, true);
		GameRunner.runFrames(pce, 1);
		assertEquals(0x0E, ram(0x10));
		GameRunner.key(KeyEvent.VK_UP, false);
		GameRunner.runFrames(pce, 1);
		assertEquals(0x0F, ram(0x10));
	}

	@Test
	void vblankIrqReachesHandler() {
		int before = ram(0x11);
		GameRunner.runFrames(pce, 10);
		// One VBlank IRQ a frame.
		assertEquals(10, ram(0x11) - before);
		// 0x20 is the VBlank bit of the VDC status that the handler saved.
		assertEquals(0x20, ram(0x12) & 0x20);
	}

	@Test
	void psgWaveIsHeard() throws Exception {
		short[] s = GameRunner.sound(pce, 30);
		assertTrue(s.length > 22050 / 2);
		// Period 0x100: 3579545 / 256 / 32 = 437 Hz
		double hz = GameRunner.risingEdges(s) * 22050.0 / (s.length / 2);
		assertEquals(437, hz, 10);
	}

	@Test
	void dmaDownwardsCopiesFromTheStartWordsAndRedrawsWhatItWrote() throws Exception {
		pce = (PotatoPCE) GameRunner.start("PC Engine", "pce", rom(true), null);
		GameRunner.runFrames(pce, 4);
		int[] pixels = PotatoDriver.getPixels();
		assertEquals(0, pixels[7 * 512 + 128]); // $0FFF = $FF00: row 7 of tile 0xFF in colour 8 (black)
		assertEquals(0x0000E0, pixels[128 + 8]); // $1000 = $000F: row 0 of tile 0x100 is blue, then red
		assertEquals(0xE00000, pixels[128 + 12]);
	}

	@Test
	void loadsEachLargerRomWhole() throws Exception {
		// The 8 KB ROM started before each test has left every page slot an alias of page 0.
		pce = (PotatoPCE) GameRunner.start("PC Engine", "pce", pages(48, true), null);
		GameRunner.runFrames(pce, 1);
		assertEquals(32, ram(0x10)); // bank $40 holds page 32 of a 48-page ROM, bit-swapped back
		pce = (PotatoPCE) GameRunner.start("PC Engine", "pce", pages(40, false), null);
		GameRunner.runFrames(pce, 1);
		assertEquals(24, ram(0x10));
		assertEquals(32, ram(0x11));
	}
}
