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
		return 0xE000 + code.size();
	}

	private void rel(int target) {
		b(target - here() - 1);
	}

	private byte[] rom() {
		b(0x78, 0xD4, 0xA9, 0xFF, 0x53, 0x01, 0xA9, 0xF8, 0x53, 0x02, 0xA2, 0xFF, 0x9A); // SEI CSH TAM TAM TXS
		// VCE: colour 0 blue (0x007), colour 1 red (0x038)
		b(0x9C, 0x02, 0x04, 0x9C, 0x03, 0x04, 0xA9, 0x07, 0x8D, 0x04, 0x04, 0x9C, 0x05, 0x04);
		b(0xA9, 0x38, 0x8D, 0x04, 0x04, 0x9C, 0x05, 0x04);
		// VDC: CR = BG + VBlank IRQ, 32x32 map, 256 x 240
		int[][] regs = { { 5, 0x88 }, { 9, 0 }, { 0x0B, 0x1F }, { 0x0D, 0xEF }, { 0, 0 } };
		for (int[] r : regs) {
			b(0x03, r[0], 0x13, r[1], 0x23, r[0] == 0 ? 0x10 : 0);
		}
		int tia = code.size();
		b(0x03, 0x02, 0xE3, 0, 0, 0x02, 0x00, 0x20, 0x00); // tile 0x100 at 0x1000: TIA tile, $0002, 32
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
		int tin = code.size();
		b(0xD3, 0, 0, 0x06, 0x08, 0x20, 0x00, 0xA9, 0x9F, 0x8D, 0x04, 0x08);
		b(0x64, 0x11, 0x58); // STZ $11, CLI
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
		rom[0x1FF8] = (byte) irq;
		rom[0x1FF9] = (byte) (irq >> 8);
		rom[0x1FFF] = (byte) 0xE0; // reset at 0xE000
		return rom;
	}

	private int ram(int zp) {
		return pce.readBankedMemory(0x2000 | zp);
	}

	@BeforeEach
	void start() throws Exception {
		pce = (PotatoPCE) GameRunner.start("PC Engine", "pce", rom(), null);
		GameRunner.runFrames(pce, 3);
	}

	@AfterEach
	void close() throws Exception {
		GameRunner.close();
	}

	@Test
	void showsTilesInVceColours() {
		int[] pixels = PotatoDriver.getPixels();
		int x = pce.getTopBorder(), y = pce.getLeftBorder();
		assertEquals(128, x);
		assertEquals(240, pce.getActiveHeight() - y);
		for (int row : new int[] { y, y + 100, pce.getActiveHeight() - 1 }) {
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
		assertEquals(10, ram(0x11) - before);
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
}
