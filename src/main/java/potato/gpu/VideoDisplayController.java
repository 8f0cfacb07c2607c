package potato.gpu;

import java.io.Serializable;

import potato.cpu.huc6280.Huc6280Cpu;
import potato.driver.PotatoDriver;

/**
 * A Huc6270 Video Display Controller Emulator
 * implementation
 */
public final class VideoDisplayController implements Serializable {

/**
 * Video memory as 16-bit words, 32K entries; the VRAM read and write addresses in registers 0 and
 * 1 are always masked to 15 bits before use.
 */
private int[] vram = new int[0x8000];
/**
 * Sprite attribute table: 64 entries of four words (y, x, pattern, attributes), filled from VRAM
 * by the vblank copy in renderScanline and read back to front by renderSpriteLayer.
 */
private int[] sprite_ram = new int[0x100];
/**
 * The 32 registers addressed by selected_register; each 16-bit value is built from separate
 * low-byte and high-byte writes.
 */
private int[] registers = new int[0x20];

//The raw pixel buffer
public int buffer[];
/**
 * Number of pixels in one row of buffer; row n starts at n * buffer_scanline_width, and the
 * displayed width is centered inside that row.
 */
private int buffer_scanline_width;

// Palette (provided by the VCE)
private int palette[];
/**
 * Set to 64 by the constructor and only returned by getVblankEndScanline.
 */
private int vblank_end_scanline;
/**
 * Register index written through port 0 and masked to 0..31, so it always indexes registers in
 * range.
 */
private int selected_register;
/**
 * Holds interrupt and busy flags using the STATUS_ bit constants; reading port 0 returns the flags
 * and clears the interrupt bits.
 */
private int status;
private int scanline;
/**
 * Background line used for the current scanline; reloaded at scanline 0 and on writes to registers
 * 7 or 8, then advanced after every scanline and wrapped by getScrollWrapMask.
 */
private int internal_scroll_line_counter;
private int internal_scroll_line_counter_reload_value;
private int data_latch;

//Decoded tiles: 64 entries per tile (one per pixel),
//horizontally flipped copies start at 0x40000
private int[] tile_cache = new int[0x80000];
/**
 * One flag per 16-word tile in VRAM (0x8000 / 16 = 0x1000 tiles); true means tile_cache holds
 * stale pixels for that tile, and reset marks all of them dirty.
 */
private boolean[] tile_dirty = new boolean[0x1000];

//Decoded sprites: 256 entries per sprite (one per pixel),
//horizontally flipped copies start at 0x20000
private int[] sprite_cache = new int[0x40000];
/**
 * One flag per 64-word sprite pattern in VRAM (0x8000 / 64 = 0x200 patterns); true means
 * sprite_cache must be decoded again.
 */
private boolean[] sprite_dirty = new boolean[0x200];

/**
 * Added to each sprite's y position in renderSpriteLayer; reset sets it to 0.
 */
private int internal_scanline_offset;
/**
 * Left margin in buffer pixels that centers the display width; recomputed at the start of each
 * renderScanline and added to every background and sprite x.
 */
private int center_x = 0;

public ColorPalette vce;
public Huc6280Cpu cpu;

/**
 * BUSY marks a VRAM DMA that was latched by writing register 0x12 and is still waiting for vblank;
 * the lower five bits are interrupt causes.
 */
static final int STATUS_BUSY = 0x40;
static final int STATUS_VBLANKINT = 0x20;
static final int STATUS_VRAM2VRAMDMACOMPLETIONINT = 0x10;
static final int STATUS_VRAM2SATDMACOMPLETIONINT = 0x08;
static final int STATUS_RASTERCOMPAREINT = 0x04;
static final int STATUS_SPRITEOVERFLOWINT = 0x02;
static final int STATUS_SPRITECOLLISIONINT = 0x01;

/**
 * The color array reference is taken from the palette object once here, so rendering indexes it
 * directly; the buffer given here is replaced by PotatoDriver.getPixels() on every renderScanline.
 */
public VideoDisplayController(Huc6280Cpu cpu, ColorPalette vce, int[] buffer, int buffer_scanline_width) {
	this.buffer = buffer;
	this.vce = vce;
	this.cpu = cpu;
	palette = vce.rgb_direct_palette;
	this.buffer_scanline_width = buffer_scanline_width;
	vblank_end_scanline = 64;
	reset();
}

/**
 * Clears memory, registers and counters and marks every tile and sprite dirty so no decoded pixels
 * survive; data_latch, the DMA fields and vblank_end_scanline keep their values.
 */
private void reset() {
	//Reset all dynamic elements
	for (int i = 0; i < 0x8000; i++) {
		vram[i] = 0x00;
	}

	for (int i = 0; i < 0x100; i++)	{
		sprite_ram[i] = 0x00;
	}

	for (int i = 0; i < 0x20; i++)	{
		registers[i] = 0x00;
	}

	for (int i = 0; i < 0x1000; i++) {
		tile_dirty[i] = true;
	}

	for (int i = 0; i < 0x200; i++) {
		sprite_dirty[i] = true;
	}

	scanline = 0;
	status = 0;
	selected_register = 0;
	internal_scroll_line_counter_reload_value = 0;
	internal_scroll_line_counter = 0;
	internal_scanline_offset = 0;
	center_x = 0;
}

/**
 * Expands one 8x8 tile of 16 VRAM words into 64 color indices (0..15) at tile_index * 64, and
 * writes each row reversed into the mirrored copy 0x40000 higher, so horizontal flips need no
 * per-pixel work. Word r holds planes 0 and 1 of row r in its low and high byte, and word r+8
 * holds planes 2 and 3. The leftmost pixel comes from bit 7 of each byte.
 */
private final void decodeTile(int tile_index, int vram_offset) {
	int low_planes, mirror_offset, rows, cache_offset;
	cache_offset = tile_index << 6;
	// Starts at the last pixel of row 0 in the mirrored copy and walks backwards while
	// cache_offset walks forward.
	mirror_offset = 0x40000 + cache_offset + 7;

	rows = 8;
	while (rows != 0) {
		low_planes = vram[vram_offset];
		int high_planes = vram[vram_offset + 8];
		// Pixel 0 gathers bit 7 of each byte as plane0 | plane1<<1 | plane2<<2 | plane3<<3; e.g.
		// low word 0x8000 and high word 0x0080 give 2 | 4 = 6.
		tile_cache[cache_offset] =
			((low_planes & 0x0080) >> 7) | ((low_planes & 0x8000) >> 14) |
			((high_planes & 0x0080) >> 5) | ((high_planes & 0x8000) >> 12);
		tile_cache[mirror_offset--] = tile_cache[cache_offset++];
		tile_cache[cache_offset] =
			((low_planes & 0x0040) >> 6) | ((low_planes & 0x4000) >> 13) |
			((high_planes & 0x0040) >> 4) | ((high_planes & 0x4000) >> 11);
		tile_cache[mirror_offset--] = tile_cache[cache_offset++];
		tile_cache[cache_offset] =
			((low_planes & 0x0020) >> 5) | ((low_planes & 0x2000) >> 12) |
			((high_planes & 0x0020) >> 3) | ((high_planes & 0x2000) >> 10);
		tile_cache[mirror_offset--] = tile_cache[cache_offset++];
		tile_cache[cache_offset] =
			((low_planes & 0x0010) >> 4) | ((low_planes & 0x1000) >> 11) |
			((high_planes & 0x0010) >> 2) | ((high_planes & 0x1000) >> 9);
		tile_cache[mirror_offset--] = tile_cache[cache_offset++];
		tile_cache[cache_offset] =
			((low_planes & 0x0008) >> 3) | ((low_planes & 0x0800) >> 10) |
			((high_planes & 0x0008) >> 1) | ((high_planes & 0x0800) >> 8);
		tile_cache[mirror_offset--] = tile_cache[cache_offset++];
		tile_cache[cache_offset] =
			((low_planes & 0x0004) >> 2) | ((low_planes & 0x0400) >> 9) |
			((high_planes & 0x0004) >> 0) | ((high_planes & 0x0400) >> 7);
		tile_cache[mirror_offset--] = tile_cache[cache_offset++];
		// From bit 1 downward the shifts turn left, so each plane still lands on its bit 0..3.
		tile_cache[cache_offset] =
			((low_planes & 0x0002) >> 1) | ((low_planes & 0x0200) >> 8) |
			((high_planes & 0x0002) << 1) | ((high_planes & 0x0200) >> 6);
		tile_cache[mirror_offset--] = tile_cache[cache_offset++];
		tile_cache[cache_offset] =
			((low_planes & 0x0001) >> 0) | ((low_planes & 0x0100) >> 7) |
			((high_planes & 0x0001) << 2) | ((high_planes & 0x0100) >> 5);
		tile_cache[mirror_offset--] = tile_cache[cache_offset++];
		vram_offset++;
		// After eight decrements mirror_offset sits one before this row's start; adding 16 moves
		// it to the last pixel of the next row.
		mirror_offset += 0x10;
		rows--;
	}
	// Cleared here as well as in getTileOffset, so a direct call also leaves the tile marked
	// current.
	tile_dirty[tile_index] = false;
}

/**
 * Expands one 16x16 sprite of 64 VRAM words into 256 color indices at sprite_index * 256, with a
 * row-reversed copy 0x20000 higher. Each plane is a 16-word block (offsets 0, 0x10, 0x20, 0x30),
 * word r holds row r, bit 15 is the leftmost pixel, and plane n supplies bit n of the color index.
 */
private final void decodeSprite(int sprite_index, int vram_offset) {
	int rows, cache_offset, mirror_offset;
	int plane0, plane1, plane2, plane3;

	cache_offset = sprite_index << 8;
	mirror_offset = 0x20000 + cache_offset + 0x0f;
	rows = 16;

	while (rows != 0) {
		plane0 = vram[vram_offset + 0];
		plane1 = vram[vram_offset + 0x10];
		plane2 = vram[vram_offset + 0x20];
		plane3 = vram[vram_offset + 0x30];
		// Example for pixel 0: plane words 0x8000, 0x0000, 0x8000, 0x0000 give 1 | 4 = 5.
		plane0 = (plane0 & 0x8000) >> 15;
		plane1 = (plane1 & 0x8000) >> 14;
		plane2 = (plane2 & 0x8000) >> 13;
		plane3 = (plane3 & 0x8000) >> 12;
		sprite_cache[cache_offset] = plane0 | plane1 | plane2 | plane3;
		sprite_cache[mirror_offset--] = sprite_cache[cache_offset++];
		plane0 = vram[vram_offset + 0];
		plane1 = vram[vram_offset + 0x10];
		plane2 = vram[vram_offset + 0x20];
		plane3 = vram[vram_offset + 0x30];
		plane0 = (plane0 & 0x4000) >> 14;
		plane1 = (plane1 & 0x4000) >> 13;
		plane2 = (plane2 & 0x4000) >> 12;
		plane3 = (plane3 & 0x4000) >> 11;
		sprite_cache[cache_offset] = plane0 | plane1 | plane2 | plane3;
		sprite_cache[mirror_offset--] = sprite_cache[cache_offset++];
		plane0 = vram[vram_offset + 0];
		plane1 = vram[vram_offset + 0x10];
		plane2 = vram[vram_offset + 0x20];
		plane3 = vram[vram_offset + 0x30];
		plane0 = (plane0 & 0x2000) >> 13;
		plane1 = (plane1 & 0x2000) >> 12;
		plane2 = (plane2 & 0x2000) >> 11;
		plane3 = (plane3 & 0x2000) >> 10;
		sprite_cache[cache_offset] = plane0 | plane1 | plane2 | plane3;
		sprite_cache[mirror_offset--] = sprite_cache[cache_offset++];
		plane0 = vram[vram_offset + 0];
		plane1 = vram[vram_offset + 0x10];
		plane2 = vram[vram_offset + 0x20];
		plane3 = vram[vram_offset + 0x30];
		plane0 = (plane0 & 0x1000) >> 12;
		plane1 = (plane1 & 0x1000) >> 11;
		plane2 = (plane2 & 0x1000) >> 10;
		plane3 = (plane3 & 0x1000) >> 9;
		sprite_cache[cache_offset] = plane0 | plane1 | plane2 | plane3;
		sprite_cache[mirror_offset--] = sprite_cache[cache_offset++];
		plane0 = vram[vram_offset + 0];
		plane1 = vram[vram_offset + 0x10];
		plane2 = vram[vram_offset + 0x20];
		plane3 = vram[vram_offset + 0x30];
		plane0 = (plane0 & 0x0800) >> 11;
		plane1 = (plane1 & 0x0800) >> 10;
		plane2 = (plane2 & 0x0800) >> 9;
		plane3 = (plane3 & 0x0800) >> 8;
		sprite_cache[cache_offset] = plane0 | plane1 | plane2 | plane3;
		sprite_cache[mirror_offset--] = sprite_cache[cache_offset++];
		plane0 = vram[vram_offset + 0];
		plane1 = vram[vram_offset + 0x10];
		plane2 = vram[vram_offset + 0x20];
		plane3 = vram[vram_offset + 0x30];
		plane0 = (plane0 & 0x0400) >> 10;
		plane1 = (plane1 & 0x0400) >> 9;
		plane2 = (plane2 & 0x0400) >> 8;
		plane3 = (plane3 & 0x0400) >> 7;
		sprite_cache[cache_offset] = plane0 | plane1 | plane2 | plane3;
		sprite_cache[mirror_offset--] = sprite_cache[cache_offset++];
		plane0 = vram[vram_offset + 0];
		plane1 = vram[vram_offset + 0x10];
		plane2 = vram[vram_offset + 0x20];
		plane3 = vram[vram_offset + 0x30];
		plane0 = (plane0 & 0x0200) >> 9;
		plane1 = (plane1 & 0x0200) >> 8;
		plane2 = (plane2 & 0x0200) >> 7;
		plane3 = (plane3 & 0x0200) >> 6;
		sprite_cache[cache_offset] = plane0 | plane1 | plane2 | plane3;
		sprite_cache[mirror_offset--] = sprite_cache[cache_offset++];
		plane0 = vram[vram_offset + 0];
		plane1 = vram[vram_offset + 0x10];
		plane2 = vram[vram_offset + 0x20];
		plane3 = vram[vram_offset + 0x30];
		plane0 = (plane0 & 0x0100) >> 8;
		plane1 = (plane1 & 0x0100) >> 7;
		plane2 = (plane2 & 0x0100) >> 6;
		plane3 = (plane3 & 0x0100) >> 5;
		sprite_cache[cache_offset] = plane0 | plane1 | plane2 | plane3;
		sprite_cache[mirror_offset--] = sprite_cache[cache_offset++];
		plane0 = vram[vram_offset + 0];
		plane1 = vram[vram_offset + 0x10];
		plane2 = vram[vram_offset + 0x20];
		plane3 = vram[vram_offset + 0x30];
		plane0 = (plane0 & 0x0080) >> 7;
		plane1 = (plane1 & 0x0080) >> 6;
		plane2 = (plane2 & 0x0080) >> 5;
		plane3 = (plane3 & 0x0080) >> 4;
		sprite_cache[cache_offset] = plane0 | plane1 | plane2 | plane3;
		sprite_cache[mirror_offset--] = sprite_cache[cache_offset++];
		plane0 = vram[vram_offset + 0];
		plane1 = vram[vram_offset + 0x10];
		plane2 = vram[vram_offset + 0x20];
		plane3 = vram[vram_offset + 0x30];
		plane0 = (plane0 & 0x0040) >> 6;
		plane1 = (plane1 & 0x0040) >> 5;
		plane2 = (plane2 & 0x0040) >> 4;
		plane3 = (plane3 & 0x0040) >> 3;
		sprite_cache[cache_offset] = plane0 | plane1 | plane2 | plane3;
		sprite_cache[mirror_offset--] = sprite_cache[cache_offset++];
		plane0 = vram[vram_offset + 0];
		plane1 = vram[vram_offset + 0x10];
		plane2 = vram[vram_offset + 0x20];
		plane3 = vram[vram_offset + 0x30];
		plane0 = (plane0 & 0x0020) >> 5;
		plane1 = (plane1 & 0x0020) >> 4;
		plane2 = (plane2 & 0x0020) >> 3;
		plane3 = (plane3 & 0x0020) >> 2;
		sprite_cache[cache_offset] = plane0 | plane1 | plane2 | plane3;
		sprite_cache[mirror_offset--] = sprite_cache[cache_offset++];
		plane0 = vram[vram_offset + 0];
		plane1 = vram[vram_offset + 0x10];
		plane2 = vram[vram_offset + 0x20];
		plane3 = vram[vram_offset + 0x30];
		plane0 = (plane0 & 0x0010) >> 4;
		plane1 = (plane1 & 0x0010) >> 3;
		plane2 = (plane2 & 0x0010) >> 2;
		plane3 = (plane3 & 0x0010) >> 1;
		sprite_cache[cache_offset] = plane0 | plane1 | plane2 | plane3;
		sprite_cache[mirror_offset--] = sprite_cache[cache_offset++];
		plane0 = vram[vram_offset + 0];
		plane1 = vram[vram_offset + 0x10];
		plane2 = vram[vram_offset + 0x20];
		plane3 = vram[vram_offset + 0x30];
		plane0 = (plane0 & 0x0008) >> 3;
		plane1 = (plane1 & 0x0008) >> 2;
		plane2 = (plane2 & 0x0008) >> 1;
		plane3 = (plane3 & 0x0008) >> 0;
		sprite_cache[cache_offset] = plane0 | plane1 | plane2 | plane3;
		sprite_cache[mirror_offset--] = sprite_cache[cache_offset++];
		plane0 = vram[vram_offset + 0];
		plane1 = vram[vram_offset + 0x10];
		plane2 = vram[vram_offset + 0x20];
		plane3 = vram[vram_offset + 0x30];
		plane0 = (plane0 & 0x0004) >> 2;
		plane1 = (plane1 & 0x0004) >> 1;
		plane2 = (plane2 & 0x0004) >> 0;
		// For the low bits the shifts turn left, so plane 3 still lands on bit 3.
		plane3 = (plane3 & 0x0004) << 1;
		sprite_cache[cache_offset] = plane0 | plane1 | plane2 | plane3;
		sprite_cache[mirror_offset--] = sprite_cache[cache_offset++];
		plane0 = vram[vram_offset + 0];
		plane1 = vram[vram_offset + 0x10];
		plane2 = vram[vram_offset + 0x20];
		plane3 = vram[vram_offset + 0x30];
		plane0 = (plane0 & 0x0002) >> 1;
		plane1 = (plane1 & 0x0002) >> 0;
		plane2 = (plane2 & 0x0002) << 1;
		plane3 = (plane3 & 0x0002) << 2;
		sprite_cache[cache_offset] = plane0 | plane1 | plane2 | plane3;
		sprite_cache[mirror_offset--] = sprite_cache[cache_offset++];
		plane0 = vram[vram_offset + 0];
		plane1 = vram[vram_offset + 0x10];
		plane2 = vram[vram_offset + 0x20];
		plane3 = vram[vram_offset + 0x30];
		plane0 = (plane0 & 0x0001) >> 0;
		plane1 = (plane1 & 0x0001) << 1;
		plane2 = (plane2 & 0x0001) << 2;
		plane3 = (plane3 & 0x0001) << 3;
		sprite_cache[cache_offset] = plane0 | plane1 | plane2 | plane3;
		sprite_cache[mirror_offset--] = sprite_cache[cache_offset++];
		// Sixteen decrements leave mirror_offset one before this row; adding 32 moves it to the
		// last pixel of the next 16-entry row.
		mirror_offset += 0x20;
		vram_offset++;
		rows--;
	}

	sprite_dirty[sprite_index] = false;
}

//HUC6260/6270 tiles are 8x8, 16 colors, 4 bitplanes (16 words):
//planes 0/1 are the low/high bytes of words 0-7,
//planes 2/3 the low/high bytes of words 8-15

//Sprites are 16x16, 16 colors, 4 bitplanes (64 words),
//each plane is a block of 16 words
private final int getTileOffset(int tile_number, int row, int hflip, int vflip) {
	//8x8 tiles, 4bpp, decoded on demand
	if (tile_dirty[tile_number]) {
		// Decodes the tile on first use after any VRAM write to its 16 words, then returns the
		// tile_cache index of the first of eight pixels for the row. Callers read eight
		// consecutive entries from the result, so a read never crosses into another tile; vflip
		// maps row r to 7 - r.
		tile_dirty[tile_number] = false;
		decodeTile(tile_number, tile_number << 4);
	}
	if (vflip != 0) {
		row = 7 - row;
	}

	//1 tile consists of 8 rows of 8 pixel entries = 64 entries
	if (hflip != 0) {
		// hflip selects the mirrored copy. Example: tile 3, row 2 is 192 + 16 = 208,
		// or 0x40000 + 208 when mirrored.
		return (tile_number << 6) + (row << 3) + 0x40000;
	} else {
		return (tile_number << 6) + (row << 3);
	}
}
private final int getSpriteOffset(int sprite_number, int row, int hflip, int vflip) {
	//16x16 sprites
	sprite_number &= 0x1ff;
	// Pattern numbers are masked to 0..511, the count of 64-word patterns in VRAM. The result
	// points at 16 consecutive pixels of one row, taken from the mirrored copy when hflip is set;
	// e.g. pattern 2, row 5 gives 512 + 80 = 592.
	if (sprite_dirty[sprite_number]) {
		sprite_dirty[sprite_number] = false;
		decodeSprite(sprite_number, sprite_number << 6);
	}
	if (vflip != 0) {
		row = 15 - row;
	}

	//1 sprite consists of 16 rows of 16 pixel entries = 256 entries
	if (hflip != 0) {
		return (sprite_number << 8) + (row << 4) + 0x20000;
	} else {
		return (sprite_number << 8) + (row << 4);
	}
}

/**
 * Draws one scanline of opaque background into line, starting center_x pixels into the row for
 * scanline and covering getDisplayWidth pixels. The map is a grid of words at the start of VRAM.
 * Each entry's low 11 bits pick the tile and its top 4 bits pick one of 16 sixteen-color palettes,
 * so colors is indexed 0..255 here.
 */
private final void renderBackground(int line[], int colors[]) {
	int map_width_mask, tile_offset, scroll_x, scroll_y; //map_width_mask: width mask of the background tilemap

	int column, tile_row, row_base, pixel_row; //tilemap position
	int palette_base, tile_count;
	int map_entry; //Background map entry
	int cache_index; //Tile cache offset
	int out_offset; //Pixel output offset

	map_width_mask = getBackgroundWidthMask();

	scroll_x = registers[7] & 0x03ff; //Horizontal scroll register value
	// The vertical position comes from the running line counter rather than straight from register
	// 8, so writes to register 7 or 8 mid-frame take effect on the next drawn line.
	scroll_y = internal_scroll_line_counter;
	scroll_y = scroll_y & getScrollWrapMask();

	// Example: scroll_x 0x15 and scroll_y 0x2b on a 64-wide map give column 2, tile_row 5,
	// row_base 320, pixel_row 3 and a 5-pixel offset into the first tile.
	column = scroll_x >> 3;
	tile_row = scroll_y >> 3;
	// The map is map_width_mask+1 entries wide, so this is the first map word of the tile row.
	row_base = tile_row * (map_width_mask + 1);
	pixel_row = scroll_y & 0x7; //Pixel row
	scroll_x &= 0x7; //Pixel column offset
	out_offset = scanline * buffer_scanline_width + center_x;

	//Start rendering
	if (scroll_x != 0) {
		// Masking the column wraps around the map width, so scrolling past the right edge reads
		// from the left edge.
		map_entry = vram[row_base + (column & map_width_mask)];
		column++;
		tile_offset = getTileOffset(map_entry & 0x7ff, pixel_row, 0, 0);
		// Palette number times 16; e.g. entry 0x3005 uses tile 5 with colors 48..63.
		palette_base = map_entry & 0xf000;
		palette_base = palette_base >> 12;
		palette_base = palette_base << 4;
		// Skips the first scroll_x pixels of the tile so the line starts mid-tile.
		cache_index = tile_offset + scroll_x;
		for (int x = scroll_x; x < 8; x++) {
			line[out_offset++] = colors[palette_base + tile_cache[cache_index++]];
		}
	}
	tile_count = getDisplayWidth() >> 3;
	// The split tiles together make up one tile. Example: width 256 with scroll_x 3 gives 5 + 30*8 + 3,
	// and 5 + 3 replaces the dropped ninth-to-last tile, for 256 pixels in all.
	if(scroll_x != 0) tile_count--;

	// Each pass emits all eight pixels of one tile row, starting from the index returned by
	// getTileOffset.
	for (int x = tile_count; x != 0; x--) {
		map_entry = vram[row_base + (column & map_width_mask)];
		column++;
		tile_offset = getTileOffset(map_entry & 0x7ff, pixel_row, 0, 0);
		palette_base = map_entry & 0xf000;
		palette_base = palette_base >> 12;
		palette_base = palette_base << 4;
			line[out_offset++] = colors[palette_base + tile_cache[tile_offset++]];
			line[out_offset++] = colors[palette_base + tile_cache[tile_offset++]];
			line[out_offset++] = colors[palette_base + tile_cache[tile_offset++]];
			line[out_offset++] = colors[palette_base + tile_cache[tile_offset++]];
			line[out_offset++] = colors[palette_base + tile_cache[tile_offset++]];
			line[out_offset++] = colors[palette_base + tile_cache[tile_offset++]];
			line[out_offset++] = colors[palette_base + tile_cache[tile_offset++]];
			line[out_offset++] = colors[palette_base + tile_cache[tile_offset]];
	}

	if(scroll_x != 0) {
		map_entry = vram[row_base + (column & map_width_mask)];
		tile_offset = getTileOffset(map_entry & 0x7ff, pixel_row, 0, 0);
		palette_base = (map_entry & 0xf000) >> 12;
		palette_base = palette_base << 4;
		// The last partial tile draws its leftmost scroll_x pixels, which fills the pixels skipped in
		// the first tile.
		for (int x = scroll_x; x != 0; x--) {
			line[out_offset++] = colors[palette_base + tile_cache[tile_offset++]];
		}
	}
}

/**
 * Walks the tiles the same way as renderBackground, but pixels with color index 0 leave line
 * untouched. renderScanline calls it after the priority-0 sprites, so those sprites stay visible
 * only where the background pixel is 0.
 */
private final void renderBackgroundWithTransparency(int line[], int colors[]) {
	int map_width_mask, tile_offset, scroll_x, scroll_y; //map_width_mask: width mask of the background tilemap

	int column, tile_row, row_base, pixel_row; //tilemap position
	int palette_base, tile_count;
	int map_entry; //Background map entry
	int cache_index; //Tile cache offset
	int out_offset; //Pixel output offset

	map_width_mask = getBackgroundWidthMask();

	scroll_x = registers[7] & 0x03ff; //Horizontal scroll register value
	scroll_y = internal_scroll_line_counter;
	scroll_y = scroll_y & getScrollWrapMask();

	column = scroll_x >> 3;
	tile_row = scroll_y >> 3;
	row_base = tile_row * (map_width_mask + 1);
	pixel_row = scroll_y & 0x7; //Pixel row
	scroll_x &= 0x7; //Pixel column offset
	out_offset = scanline * buffer_scanline_width + center_x;

	//Start rendering, pixels of color 0 are transparent
	if (scroll_x != 0) {
		map_entry = vram[row_base + (column & map_width_mask)];
		column++;
		tile_offset = getTileOffset(map_entry & 0x7ff, pixel_row, 0, 0);
		palette_base = map_entry & 0xf000;
		palette_base = palette_base >> 12;
		palette_base = palette_base << 4;
		cache_index = tile_offset + scroll_x;
		for (int x = scroll_x; x < 8; x++) {
			// The test reads the raw index in the tile cache before the palette lookup, so index 0
			// is transparent in every palette.
			if (tile_cache[cache_index] != 0) {
				line[out_offset] = colors[palette_base + tile_cache[cache_index]];
			}
			out_offset++;
			cache_index++;
		}
	}
	tile_count = getDisplayWidth() >> 3;
	if(scroll_x != 0) tile_count--;

	for (int x = tile_count; x != 0; x--) {
		map_entry = vram[row_base + (column & map_width_mask)];
		column++;
		tile_offset = getTileOffset(map_entry & 0x7ff, pixel_row, 0, 0);
		palette_base = map_entry & 0xf000;
		palette_base = palette_base >> 12;
		palette_base = palette_base << 4;
			if (tile_cache[tile_offset] != 0) {
				line[out_offset] = colors[palette_base + tile_cache[tile_offset]];
			}
			out_offset++;
			tile_offset++;

			if (tile_cache[tile_offset] != 0) {
				line[out_offset] = colors[palette_base + tile_cache[tile_offset]];
			}
			out_offset++;
			tile_offset++;

			if (tile_cache[tile_offset] != 0) {
				line[out_offset] = colors[palette_base + tile_cache[tile_offset]];
			}
			out_offset++;
			tile_offset++;

			if (tile_cache[tile_offset] != 0) {
				line[out_offset] = colors[palette_base + tile_cache[tile_offset]];
			}
			out_offset++;
			tile_offset++;

			if (tile_cache[tile_offset] != 0) {
				line[out_offset] = colors[palette_base + tile_cache[tile_offset]];
			}
			out_offset++;
			tile_offset++;


			if (tile_cache[tile_offset] != 0) {
				line[out_offset] = colors[palette_base + tile_cache[tile_offset]];
			}
			out_offset++;
			tile_offset++;


			if (tile_cache[tile_offset] != 0) {
				line[out_offset] = colors[palette_base + tile_cache[tile_offset]];
			}
			out_offset++;
			tile_offset++;


			if (tile_cache[tile_offset] != 0) {
				line[out_offset] = colors[palette_base + tile_cache[tile_offset]];
			}
			// The last pixel needs no tile_offset step because the next tile sets tile_offset
			// afresh.
			out_offset++;
	}

	if(scroll_x != 0) {
		map_entry = vram[row_base + (column & map_width_mask)];
		tile_offset = getTileOffset(map_entry & 0x7ff, pixel_row, 0, 0);
		palette_base = (map_entry & 0xf000) >> 12;
		palette_base = palette_base << 4;
		for (int x = scroll_x; x != 0; x--) {
			if (tile_cache[tile_offset] != 0) {
				line[out_offset] = colors[palette_base + tile_cache[tile_offset]];
			}
			out_offset++;
			tile_offset++;
		}
	}

}

/**
 * Register 0x0a holds the horizontal display start in bits 8..14 and the sync width in bits 0..4.
 */
private final int getHorizontalDisplayStart() {
	return (registers[0xa] >> 8) & 0x7f;
}

private final int getHorizontalSyncWidth() {
	return (registers[0xa] & 0x1f);
}

private final int getHorizontalDisplayEnd() {
	return (registers[0xb] >>> 8) & 0x7f;
}

private final int getHorizontalDisplayWidth() {
	return (registers[0xb] & 0x7f);
}

/**
 * Returns the high byte of register 0x0c plus 2; e.g. 0x0f00 gives 17.
 */
private final int getVerticalDisplayEnd() {
	int reg;
	int display_end;
	reg = registers[0xc];
	display_end = reg >> 8;
	display_end += 2;
	return display_end;
}

private final int getVerticalSyncWidth() {
	return (registers[0xc] & 0x1f);
}

/**
 * Register 0x0d's low 9 bits; getDisplayHeight and getDisplayLines both add one to it, e.g. 239
 * gives 240 visible lines.
 */
private final int getVerticalDisplayValue() {
	return (registers[0x0d] & 0x1ff);
}

private final int getVerticalEndPosition() {
	return (registers[0x0e] & 0xff);
}

/**
 * Register 0x0b's low 7 bits count 8-pixel columns minus one; e.g. 31 gives (31 + 1) * 8 = 256
 * pixels.
 */
public final int getDisplayWidth() {
	int width = getHorizontalDisplayWidth();
	width += 1;
	return width << 3;
}

/**
 * Bits 4..5 of register 9 pick the map width: 0 gives 32 entries, 1 gives 64, and both 2 and 3
 * give 128; the returned mask is the width minus one.
 */
private final int getBackgroundWidthMask() {
	int value = registers[9] >> 4;
	switch (value & 3) {
		case 0:
			return 31;
		case 1:
			return 63;
		case 2:
			return 127;
		case 3:
			return 127;
	}

	return 127; //Will never be reached
}

/**
 * Bit 6 of register 9 selects a 512-line background height instead of 256; the mask wraps both the
 * scroll counter and scroll_y.
 */
private final int getScrollWrapMask() {
	if((registers[9] & 0x40) != 0) {
		return 511;
	}
	return 255;
}

public final int getDisplayHeight() {
	return getVerticalDisplayValue() + 1;
}

private int getDisplayLines() {
	return getVerticalDisplayValue() + 1;
}

private int getVblankEndScanline() {
	return vblank_end_scanline;
}

/**
 * Decodes the low two address bits: port 0 returns status, ports 2 and 3 return the low and high
 * byte of the selected register, and port 1 returns 0xff.
 */
public final int readRegister(int address) {
	int byte_select = address & 1;
	int value;
	int read_address, increment;

	value = address & 3;
	switch (value) {
		case 0: {
				value = status;
				status &= 0xc0;
				cpu.setIrqLine(1, false);
				return (value & 0x7f);
			}

		case 2:
		case 3: {
				value = selected_register;
				switch (value) {
					case 2: {
							// Register 2 reads VRAM at the read address in register 1. The word is
							// taken before the address advances, so if the low byte is read first,
							// both byte reads return halves of the same word.
							read_address = registers[1] & 0x7fff;
							// Only the high-byte read advances the read address, by 1, 32, 64 or
							// 128 words chosen by bits 11..12 of register 5, wrapped to 15 bits.
							if (byte_select == 1) {
								increment = registers[5];
								increment = increment >> 11;
								increment = increment & 0x3;
								switch (increment) {
									case 0: {
											registers[1] += 1;
											registers[1] &= 0x7fff;
											break;
										}

									case 1: {
											registers[1] += 32;
											registers[1] &= 0x7fff;
											break;
										}
									case 2: {
											registers[1] += 64;
											registers[1] &= 0x7fff;
											break;
										}

									case 3: {
											registers[1] += 128;
											registers[1] &= 0x7fff;
											break;
										}

								}
							}
							if (byte_select == 1) {
								return (vram[read_address] >> 8) & 0xff;
							} else {
								return vram[read_address] & 0xff;
							}
						}

					default: {
							if (byte_select == 1) {
								// Other registers return the bytes as stored; register 1 thus
								// reads back the current VRAM read address.
								return (registers[value] >> 8);
							} else {
								return registers[value] & 0xff;
							}
						}
				}
			}
		default: return 0xff;
	}
}

/**
 * Port 0 selects a register, and ports 2 and 3 write its low and high byte. Writes to some
 * registers also act: VRAM data, scroll, DMA start and sprite-table copy. Port 1 writes are
 * ignored.
 */
public final void writeRegister(int address, int value) {
	int byte_select, port;
	int vram_address, increment, reload;

	byte_select = address & 1;
	port = address & 3;
	switch (port) {
		case 0: {
				selected_register = value & 0x1f;
				break;
			}
		case 2:
		case 3: {
				//Select Low or high byte
				if (byte_select == 1) {
					// The high-byte write keeps the low byte, and the low-byte write below keeps
					// the high byte, so each write changes only one byte.
					registers[selected_register] &= 0xff;
					registers[selected_register] |= (value & 0xff) << 8;
				} else {
					registers[selected_register] &= 0xff00;
					registers[selected_register] |= value & 0xff;
				}

				switch (selected_register) {
					case 0x2: {
							// VRAM is written only when the high byte arrives, using the full
							// 16-bit value built from both halves, so the low byte must be written
							// first.
							if (byte_select == 0) {
								break;
							}
							vram_address = registers[0] & 0x7fff;

							vram[vram_address] = registers[selected_register];

							// Invalidates the cached tile and sprite that contain this word; e.g.
							// address 0x1234 dirties tile 0x123 and sprite 0x48.
							tile_dirty[vram_address >> 4] = true;
							sprite_dirty[vram_address >> 6] = true;

							// Same increment rule as for reads, but it advances the write address
							// in register 0.
							increment = registers[5];
							increment = increment >> 11;
							increment = increment & 0x3;
							switch (increment) {
								case 0: {
										registers[0] += 1;
										registers[0] &= 0x7fff;
										break;
									}
								case 1: {
										registers[0] += 32;
										registers[0] &= 0x7fff;
										break;
									}
								case 2: {
										registers[0] += 64;
										registers[0] &= 0x7fff;
										break;
									}
								case 3: {
										registers[0] += 128;
										registers[0] &= 0x7fff;
										break;
									}
							}
							break;
						}

					case 0x7:
					case 0x8: {
							// Writing either byte of register 7 or 8 reloads the counter at once,
							// so the new vertical scroll applies from the next drawn line rather
							// than from the next frame.
							reload = registers[8] & 0x1ff;
							reload++;
							internal_scroll_line_counter_reload_value = reload;
							internal_scroll_line_counter = internal_scroll_line_counter_reload_value;
							internal_scroll_line_counter = internal_scroll_line_counter & getScrollWrapMask();

							break;
						}
					case 0x12:
						{
							if(byte_select == 0) break;
							// Writing the high byte of register 0x12 latches control, source,
							// destination and length and sets BUSY; the copy itself runs in
							// performDma at the start of vblank.
							dmaControl = registers[0x0f];
							dmaSourceAddress = registers[0x10] & 0x7fff;
							dmaTargetAddress = registers[0x11] & 0x7fff;
							dmaTransferLength = registers[0x12] & 0xffff;
							status |= STATUS_BUSY;
							break;
						}
					case 0x13:
						{
							if(byte_select == 0) break;
							// Requests a sprite-table copy from the VRAM address in register 0x13
							// at the next vblank.
							dvssr_trigger = true;
							break;
						}
				}
			}
	}
}

//left, top, right and bottom are the clipping bounds

private final void drawSpriteSegment(int line[], int colors[], int scanline, int hc_pos, int vc_pos, int sprite_number, int sprite_color, int left, int top, int right, int bottom, int hflip, int vflip) {
	// Draws one row of a 16x16 pattern on scanline, clipped to left..right and top..bottom in
	// display coordinates; the position and horizontal bounds are shifted by center_x into buffer
	// columns. Returns early when the scanline misses the pattern's 16 rows or the pattern lies
	// wholly outside the clip rectangle.
	hc_pos += center_x;
	left += center_x;
	right += center_x;

	if (!(scanline >= vc_pos && scanline <= vc_pos + 15)) {
		return;
	}
	if (!((hc_pos + 15 >= left) && (hc_pos < right))) {
		return;
	}
	if (!(((vc_pos + 15) >= top) && (vc_pos < bottom))) {
		return;
	}

	int cache_offset, count, out_offset, palette_base;
	// Subtraction binds tighter than the mask, so this is the row within the pattern, 0..15.
	cache_offset = getSpriteOffset(sprite_number, scanline - vc_pos & 0xf, hflip, vflip);
	count = 16;

	// Left clipping skips the hidden pixels; e.g. a pattern starting 4 pixels left of left drops
	// four cache entries and draws 12 pixels.
	if (hc_pos < left) {
		cache_offset += left - hc_pos;
		count = 16 - (left - hc_pos);
		hc_pos = left;
	}
	// Right clipping treats right as exclusive.
	if (hc_pos + count > right) count = right - hc_pos;
	out_offset = scanline * buffer_scanline_width + hc_pos;

	// Sprite palettes sit above the 256 background colors; e.g. color 2 uses entries 288..303.
	palette_base = sprite_color << 4;
	palette_base += 256;

	while (count != 0) {
		//Sprite color zero is transparent
		if (sprite_cache[cache_offset] != 0) {
			line[out_offset] = colors[palette_base + sprite_cache[cache_offset]];
		}
		cache_offset++;
		out_offset++;
		count--;
	}
}

/**
 * Draws every sprite with the given priority bit that touches the current scanline. Entries are
 * visited from 63 down to 0, so lower-numbered sprites are drawn last and cover higher ones. Each
 * sprite is split into 16x16 cells, and drawSpriteSegment draws each cell clipped to the display.
 */
private final void renderSpriteLayer(int[] line, int[] colors, int priority) {
	int hflip, vflip, display_width, display_height, sat_y;
	int hc_pos, pattern, cell_columns, cell_rows, sprite_y, sprite_priority, word0;
	int attributes, pattern_word, segment;

	int sat_offset = 256;

	for (int remaining = 64; remaining != 0; remaining--) {
		sat_offset -= 4;

		word0 = sprite_ram[sat_offset];
		pattern_word = sprite_ram[sat_offset + 2];
		attributes = sprite_ram[sat_offset + 3];

		// Raw y and x carry offsets of 64 and 32, so a raw value of 64 or 32 puts the sprite at
		// the display's top or left edge.
		sat_y = word0 & 0x3ff;
		sat_y -= 64;
		hc_pos = sprite_ram[sat_offset + 1] & 0x1ff;
		hc_pos -= 32;
		// Bit 0 of the pattern word is dropped; bits 1..9 give the 64-word pattern number.
		pattern = pattern_word >> 1;
		pattern = pattern & 0x1ff;
		hflip = attributes & 0x800;
		hflip = hflip >> 11;
		vflip = attributes & 0x8000;
		vflip = vflip >> 15;

		// Entries with a raw x or y of 0 are skipped entirely.
		if(hc_pos == -32 || sat_y == -64) continue;

		//sprite_y is the sprite's y position adjusted by the internal scanline offset
		sprite_y = sat_y + internal_scanline_offset;
		sprite_priority = (attributes & 0x80) >> 7;
		if (priority != sprite_priority) continue;

		// Attribute bits 12..13 give the height in cells (0 = 1, 1 = 2, 2 or 3 = 4) and bit 8
		// gives the width (1 or 2 cells); bits 0..3 pick the palette and bit 7 the priority.
		cell_rows = (attributes >> 12) & 3;
		cell_columns = (attributes >> 8) & 1;

//Multi-cell sprites ignore the low bits of the pattern number

		if (cell_rows == 2) cell_rows = 3;
		// Cells are numbered row * 2 + column from an aligned base; e.g. a sprite 2 cells wide and
		// 4 tall at pattern 0x0f starts from 0x08.
		if (cell_columns == 1) pattern = pattern & ~1;
		if (cell_rows == 1) pattern = pattern & ~2;
		else if (cell_rows == 3) pattern = pattern & ~6;

		cell_columns += 1;
		cell_rows += 1;

		if (vflip != 0) {
			if (hflip != 0) {
				segment = 0;
				display_width = getDisplayWidth();
				display_height = getDisplayHeight();

				// With both flips, rows and columns are walked in reverse while segment counts up,
				// so cell 0 lands at the bottom right; drawSpriteSegment also flips the pixels
				// inside each cell.
				for (int row = cell_rows - 1; row >= 0; row--) {
					for (int column = cell_columns - 1; column >= 0; column--) {
						drawSpriteSegment(line, colors, scanline, hc_pos + (column << 4), sprite_y + (row << 4), pattern + segment, (attributes & 0xf), 0, 0, display_width, display_height, hflip, vflip);
						segment++;
					}
					// Sprites one cell wide still skip the odd pattern of each row, keeping the
					// row * 2 numbering.
					if(cell_columns == 1) {
						segment++;
					}
				}
			} else {
				segment = 0;
				display_width = getDisplayWidth();
				display_height = getDisplayHeight();

				// Vertical flip only: rows run in reverse and columns stay left to right.
				for (int row = cell_rows - 1; row >= 0; row--) {
					for (int column = 0; column < cell_columns; column++) {
						drawSpriteSegment(line, colors, scanline, hc_pos + (column << 4), sprite_y + (row << 4), pattern + segment, (attributes & 0xf), 0, 0, display_width, display_height, hflip, vflip);
						segment++;
					}
					if(cell_columns == 1) {
						segment++;
					}
				}
			}
		} else {
			if (hflip != 0) {
				segment = 0;
				display_width = getDisplayWidth();
				display_height = getDisplayHeight();

				// Horizontal flip only: columns run in reverse within each row.
				for (int row = 0; row < cell_rows; row++) {
					for (int column = cell_columns - 1; column >= 0; column--) {
						drawSpriteSegment(line, colors, scanline, hc_pos + (column << 4), sprite_y + (row << 4), pattern + segment, (attributes & 0xf), 0, 0, display_width, display_height, hflip, vflip);
						segment++;
					}
					if(cell_columns == 1) {
						segment++;
					}
				}
			} else {
				segment = 0;
				display_width = getDisplayWidth();
				display_height = getDisplayHeight();

				// No flip: cells are drawn in pattern order, left to right and top to bottom.
				for (int row = 0; row < cell_rows; row++) {
					for (int column = 0; column < cell_columns; column++) {
						drawSpriteSegment(line, colors, scanline, hc_pos + (column << 4), sprite_y + (row << 4), pattern + segment, (attributes & 0xf), 0, 0, display_width, display_height, hflip, vflip);
						segment++;
					}
					if(cell_columns == 1) {
						segment++;
					}
				}
			}
		}
	}
}

/**
 * Processes one scanline: it handles timing and interrupts for every line number and draws only
 * when create_line is set and the line is visible. The scroll counter advances at the end, so each
 * call uses one background line.
 */
public final void renderScanline(int scanline, boolean create_line) {	
	// The pixel buffer is fetched again for every line, so buffer always refers to whatever array
	// the driver returns.
	buffer = PotatoDriver.getPixels();
	this.scanline = scanline;
	vce.mirrorBackdrop();
	//Calculate the horizontal pixel offset (centering)
	center_x = buffer_scanline_width - getDisplayWidth();
	center_x = center_x >> 1;

	if (this.scanline == 0) {
		internal_scroll_line_counter = internal_scroll_line_counter_reload_value;
	} else if (this.scanline >= getDisplayHeight()) {
		// The first line past the visible height starts vblank. It raises the vblank interrupt if
		// register 5 bit 3 enables it, runs a latched VRAM DMA, and copies the sprite table when a
		// copy was requested or auto-repeat bit 4 of register 0x0f is set.
		if(this.scanline == getDisplayHeight()) {
			//Vblank starts
			if ((registers[5] & 8) != 0) {
				status |= STATUS_VBLANKINT;
				cpu.setIrqLine(1, true);
			}
			if((status & STATUS_BUSY) != 0) {
				performDma();
			}
			if(dvssr_trigger || (registers[0x0f] & 0x10) != 0) {
				//Satb Transfer
				System.arraycopy(vram, registers[0x13], sprite_ram, 0, 256);
				dvssr_trigger = false;
			}
		}

		// Four lines into vblank, the sprite-table transfer completion interrupt is raised when
		// register 0x0f bit 0 enables it.
		if (this.scanline == getDisplayHeight() + 4 && (registers[0x0f] & 0x1) != 0) {
			status |= STATUS_VRAM2SATDMACOMPLETIONINT;
			cpu.setIrqLine(1, true);
		}
	}

	// Raster compare: register 6 counts lines with an offset of 64, so a value of 0x40 matches
	// scanline 0; register 5 bit 2 enables it.
	if(this.scanline + 0x40 == (registers[6] & 0x3ff) && (registers[5] & 4) != 0) {
		status |= STATUS_RASTERCOMPAREINT;
		cpu.setIrqLine(1, true);
	}

	if (create_line && this.scanline < getDisplayHeight()) {
		if(buffer == null) {
			return;
		}
		// Register 5 bit 7 enables the background; when it is off, the visible width is filled
		// with color 0.
		if((registers[5] & 0x80) != 0) {
			renderBackground(buffer, palette);
		}
		else {
			int width = getDisplayWidth();
			int out_offset = this.scanline * buffer_scanline_width + center_x;
			for(int i = width; i != 0; i--) {
				buffer[width - i + out_offset] = palette[0];
			}
		}
		// Register 5 bit 6 enables sprites. The order matters: priority-0 sprites first, then
		// non-zero background pixels over them, then priority-1 sprites on top.
		if((registers[5] & 0x40) != 0) { //handle sprites
			renderSpriteLayer(buffer, palette, 0);
			if((registers[5] & 0x80) != 0) {
				renderBackgroundWithTransparency(buffer, palette);
			}
			renderSpriteLayer(buffer, palette, 1);
		}		
	}
	// Addition binds tighter than the mask, so the counter steps by one and wraps at 256 or 512
	// lines.
	internal_scroll_line_counter = internal_scroll_line_counter + 1 & getScrollWrapMask();
}

/**
 * DMA parameters latched when the high byte of register 0x12 is written, and read by performDma.
 */
private int dmaSourceAddress;
private int dmaTargetAddress;
private int dmaTransferLength;
private int dmaControl;
/**
 * Set by writing the high byte of register 0x13, and cleared once the sprite-table copy runs at
 * vblank.
 */
private boolean dvssr_trigger = false;

private final void performDma() {

	int dmac = dmaControl;
	// Bit 2 of the control makes the source count down and bit 3 the destination; e.g. control
	// 0x08 gives mode 2.
	int dmacm = ((dmac & 8) | (dmac & 4)) >> 2;

	int src = dmaSourceAddress & 0x7fff;
	int dest = dmaTargetAddress & 0x7fff;
	int len = dmaTransferLength;

	//Mark the target area for re-decoding; a decrementing destination runs down from dest
	int low = (dmac & 8) != 0 ? dest - len + 1 : dest;
	// The dirty range covers len words: upward from dest, or ending at dest when the destination
	// counts down; e.g. dest 0x100 and len 0x20 counting down marks 0xe1..0x100.
	for (int address = low; address < low + len; address++) {
		tile_dirty[address >> 4] = true;
		sprite_dirty[address >> 6] = true;
	}

	//Transfer direction
	switch(dmacm) {
		case 0: //Source increment destination increment
			// System.arraycopy copies overlapping ranges as if through a temporary array, so every
			// word keeps its source value.
			System.arraycopy(vram, src, vram, dest, len);
			src += len; dest += len;
			break;
		case 1: //Source decrement destination increment
			while(len != 0) {
				vram[dest++] = vram[src--];
				len--;
			}
			break;
		case 2: //Source increment destination decrement
			while(len != 0) {
				vram[dest--] = vram[src++];
				len--;
			}
			break;
		case 3: //Source decrement destination decrement
			// With both addresses counting down, the words form blocks ending at src and dest, so
			// one block copy gives the same final contents.
			System.arraycopy(vram, src - len + 1, vram, dest - len + 1, len);
			src -= len; dest -= len;
			break;
	}

	//Update DMA status registers
	registers[0x10] = src;
	registers[0x11] = dest;
	// After the transfer the length register reads back 0xffff.
	registers[0x12] = 0xffff;
	status &= ~STATUS_BUSY;
	status |= STATUS_VRAM2VRAMDMACOMPLETIONINT;

	// Control bit 1 enables the completion interrupt; the status bit is set either way.
	if((dmaControl & 2) != 0) {
		cpu.setIrqLine(1, true);
	}
}

}
