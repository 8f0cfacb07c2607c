/*
 * Emulates an NES console: it loads an iNES image into PRG and CHR banks, picks a mapper from the
 * header, and on each scanline call runs the 6502 for a slice of cycles, draws one background line
 * and one sprite line into the shared pixel buffer, and clocks the mapper. The CPU reaches
 * everything through readMemory and writeMemory, which split the 16-bit address space among
 * internal RAM, the PPU registers, the APU and joypad ports, RAM at 0x6000 and the mapper. PPU
 * state lives in the loopy_v/loopy_t scroll registers, the register array, VRAM and a decoded tile
 * cache that is refilled lazily from dirty flags. Colors come from a table of 8 emphasis variants
 * of 64 base colors built in the constructor. loadRom must run before rendering or bus access
 * above 0x7FFF, since it creates the mapper those paths call into.
 */
package potato.driver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Vector;

import potato.cpu.m6502.Cpu6502;
import potato.cpu.m6502.CpuHost;
import potato.driver.nes.AxromMapper;
import potato.driver.nes.ChrSwitchMapper;
import potato.driver.nes.IrqMapper;
import potato.driver.nes.Mapper;
import potato.driver.nes.Mmc1Mapper;
import potato.driver.nes.PrgFixedMapper;
import potato.driver.nes.UnromMapper;
import potato.soundchip.Apu;

/**
 * NES emulator driver
 * 
 */
public class PotatoNES extends PotatoDriver implements CpuHost, Serializable {

	public Cpu6502 nesCpu;
	public Apu nesApu;
	public Mapper nesMapper;

	/**
	 * 2 KB of internal CPU RAM, repeated across 0x0000-0x1FFF by the 0x07FF mask in readMemory and
	 * writeMemory.
	 */
	private byte[] REGION_RAM1 = new byte[0x800];
	/**
	 * 8 KB of RAM answering at CPU addresses 0x6000-0x7FFF.
	 */
	private byte[] REGION_RAM2 = new byte[0x2000];
	/**
	 * PRG ROM split into 16 KB banks and CHR ROM into 8 KB banks, in file order; both are filled
	 * by loadRom.
	 */
	public byte[] REGION_PRG[];
	public byte[] REGION_CHR[];
	public byte[] header;

	/**
	 * Per-column flags for the line being drawn. renderBackgroundLine sets PPU_BIT_SOLID_BG_DRAWN
	 * where the background pixel is non-zero, and renderSpriteLine adds PPU_BIT_SPRITE_DRAWN, so a
	 * later sprite cannot overwrite a column already taken and sprite 0 can test for a hit.
	 */
	private int ppu_bits[] = new int[256];
	private static final int PPU_BIT_SOLID_BG_DRAWN = 0x01;
	private static final int PPU_BIT_SPRITE_DRAWN = 0x02;

	/** NES mapper */
	public int iMapper = 0;
	public boolean bHMirroring = false; // horizontal mirroring
	public boolean bVMirroring = false; // vertical mirroring
	public boolean bBattery = false; // if true assume a sram need to be
									 // saved
	public boolean bTrainer = false; // if true use trainer

	public boolean b4Screen = false; // if true assume a 4screen setup

	public boolean bEnableSaveRAM = false;

	public int iPrg16KBanksCount; // number of 16k prg blocks
	public int iChr8KBanksCount; // number of 8k chr blocks

	/**
	 * loopy_v is the current VRAM address and loopy_t the one built by writes to 0x2005/0x2006;
	 * both pack coarse X in bits 0-4, coarse Y in bits 5-9, the nametable in bits 10-11 and fine Y
	 * in bits 12-14. loopy_x is the fine X scroll; loopy_y and loopy_shift are working copies for
	 * the line being drawn.
	 */
	int loopy_v, loopy_t, loopy_x, loopy_y, loopy_shift;
	private int ppu_registers[] = new int[8];
	/**
	 * The 16 KB PPU address space; pattern data at 0x0000-0x1FFF is decoded from here into
	 * ppu_tile_cache.
	 */
	public byte[] ppu_vram = new byte[16384];
	/**
	 * 256 bytes of sprite memory, four per sprite: Y, tile, attributes, X.
	 */
	private int ppu_sprite_ram[] = new int[256];
	/**
	 * 32 resolved colors set through setPaletteEntry; the background uses entries 0-15 and sprites
	 * 16-31.
	 */
	private int ppu_palette[] = new int[32];
	private int ppu_pixels[] = null;
	/**
	 * Write toggle shared by 0x2005 and 0x2006: 0 means the next write is the first of a pair.
	 * Reading 0x2002 resets it.
	 */
	private int ppu_flipflop = 0;
	/**
	 * Decoded pixels, 64 per tile for 512 tiles, with a horizontally flipped copy of every tile
	 * 32768 entries higher; the dirty flags mark tiles that must be decoded again before use.
	 */
	private int[] ppu_tile_cache;
	private boolean[] ppu_tile_cache_dirty;
	/**
	 * Read buffer for 0x2007: each read returns the value loaded by the previous read.
	 */
	private int vram_latch = 0;
	private int[] apu_registers = new int[0x18];
	/**
	 * 8 blocks of 64 packed 0xRRGGBB colors, one block per emphasis setting; static, and refilled
	 * by each constructor through buildPalette.
	 */
	private static int[] iNESPalette = new int[64 * 8];

	/**
	 * Start of the active block in iNESPalette, 0 to 448 in steps of 64, taken from bits 5-7 of
	 * 0x2001.
	 */
	int color_emphasis;

	public boolean bPpuEntrant = false;

	/* Joypads */
	public boolean[] bJoy1 = new boolean[8];

	/**
	 * Index of the next bJoy1 button a read of 0x4016 returns; any write to 0x4016 sets it and
	 * idxJoy2 back to 0.
	 */
	public int idxJoy1 = 0;

	public boolean[] bJoy2 = new boolean[8];

	public int idxJoy2 = 0;

	/** Debugging variable */
	public boolean debug = false;
	/**
	 * Indexed by iMirroringType | (nametable quadrant << 2). Traced per type: 0 maps all four
	 * quadrants to 0x2000, 1 keeps 0x2000/0x2400/0x2800/0x2C00 separate, 2 gives
	 * 0x2000/0x2400/0x2000/0x2400, and 3 gives 0x2000/0x2000/0x2400/0x2400.
	 */
	private static final int[] mirroredLut = { 0x2000, 0x2000, 0x2000,
			0x2000, 0x2000, 0x2400, 0x2400, 0x2000, 0x2000, 0x2800, 0x2000,
			0x2400, 0x2000, 0x2C00, 0x2400, 0x2400 };

	public int iMirroringType = 0; // low bits of the mirroredLut index
	public int iSingleScreenPage = 0; // 0x400 when a single-screen layout shows the upper page
	public int currentScanline;

	byte sram[] = new byte[8192];

	public final String getCpuPcHex() {
		return Integer.toHexString(nesCpu.programCounter);
	}

	/**
	 * change an entry in the palette
	 * 
	 * @param palette_entry
	 * @param palette_color
	 */
	public final void setPaletteEntry(int palette_entry, int palette_color) {
		// The color is masked to 6 bits and offset into the current emphasis block; e.g. emphasis
		// bits 010 give 128, so color 0x21 reads iNESPalette[161].
		ppu_palette[palette_entry] = iNESPalette[color_emphasis
				+ (palette_color & 0x3f)];
	}

	/**
	 * left border ntsc area
	 */
	@Override
	public final int getActiveLeft() {
		// The whole 256 by 240 frame is active, with no border.
		return 0;
	}

	/**
	 * top border ntsc area
	 */
	@Override
	public final int getActiveTop() {
		return 0;
	}

	/**
	 * right edge of the active area of the screen
	 */
	@Override
	public final int getActiveRight() {
		return 256;
	}

	/**
	 * bottom edge of the active area of the screen
	 */
	@Override
	public final int getActiveBottom() {
		return 240;
	}

	/**
	 * height of the screen (inc. borders)
	 */
	@Override
	public final int getScreenHeight() {
		return 240;
	}

	/**
	 * width of the screen (inc. borders)
	 */
	@Override
	public final int getScreenWidth() {
		return 256;
	}

	/**
	 * number of scanlines per frame
	 */
	@Override
	public final int getScanlineCount() {
		return 262;
	}

	/**
	 * frame rate
	 */
	@Override
	public final int getFrameRate() {
		return 60;
	}
	
	@Override
	public final int getSoundSamplingRate() {
		return 22050;
	}

	@Override
	public final int getSoundBitDepth() {
		return 16;
	}

	@Override
	public final float getSpeedFactor() {
		return 1.0F;
	}

	@Override
	public final float getPixelAspectRatio() {
		return 1.0F;
	}

	@Override
	public final int getSoundChannels() {
		return 2;
	}

	@Override
	public final Vector getSupportedDevices() {
		Vector v = new Vector();

		v.addElement("nes");

		return v;
	}

	public final void initMapper() {
		// The low nibble of header byte 6 holds the feature flags and the high nibble the mapper
		// number; byte 7 is not consulted, so only mappers 0-15 can be named.
		int nesFeatures = ((header[6] & 0x0F));
		b4Screen = (nesFeatures & 8) != 0;
		bTrainer = (nesFeatures & 4) != 0;
		bBattery = (nesFeatures & 2) != 0;
		bVMirroring = (nesFeatures & 1) != 0;
		bHMirroring = (nesFeatures & 1) == 0;
		iMapper = ((header[6] >> 4) & 0x0F);

		System.out.println("Mapper " + iMapper);
		System.out.println("bHMirroring = " + bHMirroring);
		System.out.println("bVMirroring = " + bVMirroring);

		// Only mappers 0-4 and 7 are handled; any other number throws before init is reached.
		switch (iMapper) {
		case 0:
			nesMapper = new PrgFixedMapper(this);
			break;
		case 1:
			nesMapper = new Mmc1Mapper(this);
			break;
		case 2:
			nesMapper = new UnromMapper(this);
			break;
		case 3:
			nesMapper = new ChrSwitchMapper(this);
			break;
		case 4:
			nesMapper = new IrqMapper(this);
			break;
		case 7:
			nesMapper = new AxromMapper(this);
			break;
		default:
			throw new IllegalArgumentException("Unsupported iNES mapper " + iMapper);

		}
		// loadRom calls initMapper only after the PRG and CHR banks are filled.
		nesMapper.init();
	}

	@Override
	public final void loadRom(InputStream stream, int size) {
		// A stream that ends before size bytes makes readFully throw, which surfaces as
		// IllegalArgumentException; the CRC covers the whole image, header included.
		byte[] rom = new byte[size];
		try {
			System.out.println("PotatoNES: Loading rom size " + size / 1024 + " Ko");
			system.crc.reset();
			new DataInputStream(stream).readFully(rom);
			system.crc.update(rom);
			crc32 = system.crc.getValue();
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read the ROM: " + e);
		}

		// 16 byte iNES header
		if (rom.length < 16)
			throw new IllegalArgumentException("ROM too small for iNES header");
		header = new byte[16];
		for (int i = 0; i < 16; i++)
			header[i] = rom[i];

		// Bank counts are read unsigned, 0 to 255 each.
		iPrg16KBanksCount = header[4] & 0xFF;
		iChr8KBanksCount = header[5] & 0xFF;
		// Minimum length the header implies; e.g. 2 PRG banks, 1 CHR bank and no trainer need 16 +
		// 32768 + 8192 = 40976 bytes. Bytes past that are ignored.
		long romDataSize = 16L + ((header[6] & 4) != 0 ? 512 : 0) + iPrg16KBanksCount * 16384L
				+ iChr8KBanksCount * 8192L;
		if (romDataSize > rom.length)
			throw new IllegalArgumentException("ROM size does not match iNES header bank counts");
		System.out.println("" + iPrg16KBanksCount + " x 16 Kb of PRG");
		System.out.println("" + iChr8KBanksCount + " x 8 Kb of CHR");

		// A trainer's 512 bytes stand between the header and the PRG banks.
		int ofs = (header[6] & 4) != 0 ? 512 : 0;
		// PRG banks follow the header and any trainer, then CHR banks; ofs keeps running across
		// both loops. Zero CHR banks leaves REGION_CHR an empty array.
		REGION_PRG = new byte[iPrg16KBanksCount][];
		for (int bank = 0; bank < iPrg16KBanksCount; bank++) {
			REGION_PRG[bank] = new byte[16384];
			for (int i = 0; i < 16384; i++) {
				REGION_PRG[bank][i] = rom[16 + ofs];
				ofs++;
			}
		}

		REGION_CHR = new byte[iChr8KBanksCount][];
		for (int bank = 0; bank < iChr8KBanksCount; bank++) {
			REGION_CHR[bank] = new byte[8192];
			for (int i = 0; i < 8192; i++) {
				REGION_CHR[bank][i] = rom[16 + ofs];
				ofs++;
			}
		}

		initMapper();
	}

	public PotatoNES() {
		System.out.println("PotatoNES: Initializing...");

		// The CPU gets this driver as host for its memory callbacks, and the APU gets the CPU.
		nesCpu = new Cpu6502(this);
		nesApu = new Apu(nesCpu);

		initTables();

	}

	public final void initTables() {
		// 512 tiles times 64 pixels, doubled for the horizontally flipped copy.
		ppu_tile_cache = new int[65536];
		ppu_tile_cache_dirty = new boolean[512];
		buildPalette();
	}

	@Override
	public final void hardReset() {
		super.hardReset();
		// Registers the APU with the base driver after the base reset has run.
		addSoundChip(nesApu);
	}

	@Override
	public final void resetRegisters() {
		System.out.println("PotatoNES: Reset");

		nesCpu.reset();
		resetPpu();
	}

	@Override
	public final void renderScanline(int scanline, boolean entrant) {
		// Kept so getCurrentScanline reports the line being emulated while the CPU runs.
		currentScanline = scanline;
		// For cycle accuracy
		// perform cpu operations before drawing scanlines

		if (scanline < 240) {
			// Each visible line gives the CPU 113 cycles before drawing, so register writes made
			// during the line apply to it.
			nesCpu.run(113);
			if (entrant) {
				// Pixels are drawn only when entrant is true; the CPU and mapper advance either
				// way.
				ppu_pixels = PotatoDriver.getPixels();
				renderBackgroundLine(scanline);
				renderSpriteLine(scanline);
			}
			// The mapper is clocked once per line after the CPU slice, on every line including
			// vblank.
			nesMapper.clock();

		} else if (scanline == 240) {
			ppu_registers[2] |= 0x80;
			nesCpu.run(56);
			if ((ppu_registers[0] & 0x80) != 0)
				nesCpu.requestNmi();

			nesCpu.run(56);
			nesMapper.clock();
		} else if (scanline == 261) {
			// Clear VBlank and sprite 0 hit flags
			ppu_registers[2] &= ~0x80;
			nesCpu.run(56);
			// The sprite 0 hit flag stays set for the first half of the pre-render line and is
			// cleared after 56 cycles.
			ppu_registers[2] &= ~0x40;
			nesCpu.run(56);
			nesMapper.clock();
		} else {

			nesCpu.run(113);

			nesMapper.clock();
		}

	}

	public final int getCurrentScanline() {
		return currentScanline;
	}

	public final boolean isBackgroundEnabled() {
		// Bit 3 of 0x2001 enables the background; isSpritesEnabled tests bit 4.
		if ((ppu_registers[1] & 0x08) != 0)
			return true;
		else
			return false;
	}

	public final boolean isSpritesEnabled() {
		if ((ppu_registers[1] & 0x10) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Below 0x2000 reads go straight to ppu_vram; nametable addresses 0x2000-0x3EFF fold into one
	 * of four 1 KB pages through mirroredLut, and 0x3F00-0x3FFF folds to 0x3F00-0x3F1F.
	 */
	private final int readPpuMemory(int addr) {

		if (addr < 0x2000)
			return ppu_vram[addr] & 0xFF;

		switch ((addr & 0x1F00) >> 8) {
		case 0x00:
		case 0x01:
		case 0x02:
		case 0x03:
		case 0x04:
		case 0x05:
		case 0x06:
		case 0x07:
		case 0x08:
		case 0x09:
		case 0x0A:
		case 0x0B:
		case 0x0C:
		case 0x0D:
		case 0x0E:
		case 0x0F:
		case 0x10:
		case 0x11:
		case 0x12:
		case 0x13:
		case 0x14:
		case 0x15:
		case 0x16:
		case 0x17:
		case 0x18:
		case 0x19:
		case 0x1A:
		case 0x1B:
		case 0x1C:
		case 0x1D:
		case 0x1E: {
			// 0x3000-0x3EFF repeat 0x2000-0x2EFF through this mask. Example with iMirroringType 2:
			// 0x2C05 gives offset 0xC05, quadrant 3, index 14, so the read lands on 0x2405.
			int nt_offset = addr & 0xFFF;
			addr = mirroredLut[iMirroringType | nt_offset >> 10 << 2]
					| iSingleScreenPage | (nt_offset & 0x3FF);
			break;
		}
		case 0x1F:
			// Keeps the 0x3F00 page and bits 0-4, so 0x3F25 reads 0x3F05.
			addr &= 0x3f1f;
			break;
		default:
			break;
		}

		return ppu_vram[addr & 0x3FFF] & 0xFF;
	}

	/**
	 * Byte range [mem_from, mem_to) is turned into 16-byte tiles; e.g. 0x1000 to 0x1010 marks tile
	 * 256 only.
	 */
	public final void markTilesDirty(int mem_from, int mem_to) {
		int tile_from = mem_from >> 4;
		int tile_to = mem_to >> 4;

		for (int tile = tile_from; tile < tile_to; tile++)
			markTileDirty(tile);
	}

	/**
	 * Draws one background line into ppu_pixels and ppu_bits from loopy_v, then steps loopy_v's
	 * fine and coarse Y to the next line.
	 */
	private void renderBackgroundLine(int scanline) {
		int attr_table_idx;
		int nt, palette_entry, scroll_x;
		int ch;
		int ch_addr;
		int pixel_offs = scanline << 8;
		// Bit 4 of 0x2000 picks the second pattern table, which starts at tile 256 in the cache.
		int pattern_table = ((ppu_registers[0] & 0x10) != 0) ? 256
				: 0;

		// With background off the line is set to 0 and all flags cleared, so sprites draw over it
		// and sprite 0 cannot hit.
		if ((ppu_registers[1] & 0x08) == 0) {
			// Clear the line
			for (int i = 255; i >= 0; i--)
				ppu_pixels[(scanline << 8) | i] = 0;

			// Zero buffer
			for (int i = 0; i < 256; i++)
				ppu_bits[i] = 0;

			return;
		}

		// At the top of the frame the whole of loopy_t is copied into loopy_v.
		if (scanline == 0) {
			loopy_v = loopy_t;
			loopy_shift = loopy_x;
			loopy_y = (loopy_v & 0x7000) >> 12;
		}

		// Each line reloads coarse X and the horizontal nametable bit (mask 0x41F) from loopy_t,
		// keeping the vertical parts of loopy_v.
		loopy_v &= (0xfbe0);
		loopy_v |= (loopy_t & 0x41f);

		loopy_shift = loopy_x;
		loopy_y = (loopy_v & 0x7000) >> 12;

		// nt is the nametable byte address; the attribute address adds the nametable select and
		// coarse Y / 4 * 8, which is what bits 7-9 of loopy_v shifted right by 4 give.
		nt = 0x2000 + (loopy_v & 0xFFF);
		attr_table_idx = 0x23c0 + (loopy_v & 0xc00) + ((loopy_v & 0x380) >> 4);
		scroll_x = nt & 0x1f;

		// 4 when bit 1 of coarse Y is set, selecting the high nibble of the attribute byte; adding
		// scroll_x & 2 picks the right-hand pair. Example: coarse X 5, coarse Y 6 gives 0 + 4,
		// bits 4-5.
		int attr_row_shift = (nt & 0x40) >> 4;

		int colp = 0;
		// colp_idx starts at the fine X scroll, so the first tile is entered part-way and every
		// eighth step loads the next tile.
		int colp_idx = loopy_shift;
		ch_addr = getTileAddress8(
				(readPpuMemory(nt) & 0xFF) + pattern_table, loopy_y & 7, 0,
				0);
		palette_entry = (((readPpuMemory(attr_table_idx + (scroll_x >> 2)) & 0xFF) >> ((scroll_x & 2) + attr_row_shift)) & 3) << 2;
		for (int x = 256; x != 0; x--) {

			// Color 0 shows entry 0 of the attribute group but sets no solid flag, so sprites and
			// sprite 0 treat it as transparent.
			int color = ppu_tile_cache[ch_addr + (colp_idx & 7)];
			ppu_bits[colp++] = color != 0 ? PPU_BIT_SOLID_BG_DRAWN : 0;
			ppu_pixels[pixel_offs++] = ppu_palette[palette_entry + color];

			colp_idx++;

			if ((colp_idx & 7) == 0) {
				scroll_x = (scroll_x + 1 & 0x1f);

				// Past coarse X 31, XOR 0x41F both clears coarse X and flips into the horizontally
				// adjacent nametable; the attribute address follows with 0x400.
				if ((scroll_x == 0)) {
					nt ^= 0x41f;
					attr_table_idx ^= 0x400;
				} else
					nt++;

				ch = readPpuMemory(nt) & 0xFF;
				palette_entry = ((readPpuMemory(
						attr_table_idx + (scroll_x >> 2)) & 0xFF) >> ((scroll_x & 2) + attr_row_shift)) & 3;
				palette_entry <<= 2;
				ch_addr = getTileAddress8(ch + pattern_table, loopy_y & 7, 0, 0);
			}
		}

		// Vertical step: fine Y below 7 just increments; otherwise fine Y returns to 0 and coarse
		// Y moves on, with row 29 (0x3A0) wrapping to 0 and switching vertical nametable, row 31
		// wrapping to 0 without switching, and other rows incrementing.
		if ((loopy_v & 0x7000) == 0x7000) {
			loopy_v &= 0x8fff;
			if ((loopy_v & 0x3e0) == 0x3A0) {
				loopy_v ^= 0x800;
				loopy_v &= 0xfc1f;
			} else {
				if ((loopy_v & 0x3e0) == 0x3e0) {
					loopy_v &= 0xfc1f;
				} else {
					loopy_v += 0x20;
				}
			}
		} else {
			loopy_v += 0x1000;
		}

		loopy_y = (loopy_v & 0x7000) >> 12;

		// Hide leftmost 8-pixels
		if ((ppu_registers[1] & 0x02) == 0) {
			// Bit 1 of 0x2001 clear blanks columns 0-7 and clears their flags, so sprite 0 cannot
			// hit there.
			ppu_pixels[(scanline << 8) + 0] = ppu_pixels[(scanline << 8) + 1] = ppu_pixels[(scanline << 8) + 2] = ppu_pixels[(scanline << 8) + 3] = ppu_pixels[(scanline << 8) + 4] = ppu_pixels[(scanline << 8) + 5] = ppu_pixels[(scanline << 8) + 6] = ppu_pixels[(scanline << 8) + 7] = 0;
			ppu_bits[0] = ppu_bits[1] = ppu_bits[2] = ppu_bits[3] = ppu_bits[4] = ppu_bits[5] = ppu_bits[6] = ppu_bits[7] = 0;
		}
	}

	/**
	 * Overlays sprites on the line already drawn by renderBackgroundLine, using ppu_bits for
	 * priority and for the sprite 0 hit and overflow flags in 0x2002.
	 */
	private void renderSpriteLine(int currScanline) {
		if ((ppu_registers[1] & 0x10) == 0)
			return;

		int sprNum, sprY, sprAttr, sprX;
		int ofs;

		int sprite_count = 0;
		int tile;

		int pixel_offs = currScanline << 8;
		int[] spr_ram = ppu_sprite_ram;

		int spr_height;
		int pattern_table;

		// Bit 5 of 0x2000 selects 8x16 sprites; bit 3 picks the sprite pattern table, used for 8x8
		// only.
		spr_height = ((ppu_registers[0] & 0x20)) != 0 ? 16
				: 8;
		pattern_table = ((ppu_registers[0] & 0x08)) != 0 ? 256
				: 0;

		// Sprite memory is scanned in order, so a lower-numbered sprite claims its columns first
		// and hides later ones there; every sprite on the line is drawn, not only eight.
		for (sprNum = 0; sprNum < 256; sprNum += 4) {

			sprY = (spr_ram[sprNum] & 0xFF) + 1;

			// line within the sprite
			sprY = currScanline - (sprY & 0xFF);

			if (sprY >= 0 && sprY < spr_height) {
				ofs = sprNum;

				tile = spr_ram[ofs + 1] & 0xFF;
				sprAttr = spr_ram[ofs + 2] & 0xFF;
				sprX = spr_ram[ofs + 3] & 0xFF;

				int v_flip = sprAttr & 0x80;
				int h_flip = sprAttr & 0x40;
				// When set, the sprite pixel stays behind non-transparent background but still
				// claims the column.
				int sprBackground = sprAttr & 0x20;

				int sprPalette = sprAttr & 0x03;

				int i = 0;
				// ofs counts pixels left to draw (8, cut to 255 - sprX near the right edge, so
				// sprX 250 draws columns 250-254) and i indexes ppu_tile_cache.
				ofs = 8;

				// sprite x scrolled off to the left side
				if (sprX < 0) {
					i = 0 - sprX;
					ofs += sprX;
					sprX = 0;
				}

				// sprite x on boundary
				if (sprX + ofs > 255)
					ofs = 255 - sprX;

				if (spr_height == 8) {
					i = i
							+ getTileAddress8(tile + pattern_table,
									sprY & 7, h_flip, v_flip);
				} else {
					// In 8x16 mode bit 0 of the tile number selects the pattern table and the pair
					// starts at the even tile: tile 0x13 becomes 0x112 and 0x113.
					tile = (tile & 0xfe) + (tile & 1) * 256;

					i = i
							+ getTileAddress16(tile, sprY & 31,
									h_flip, v_flip);
				}

				// Counted for every sprite on the line; more than eight sets bit 5 of 0x2002 after
				// the scan.
				if (ofs > 0)
					sprite_count++;

				if (sprNum != 0) {
					while (ofs > 0) {
						int pixel = ppu_tile_cache[i++];
						int x = sprX;
						int bg_bit = ppu_bits[x];

						// A pixel is drawn only if opaque and no earlier sprite took the column.
						if (pixel != 0 && (bg_bit & PPU_BIT_SPRITE_DRAWN) == 0) {
							// Mark as drawn
							bg_bit |= PPU_BIT_SPRITE_DRAWN;

							ppu_bits[x] = bg_bit;

							// Control for forced background showing follows the bits
							if ((bg_bit & PPU_BIT_SOLID_BG_DRAWN) == 0 || sprBackground == 0) {
								ppu_pixels[pixel_offs + x] = ppu_palette[16 + (sprPalette << 2) + pixel];
							}
						}

						sprX++;

						ofs--;
					}
				} else {
					// Sprite #0 rendering:
					// Solid pixels only can generate collision.
					boolean has_hit = false;
					// Sprite 0 is scanned first, so no column is taken yet; a hit needs an opaque
					// sprite pixel over an opaque background pixel with the background enabled,
					// and is recorded in bit 6 of 0x2002.
					int next_bits = PPU_BIT_SPRITE_DRAWN;

					while (ofs > 0) {
						int pixel = ppu_tile_cache[i++];
						int x = sprX;

						if (pixel != 0) {
							int bg_bit = ppu_bits[x];

							// Hit if the background pixel here is solid
							if ((bg_bit & PPU_BIT_SOLID_BG_DRAWN) != 0 && (ppu_registers[1] & 0x08) != 0)
								has_hit = true;

							// Mark as drawn
							ppu_bits[x] = bg_bit | next_bits;

							if ((bg_bit & PPU_BIT_SOLID_BG_DRAWN) == 0
									|| sprBackground == 0) {
								ppu_pixels[pixel_offs + x] = ppu_palette[16
										+ (sprPalette << 2) + pixel];
							}
						}

						sprX++;

						ofs--;
					}

					if (has_hit)
						ppu_registers[2] |= 0x40;

				}
			}
		}

		if (sprite_count > 8) {
			ppu_registers[2] |= 0x20;
		}

	}

	/**
	 * Lets holders of this driver raise the CPU's IRQ line.
	 */
	public final void requestIrq() {
		nesCpu.requestIrq();
	}

	// joypad 1 button released
	@Override
	public final void clearControlState(int button) {
		// bJoy1 holds buttons 1-4 at 0-3 and up, down, left, right at 4-7, the order reads of
		// 0x4016 report them. Only player 1 controls are handled.
		switch (button) {

		case P1_BUTTON_1:
			bJoy1[0] = false;
			break;
		case P1_BUTTON_2:
			bJoy1[1] = false;
			break;
		case P1_BUTTON_3:
			bJoy1[2] = false;
			break;
		case P1_BUTTON_4:
			bJoy1[3] = false;
			break;

		case P1_LEFT:
			bJoy1[6] = false;
			break;
		case P1_RIGHT:
			bJoy1[7] = false;
			break;

		case P1_UP:
			bJoy1[4] = false;
			break;
		case P1_DOWN:
			bJoy1[5] = false;
			break;

		}
	}

	// joypad 1 button pressed
	@Override
	public final void setControlState(int button) {
		// Same mapping as clearControlState.
		switch (button) {

		case P1_BUTTON_1:
			bJoy1[0] = true;
			break;
		case P1_BUTTON_2:
			bJoy1[1] = true;
			break;
		case P1_BUTTON_3:
			bJoy1[2] = true;
			break;
		case P1_BUTTON_4:
			bJoy1[3] = true;
			break;

		case P1_LEFT:
			bJoy1[6] = true;
			break;
		case P1_RIGHT:
			bJoy1[7] = true;
			break;

		case P1_UP:
			bJoy1[4] = true;
			break;
		case P1_DOWN:
			bJoy1[5] = true;
			break;

		}
	}

	public final int readMemory(int addr) {

		addr &= 0xFFFF;

		// The top nibble picks a 4 KB region: RAM repeats every 2 KB up to 0x1FFF, the 8 PPU
		// registers repeat every 8 bytes up to 0x3FFF, 0x4000-0x4017 go to I/O and the rest of
		// 0x4000-0x5FFF to expansion, 0x6000-0x7FFF to RAM2 and 0x8000 up to the mapper. Example:
		// 0x2009 reads PPU register 1.
		switch ((addr >> 12) & 0xF) {

		/* RAM */
		case 0x00:
		case 0x01:

			return REGION_RAM1[addr & 0x07FF] & 0xFF;

			/* PPU */
		case 0x02:
		case 0x03:
			return readPpuRegister(addr & 0x07);

			/* APU,I/O */
		case 0x04:
		case 0x05:
			if (addr < 0x4018)
				return readIoRegister(addr & 0x1F);
			else
				return readExpansion(addr & 0x1FFF);

			/* SRAM or MAIN ROM */
		case 0x6:
		case 0x7:

			return REGION_RAM2[addr & 0x1FFF] & 0xFF;


		case 0x08:
		case 0x09:
		case 0x0A:
		case 0x0B:
		case 0x0C:
		case 0x0D:
		case 0x0E:
		case 0x0F:
			return nesMapper.readPrg(addr);

		default:
			System.out.println("NESCPU: reading at unmapped 0x"
					+ Integer.toHexString(addr));
		}

		return 0xFF;
	}

	public final void writeMemory(int addr, int data) {

		addr &= 0xFFFF;

		// Same address split as readMemory.
		switch ((addr >> 12) & 0xF) {

		/* RAM */
		case 0x00:
		case 0x01:
			REGION_RAM1[addr & 0x07FF] = (byte) data;
			break;

			/* PPU */
		case 0x02:
		case 0x03:
			writePpuRegister(addr & 0x07, data);
			break;

			/* APU,I/O */
		case 0x04:
		case 0x05:
			if (addr < 0x4018)
				writeIoRegister(addr & 0x1F, data);
			else
				writeExpansion(addr & 0x1FFF, data);
			break;

			/* SRAM or MAIN ROM */
		case 0x6:
		case 0x7:
			REGION_RAM2[addr & 0x1FFF] = (byte) (data & 0xFF);
			break;

		case 0x08:
		case 0x09:
		case 0x0A:
		case 0x0B:
		case 0x0C:
		case 0x0D:
		case 0x0E:
		case 0x0F:
			nesMapper.writePrg(addr, data);
			break;
		}
	}

	/**
	 * Forces every tile to be decoded again on next use.
	 */
	public final void invalidateTileCache() {
		for (int i = 0; i < ppu_tile_cache_dirty.length; i++)
			ppu_tile_cache_dirty[i] = true;
	}

	public final void markTileDirty(int tile_idx) {
		ppu_tile_cache_dirty[tile_idx] = true;
	}

	/**
	 * Each tile is 16 bytes of ppu_vram, eight of the low bit plane then eight of the high. Each
	 * row becomes 8 two-bit colors at tile*64 + row*8, stored again in reverse order 32768 higher
	 * for horizontal flips. Example: plane0 0x80 and plane1 0x80 give color 3 in column 0 and in
	 * column 7 of the flipped copy.
	 */
	public final void decodeTile(int tile) {
		int dst_ofs = (tile << 3) << 3;
		int src_ofs = (tile << 4);
		int mirror_ofs = 1 << 15;

		for (int h = 0; h < 8; h++) {
			int plane0 = ppu_vram[src_ofs + h + 0] & 0xff;
			int plane1 = ppu_vram[src_ofs + h + 8] & 0xff;

			ppu_tile_cache[dst_ofs + 0] = ppu_tile_cache[dst_ofs + mirror_ofs + 7] = ((plane1 & 0x80) >> 6)
					| ((plane0 & 0x80) >> 7);
			ppu_tile_cache[dst_ofs + 1] = ppu_tile_cache[dst_ofs + mirror_ofs + 6] = ((plane1 & 0x40) >> 5)
					| ((plane0 & 0x40) >> 6);
			ppu_tile_cache[dst_ofs + 2] = ppu_tile_cache[dst_ofs + mirror_ofs + 5] = ((plane1 & 0x20) >> 4)
					| ((plane0 & 0x20) >> 5);
			ppu_tile_cache[dst_ofs + 3] = ppu_tile_cache[dst_ofs + mirror_ofs + 4] = ((plane1 & 0x10) >> 3)
					| ((plane0 & 0x10) >> 4);
			ppu_tile_cache[dst_ofs + 4] = ppu_tile_cache[dst_ofs + mirror_ofs + 3] = ((plane1 & 0x08) >> 2)
					| ((plane0 & 0x08) >> 3);
			ppu_tile_cache[dst_ofs + 5] = ppu_tile_cache[dst_ofs + mirror_ofs + 2] = ((plane1 & 0x04) >> 1)
					| ((plane0 & 0x04) >> 2);
			ppu_tile_cache[dst_ofs + 6] = ppu_tile_cache[dst_ofs + mirror_ofs + 1] = ((plane1 & 0x02) >> 0)
					| ((plane0 & 0x02) >> 1);
			ppu_tile_cache[dst_ofs + 7] = ppu_tile_cache[dst_ofs + mirror_ofs + 0] = ((plane1 & 0x01) << 1)
					| ((plane0 & 0x01) >> 0);

			dst_ofs += 8;
		}
	}

	public final int getTileAddress8(int tile, int line, int h_flip, int v_flip) {
		tile &= 0x1FF;
		if (ppu_tile_cache_dirty[tile]) {
			decodeTile(tile);
			ppu_tile_cache_dirty[tile] = false;
		}

		return (tile << 6)
				+ (((v_flip != 0) ? (7 - line) : line) << 3)
				+ ((h_flip != 0) ? (1 << 15) : 0);
	}

	public final int getTileAddress16(int tile, int line, int h_flip, int v_flip) {
		tile &= 0x1FF;
		if (ppu_tile_cache_dirty[tile + 0]) {
			decodeTile(tile + 0);
			ppu_tile_cache_dirty[tile + 0] = false;
		}
		if (ppu_tile_cache_dirty[tile + 1]) {
			decodeTile(tile + 1);
			ppu_tile_cache_dirty[tile + 1] = false;
		}

		return (tile << 6)
				+ (((v_flip != 0) ? (15 - line) : line) << 3)
				+ ((h_flip != 0) ? (1 << 15) : 0);

	}

	/**
	 * Clears every register, marks all tiles dirty and sets palette entry i to color i under the
	 * current emphasis.
	 */
	public final void resetPpu() {
		for (int i = 0; i < ppu_registers.length; i++)
			ppu_registers[i] = 0;

		for (int i = 0; i < ppu_tile_cache_dirty.length; i++)
			ppu_tile_cache_dirty[i] = true;

		for (int i = 0; i < 32; i++)
			setPaletteEntry(i, i);
	}

	// PPU 0x2000
	public final int readPpuRegister(int addr) {

		// Raw register value, returned as is for 0x2000, 0x2001, 0x2003, 0x2005 and 0x2006.
		int data = ppu_registers[addr] & 0xFF;

		switch (addr) {
		case 0:
		case 1:
			break;
		case 2:
			// Status is returned before the vblank and overflow flags are cleared and the write
			// toggle reset.
			ppu_registers[2] &= (~0x80);
			ppu_registers[2] &= (~0x20);
			ppu_flipflop = 0;
			break;
		case 3:
			break;
		case 4:
			// Reads sprite memory at the current address without advancing it.
			data = ppu_sprite_ram[ppu_registers[3] & 0xFF];
			break;
		case 5:
			break;
		case 6:
			break;
		case 7:
			// Buffered read: returns the previous latch, refills it from loopy_v, then steps the
			// address by 1, or 32 when bit 2 of 0x2000 is set.
			data = vram_latch;
			vram_latch = readPpuMemory(loopy_v & 0x3FFF);
			loopy_v += (ppu_registers[0] & 0x4) != 0 ? 32 : 1;
			break;
		}
		return data;
	}

	public final void writePpuRegister(int addr, int data) {

		// The raw value is stored first, so the array keeps the last write to each register,
		// including the sprite address that case 4 then advances.
		ppu_registers[addr] = (data & 0xFF);

		switch (addr) {
		case 0:
			// Bits 0-1 become the nametable select in bits 10-11 of loopy_t.
			loopy_t = (loopy_t & 0xF3FF) | ((data & 0x03) << 10);
			break;
		case 1:
			// E.g. data 0x40 gives block 2, offset 128. ppu_palette entries keep their previous
			// emphasis until setPaletteEntry rewrites them.
			color_emphasis = ((data >> 5) & 7) * 64;
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			ppu_sprite_ram[ppu_registers[3]++ & 0xFF] = data;
			break;
		case 5:
			// First write: coarse X from the top 5 bits and fine X from the low 3. Second write:
			// coarse Y into bits 5-9 and fine Y into bits 12-14; e.g. 0x5D gives coarse Y 11 and
			// fine Y 5.
			if (ppu_flipflop == 0) {
				loopy_t = (loopy_t & 0xFFE0) | (data >> 3);
				loopy_x = data & 0x07;
			} else {
				loopy_t = (loopy_t & 0xFC1F) | ((data & 0xF8) << 2);
				loopy_t = (loopy_t & 0x8FFF) | ((data & 0x07) << 12);
			}
			ppu_flipflop = 1 - ppu_flipflop;
			break;
		case 6:
			if (ppu_flipflop == 0) {
				// First write sets bits 8-13 from the low 6 bits and clears bits 14-15; the second
				// sets the low byte and copies loopy_t into loopy_v, so the address takes effect
				// only after both writes.
				loopy_t = (loopy_t & 0xFF) | ((data & 0x3F) << 8);
			} else {
				loopy_t = (loopy_t & 0xFF00) | data;
				loopy_v = loopy_t;
			}
			ppu_flipflop = 1 - ppu_flipflop;
			break;
		case 7:
			// The mapper decides where the byte lands; the address then steps as for reads.
			nesMapper.writePpu(loopy_v & 0x3FFF, data);
			loopy_v += (ppu_registers[0] & 0x4) != 0 ? 32 : 1;
			break;
		}
	}

	// APU 0x4016

	public final int readIoRegister(int addr) {
		// The APU's value is the default; 0x16 and 0x17 are replaced by joypad bits.
		int data = nesApu.readRegister(addr) & 0xFF;

		switch (addr) {

		case 0x16:
			// Each read shifts out one button; after eight reads the port returns 1.
			if (idxJoy1 <= 7)
				data = bJoy1[idxJoy1++] ? 1 : 0;
			else
				data = 0x01;

			break;
		case 0x17:
			if (idxJoy2 <= 7)
				data = bJoy2[idxJoy2++] ? 1 : 0;
			else
				data = 0x01;

			break;
		}

		return data;
	}

	public final void writeIoRegister(int addr, int data) {

		// Every write is kept in apu_registers, the DMA port included.
		apu_registers[addr] = data & 0xFF;

		switch (addr) {
		case 0x14:
			// Copies the 256 bytes of CPU page data << 8 into sprite memory from the current
			// sprite address, wrapping within it; e.g. a write of 0x02 copies 0x0200-0x02FF. The
			// stored address ends 256 higher, which every use here masks back to the same byte.
			int src_ofs = data << 8;
			int oam_addr = ppu_registers[3];

			for (int x = 256; x != 0; x--) {
				ppu_sprite_ram[oam_addr++ & 0xff] = readMemory(src_ofs++ & 0xffff);
			}
			ppu_registers[3] = oam_addr;
			/* OAM DMA */
			nesCpu.addStallCycles(512);
			// Returns before the APU sees the write.
			return;


		case 0x16:
			// Any write to 0x4016 restarts both joypad sequences, whatever the value.
			idxJoy1 = 0;
			idxJoy2 = 0;
			break;
		}

		nesApu.writeRegister(addr, data & 0xFF);
	}

	/**
	 * Expansion space 0x4018-0x5FFF has nothing attached: reads log and return 0xFF, writes only
	 * log.
	 */
	public static int readExpansion(int addr) {
		System.out.println("EXPANSION: reading from 0x"
				+ Integer.toHexString(addr & 0x1FFF));
		return 0xFF;
	}

	public static void writeExpansion(int addr, int data) {
		System.out.println("EXPANSION: writing 0x"
				+ Integer.toHexString(data & 0xFF) + " to unmapped 0x"
				+ Integer.toHexString(addr & 0x1FFF));
	}

	/** NTSC NES palette */
	private static final int nes_palette[][] = { { 0x6D, 0x6D, 0x6D },
			{ 0x00, 0x00, 0xB3 }, { 0x45, 0x00, 0xBD }, { 0x5C, 0x00, 0xA1 },
			{ 0x79, 0x00, 0x73 }, { 0x7E, 0x00, 0x00 }, { 0x79, 0x28, 0x00 },
			{ 0x61, 0x39, 0x00 }, { 0x44, 0x50, 0x00 }, { 0x00, 0x5C, 0x00 },
			{ 0x00, 0x5C, 0x00 }, { 0x00, 0x50, 0x50 }, { 0x00, 0x44, 0x89 },
			{ 0x00, 0x00, 0x00 }, { 0x00, 0x00, 0x00 }, { 0x00, 0x00, 0x00 },
			{ 0xB3, 0xB3, 0xB3 }, { 0x00, 0x56, 0xFF }, { 0x50, 0x00, 0xFF },
			{ 0x7E, 0x00, 0xF8 }, { 0xAD, 0x00, 0xBE }, { 0xBD, 0x00, 0x56 },
			{ 0xBD, 0x44, 0x00 }, { 0xA1, 0x67, 0x00 }, { 0x7E, 0x7E, 0x00 },
			{ 0x00, 0x90, 0x00 }, { 0x00, 0x95, 0x00 }, { 0x00, 0x8A, 0x68 },
			{ 0x00, 0x79, 0xBD }, { 0x22, 0x22, 0x22 }, { 0x00, 0x00, 0x00 },
			{ 0x00, 0x00, 0x00 }, { 0xFF, 0xFF, 0xFF }, { 0x00, 0xA1, 0xFF },
			{ 0x84, 0x84, 0xFF }, { 0xAC, 0x61, 0xFF }, { 0xE7, 0x67, 0xFF },
			{ 0xFF, 0x67, 0xBE }, { 0xFF, 0x79, 0x55 }, { 0xEC, 0x9C, 0x00 },
			{ 0xD0, 0xBE, 0x00 }, { 0x90, 0xD5, 0x00 }, { 0x00, 0xE0, 0x00 },
			{ 0x00, 0xDB, 0x84 }, { 0x00, 0xCF, 0xE1 }, { 0x56, 0x56, 0x56 },
			{ 0x00, 0x00, 0x00 }, { 0x00, 0x00, 0x00 }, { 0xFF, 0xFF, 0xFF },
			{ 0xBD, 0xE0, 0xFF }, { 0xCF, 0xCF, 0xFF }, { 0xE0, 0xC4, 0xFF },
			{ 0xF8, 0xBE, 0xFF }, { 0xFF, 0xBE, 0xEC }, { 0xFF, 0xCF, 0xBE },
			{ 0xFF, 0xDB, 0xA1 }, { 0xEC, 0xE7, 0x90 }, { 0xD5, 0xF3, 0x95 },
			{ 0xBE, 0xF8, 0xAD }, { 0xAD, 0xF8, 0xD0 }, { 0xAD, 0xF1, 0xF3 },
			{ 0xB8, 0xB8, 0xB8 }, { 0x00, 0x00, 0x00 }, { 0x00, 0x00, 0x00 }, };

	/**
	 * Red, green and blue multipliers for each of the 8 emphasis settings; row 0 leaves colors
	 * unchanged.
	 */
	private static final double[][] emphasis = { { 1.0, 1.0, 1.0 },
			{ 1.239, 0.915, 0.743 }, { 0.794, 1.086, 0.882 },
			{ 1.019, 0.980, 0.653 }, { 0.905, 1.026, 1.277 },
			{ 1.023, 0.908, 0.979 }, { 0.741, 0.987, 1.001 },
			{ 0.750, 0.750, 0.750 } };

	private static class Rgb {
		double r; /* a fraction between 0 and 1 */
		double g; /* a fraction between 0 and 1 */
		double b; /* a fraction between 0 and 1 */
	}

	private static class Hsv {
		double h; /*
				 * angle in degrees
				 */
		double s; /*
				 * a fraction between 0 and 1
				 */
		double v; /*
				 * a fraction between 0 and 1
				 */
	}

	private static final double min(double a, double b) {
		return a < b ? a : b;
	}

	private static final double max(double a, double b) {
		return a < b ? b : a;
	}

	/**
	 * Limits value to the range clamp_min to clamp_max.
	 */
	private static final double clamp(double value, double clamp_min,
			double clamp_max) {
		return max(min(value, clamp_max), clamp_min);
	}

	/**
	 * Value is the largest component and saturation the spread over it; hue depends on which
	 * component is largest, scaled to degrees and moved into 0-360. Black gives hue -1 and
	 * saturation 0.
	 */
	private static void rgbToHsv(Rgb rgb, Hsv hsv) {
		double min, max, delta;
		min = min(rgb.r, min(rgb.g, rgb.b));
		max = max(rgb.r, max(rgb.g, rgb.b));
		hsv.v = max;
		if (max != 0.0)
			hsv.s = (max - min) / max;

		else {
			/* r = g = b = 0, so s = 0 and h is undefined */
			hsv.s = 0.0;
			hsv.h = -1.0;
			return;
		}
		delta = max - min;
		if (rgb.r == max)
			hsv.h = 0.0 + (rgb.g - rgb.b) / delta; /*
													 * between yellow &
													 * magenta
													 */
		else if (rgb.g == max)
			hsv.h = 2.0 + (rgb.b - rgb.r) / delta; /*
													 * between cyan &
													 * yellow
													 */
		else
			hsv.h = 4.0 + (rgb.r - rgb.g) / delta; /*
													 * between magenta &
													 * cyan
													 */
		hsv.h *= 60.0; /*
					 * degrees
					 */
		if (hsv.h < 0.0)
			hsv.h += 360.0;
	}

	/**
	 * Divides hsv.h by 60 in place, so the Hsv passed in is changed; the whole part picks one of
	 * six sectors and the fraction blends within it, with default covering sector 5.
	 */
	private static void hsvToRgb(Hsv hsv, Rgb rgb) {
		int i;
		double f, p, q, t;
		if (hsv.s == 0) {
			/* achromatic (grey) */
			rgb.r = rgb.g = rgb.b = hsv.v;
		} else {
			/* sector 0 to 5 */
			hsv.h /= 60.0;
			i = (int) Math.floor(hsv.h);
			f = hsv.h - i; /*
						 * fractional part of h
						 */
			p = hsv.v * (1 - hsv.s);
			q = hsv.v * (1 - hsv.s * f);
			t = hsv.v * (1 - hsv.s * (1 - f));
			switch (i) {
			default: // case 5
				rgb.r = hsv.v;
				rgb.g = p;
				rgb.b = q;
				break;
			case 0:
				rgb.r = hsv.v;
				rgb.g = t;
				rgb.b = p;
				break;
			case 1:
				rgb.r = q;
				rgb.g = hsv.v;
				rgb.b = p;
				break;
			case 2:
				rgb.r = p;
				rgb.g = hsv.v;
				rgb.b = t;
				break;
			case 3:
				rgb.r = p;
				rgb.g = q;
				rgb.b = hsv.v;
				break;
			case 4:
				rgb.r = t;
				rgb.g = p;
				rgb.b = hsv.v;
				break;
			}
		}
	}

	/**
	 * Fills 8 blocks of 64 colors: each base color goes through HSV and back, is scaled by the
	 * block's emphasis factors, clamped to 0-255 and packed as 0xRRGGBB at entry * 64 + c.
	 */
	private final void buildPalette() {
		final double ia = 0;
		final double cr = 0;
		final double hue = 0;
		for (int entry = 0; entry < 8; entry++)
			for (int c = 0; c < 64; c++) {

				final double red = nes_palette[c][0] / 255.0;
				final double green = nes_palette[c][1] / 255.0;
				final double blue = nes_palette[c][2] / 255.0;
				// Anonymous subclasses whose instance initializers set the starting fields.
				Rgb rgb = new Rgb() {
					{
						r = red;
						g = green;
						b = blue;
					}
				};
				Hsv hsv = new Hsv() {
					{
						h = 0;
						s = 0;
						v = 0;
					}
				};

				rgbToHsv(rgb, hsv);

				// IA and CR are both 0 here.

				hsv.s *= 1 + ia; // Increase saturation by IA
				hsv.v += cr; // Increase Contrast
				// Now do HUE...
				hsv.h -= hue;
				if (hsv.h >= 360)
					hsv.h -= 360;

				else if (hsv.h < 0)
					hsv.h += 360;

				// With all three adjustments 0, the round trip returns the base color apart from
				// floating-point rounding.
				hsvToRgb(hsv, rgb);

				// Multiply back in the emphasis factors
				rgb.r *= emphasis[entry][0];
				rgb.g *= emphasis[entry][1];
				rgb.b *= emphasis[entry][2];

				// Clamped because factors above 1 can push a component past 255; e.g. a red of 0.9
				// scaled by 1.239 gives about 284, stored as 255.
				int ir = (int) clamp(rgb.r * 255.0, 0.0, 255.0) & 0xFF;
				int ig = (int) clamp(rgb.g * 255.0, 0.0, 255.0) & 0xFF;
				int ib = (int) clamp(rgb.b * 255.0, 0.0, 255.0) & 0xFF;

				iNESPalette[entry * 64 + c] = (ir << 16) | (ig << 8) | ib;
			}
	}
}
