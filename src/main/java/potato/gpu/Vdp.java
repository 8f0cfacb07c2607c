/*
 * Emulates the Master System / Game Gear video chip. The Z80 reaches it through writeControl,
 * which takes two-byte commands that set a 14-bit address or a register, through writeData and
 * readData, which access VRAM or the palette at an auto-incrementing address, and through
 * readStatus, which returns and clears the flags and drops the interrupt line. renderScanline is
 * called once per line: it runs the line counter and frame flag, raises interrupts, and draws
 * visible lines into the shared pixel array as background, then sprites, then priority background.
 * Tiles are decoded lazily from VRAM into a cache, guided by one dirty flag per tile.
 */
package potato.gpu;

import java.io.IOException;
import java.io.Serializable;

import potato.cpu.z80.Z80Cpu;
import potato.driver.PotatoDriver;
import potato.system.StateReader;
import potato.system.Saveable;
import potato.system.StateWriter;

/**
 * The VDP (Video Display Processor) for the Master System and Game Gear modes.
 */
public final class Vdp implements Serializable, Saveable
{
	// ======= Vdp State ======= //
	
	// Vdp Control
	private boolean gpu_hint;
	private boolean gpu_vint;
	/**
	 * Line counter decremented on each line up to 192 and reloaded from register 10; reaching 0
	 * raises the line interrupt.
	 */
	private int gpu_hint_scanline;
	private int gpu_status;
	/**
	 * Holds the 16-bit control word being assembled: the low byte comes from the first control
	 * write, the high byte from the second.
	 */
	private int gpu_address_latch;
	private int gpu_address;
	/**
	 * True after the first control byte has arrived, so the next control write completes the
	 * command; status, data reads and data writes reset it.
	 */
	private boolean gpu_address_port_state;
	private int[] gpu_ram;
	/**
	 * 32 colors already converted to packed pixel values: entries 0-15 for tiles without bit
	 * 0x800, 16-31 for sprites and tiles with that bit.
	 */
	private int[] gpu_palette;
	private int[] gpu_tile_cache;
	private boolean[] gpu_tile_dirty;
	private int[] gpu_registers;
	public int gpu_current_scanline;
	private int gpu_palette_latch;
	/**
	 * One-byte read buffer: readData returns this, then refills it from VRAM.
	 */
	private int gpu_read_data_latch;
	/**
	 * Top two bits of the last control word; 3 sends data writes to the palette, while 0, 1 and 2
	 * send them to VRAM.
	 */
	private int gpu_current_operation;
	private final int gpu_mode;
	
	// Constants for gpu_mode
	public static final int MODE_SMS = 0;
	public static final int MODE_GG = 1;

	@Override
	public final void saveState(StateWriter sw) throws IOException 
	{
		// The order of fields here must match loadState exactly; the tile cache and dirty flags
		// are not stored.
		sw.writeBoolean(gpu_hint);
		sw.writeBoolean(gpu_vint);
		sw.writeInt(gpu_hint_scanline);
		sw.writeInt(gpu_status);
		sw.writeInt(gpu_address_latch);
		sw.writeInt(gpu_address);
		sw.writeBoolean(gpu_address_port_state);
		sw.writeIntArray(gpu_ram);
		sw.writeIntArray(gpu_palette);
		sw.writeIntArray(gpu_registers);
		sw.writeInt(gpu_current_scanline);
		sw.writeInt(gpu_palette_latch);
		sw.writeInt(gpu_read_data_latch);
		sw.writeInt(gpu_current_operation);
	}

	@Override
	public final void loadState(StateReader sr) throws IOException 
	{
		gpu_hint = sr.readBoolean();
		gpu_vint = sr.readBoolean();
		gpu_hint_scanline = sr.readInt();
		gpu_status = sr.readInt();
		gpu_address_latch = sr.readInt();
		gpu_address = sr.readInt();
		gpu_address_port_state = sr.readBoolean();
		sr.readIntArray(gpu_ram);
		sr.readIntArray(gpu_palette);
		sr.readIntArray(gpu_registers);
		gpu_current_scanline = sr.readInt();
		gpu_palette_latch = sr.readInt();
		gpu_read_data_latch = sr.readInt();
		gpu_current_operation = sr.readInt();
		// The tile cache is not saved, so every tile is marked dirty and is decoded again from the
		// restored VRAM when next drawn.
		for (int i = 0; i < gpu_tile_dirty.length; i++)
			gpu_tile_dirty[i] = true;
	}

	// ======= Z80 Cpu Control ======= //
	private static void setZ80Cpu(Z80Cpu z80) 
	{
		Vdp.z80cpu = z80;
	}

	/**
	 * Static, so every Vdp instance shares one CPU and one pixel array; the constructor overwrites
	 * both.
	 */
	private static Z80Cpu z80cpu;
	private static int[] buffer;
	
	private static void setBuffer(int[] pix) 
	{
		buffer = pix;
	}
	
	// ======= Vdp Initliazation ======= //

	public Vdp(int mode, int[] pixels, Z80Cpu z80) 
	{
		z80cpu = z80;
		buffer = pixels;
		gpu_mode = mode;
		reset();
	}

	private void reset() 
	{
		gpu_hint = false;
		gpu_vint = false;
		gpu_palette = new int[32];
		// Normal and horizontally mirrored copies of all 512 tiles
		gpu_tile_cache = new int[512*8*8*2];
		gpu_tile_dirty = new boolean[512];
		gpu_registers = new int[16];
		gpu_current_scanline = 0;
		gpu_address = 0;
		gpu_address_port_state = false;
		// Addresses are masked to 0x3FFF, so the ports only reach the first 16 KB of this array.
		gpu_ram = new int[0x10000];
		
		for (int i = 0; i < 0x10000; i++)
			gpu_ram[i] = 0;
		
		for (int i = 0; i < 16; i++)
			gpu_palette[i] = 0;
		
		for (int i = 0; i < 384; i++)
			gpu_tile_dirty[i] = true;
		
		for (int i = 0; i < 16; i++)
			gpu_registers[i] = 0;
		
		gpu_read_data_latch = 0;
		
		// Default register values
		gpu_registers[1] = 0x40; 
		gpu_registers[2] = 0x0E;
		gpu_registers[5] = 0x7E;
		gpu_registers[6] = 0x00;
		gpu_registers[10] = 0xFF;
		gpu_status = 0x3F;
        gpu_hint_scanline = 0;
        // Both lookup tables are static and rebuilt on each reset; writeData needs them before any
        // palette write.
        paletteSMS = buildPaletteSms();
        paletteGG = buildPaletteGg();
	}

	// ======= Vdp Ports ======= //

	public final void writeControl(int data) 
	{
		if (gpu_address_port_state) 
		{ // write second control port byte
			gpu_address_port_state = false;
			// The second byte becomes the high half. Example: bytes 0x40 then 0x81 give 0x8140,
			// whose top bits (2) select a register write and whose bits 8-11 select register 1,
			// which is set to 0x40.
			gpu_address_latch = (gpu_address_latch & 0xFF) | (data << 8);
			gpu_address = gpu_address_latch & 0x3FFF;
			gpu_current_operation = (gpu_address_latch >> 14) & 0x03;
			switch (gpu_current_operation) 
			{
			case 0:
				// A read setup prefetches the byte at the address and advances, so the first
				// readData returns it.
				gpu_read_data_latch = gpu_ram[gpu_address] & 0xFF;
				gpu_address = (gpu_address + 1) & 0x3FFF;
				break;
			case 2:
				gpu_registers[(gpu_address_latch >> 8) & 0x0F] = gpu_address_latch & 0xFF;
				// Writing register 0 while a line interrupt is pending makes its enable bit 0x10
				// take effect at once: clearing it drops the IRQ line, setting it raises the
				// interrupt.
				if(gpu_hint) 
				{
					if(((gpu_address_latch & 0x0F00) == 0x0000) && ((gpu_address_latch & 0x10) == 0x00)) 
						z80cpu.irqLine = 0;
					else if(((gpu_address_latch & 0x0F00) == 0x0000) && ((gpu_address_latch & 0x10) == 0x10)) 
						z80cpu.triggerInterrupt(0xFF);
				}
				// Same for register 1 and the frame interrupt, whose enable is bit 0x20.
				if(gpu_vint) {
					if(((gpu_address_latch & 0x0F00) == 0x0100) && ((gpu_address_latch & 0x20) == 0x00)) 
						z80cpu.irqLine = 0;
					else if(((gpu_address_latch & 0x0F00) == 0x0100) && ((gpu_address_latch & 0x20) == 0x20)) 
						z80cpu.triggerInterrupt(0xFF);
				}
				break;
			}
		} 
		else
		{ // write first control port byte
			// The first byte only fills the low half of the latch; nothing takes effect until the
			// second byte.
			gpu_address_port_state = true;
			gpu_address_latch = (gpu_address_latch & 0xFF00) | (data & 0xFF);
		}
	}

	// ======= Vdp Ports ======= //

	public final int readStatus() 
	{
		// The value from before the flags are cleared is returned, so the caller still sees the
		// line and frame flags that are being acknowledged.
		int status = gpu_status; // Fetch the current value of gpu_status

		// Resetting the toggle means the next control write is always treated as a first byte.
		gpu_address_port_state = false;
		gpu_status &= 0x1F; // clear bits 5-7
		gpu_hint = false;
		gpu_vint = false;
		z80cpu.irqLine = 0; // Clear irq line

		return status & 0xFF;
	}
	
	// ======= Vdp Drawing ======= //
    private static int[] paletteSMS;
    private static int[] paletteGG;
	
	/**
	 * Maps an 8-bit value holding two bits per channel to a packed color. Bits 0-1 go to bits
	 * 19-23, bits 2-3 to bits 11-15 and bits 4-5 to bits 3-7. Each non-zero level is ORed with 7,
	 * so level 3 gives 24|7 = 31, which is 0xF8 in its byte, and level 1 gives 15, which is 0x78.
	 */
	private static int[] buildPaletteSms()
    {
        int c;
        int[] pal = new int[256];
        for(int i = 0; i < 256; i++)
        {
            c = ((i & 0x03) << 3);
            if (c != 0) c |= 7;
            pal[i] = c << 19;
            c = ((i & 0x0C) << 1);
            if (c != 0) c |= 7;
            pal[i] |= c << 11;
            c = ((i & 0x30) >> 1);
            if (c != 0) c |= 7;
            pal[i] |= c << 3;
        }
        return pal;
    }
	
	/**
	 * Maps a 12-bit value holding a 4-bit nibble per channel to the same packed layout. Each
	 * nibble is doubled to five bits and ORed with 3 when non-zero, so nibble 0xF gives 31 and
	 * nibble 1 gives 3.
	 */
	private static int[] buildPaletteGg()
    {
        int c;
        int[] pal = new int[0x1000];
        for (int i = 0; i < 0x1000; i++)
        {
            c = ((i & 0xF) << 1);
            if (c != 0) c |= 3;
            pal[i] = c << 19;
            c = ((i & 0xF0) >> 3);
            if (c != 0) c |= 3;
            pal[i] |= c << 11;
            c = ((i & 0xF00) >> 7);
            if (c != 0) c |= 3;
            pal[i] |= c << 3;
        }
        return pal;
    }

	public final void writeData(int data) 
	{
		gpu_address_port_state = false;
		gpu_address &= 0x3FFF;
		data = data & 0xFF;
		// The written byte also becomes the read buffer, so a readData right after a write returns
		// this byte.
		gpu_read_data_latch = data;
		switch (gpu_current_operation) 
		{
			case 0:
			case 1:
			case 2:
				gpu_ram[gpu_address] = data;
				// Each tile is 32 bytes (8 rows of 4 bitplane bytes), so address >> 5 is the tile
				// whose cached pixels are now stale.
				gpu_tile_dirty[gpu_address >> 5] = true;
				break;
			case 3:
				switch (gpu_mode) 
				{
					case MODE_SMS:
						// Only the low five address bits select one of the 32 entries; the raw
						// byte is converted through the SMS table.
						gpu_palette[gpu_address & 0x1F] = paletteSMS[data];
						gpu_address = (gpu_address + 1) & 0x3FFF;
						return;
					case MODE_GG:
						// Game Gear colors take two bytes. An even address only latches the low
						// byte; the odd address commits the entry. Example: bytes at addresses 4
						// and 5 fill entry (5 & 0x3E) >> 1 = 2.
						if ((gpu_address & 1) == 0) 
						{
							gpu_palette_latch = data;
							gpu_address = (gpu_address + 1) & 0x3FFF;
							return;
						}
						gpu_palette[((gpu_address & 0x3E) >> 1)] = paletteGG[((data & 0xF) << 8) | gpu_palette_latch];
						gpu_address = (gpu_address + 1) & 0x3FFF;
						return;
				}
				gpu_address = (gpu_address + 1) & 0x3FFF;
				return;
		}
		gpu_address = (gpu_address + 1) & 0x3FFF;
	}

	public final int readData() 
	{
		int data = gpu_read_data_latch;
		gpu_address_port_state = false;
		// Reads lag one byte behind: the returned value came from the previous address or a read
		// setup, and the buffer now refills from the current one.
		gpu_read_data_latch = gpu_ram[gpu_address];
		gpu_address = (gpu_address + 1) & 0x3FFF;
		return data;
	}
	
	// Decodes a tile into the tile cache, along with its mirrored copy
	private static final void decodeTile(int[] pattern, int[] cache, int id, int offset) 
	{
		int dy, p1, p2, p3, p4;
		// The normal copy of tile id starts at id*64; the mirrored copy is 32768 (512*64) further
		// on and is written from the row's right end (+7) moving left.
		int tx = id << 6, tx2 = tx + 32768 + 7;
		for (dy = 7; dy != -1; dy--) 
		{
			p1 = pattern[offset++]; p2 = pattern[offset++];
			p3 = pattern[offset++]; p4 = pattern[offset++];
			// Bit 7 of each bitplane byte is the leftmost pixel; the four planes give bits 0-3 of
			// a color index from 0 to 15.
			cache[tx] = ((p1 & 0x80) >> 7) | ((p2 & 0x80) >> 6) | ((p3 & 0x80) >> 5) | ((p4 & 0x80) >> 4); cache[tx2--] = cache[tx++];
			cache[tx] = ((p1 & 0x40) >> 6) | ((p2 & 0x40) >> 5) | ((p3 & 0x40) >> 4) | ((p4 & 0x40) >> 3); cache[tx2--] = cache[tx++];
			cache[tx] = ((p1 & 0x20) >> 5) | ((p2 & 0x20) >> 4) | ((p3 & 0x20) >> 3) | ((p4 & 0x20) >> 2); cache[tx2--] = cache[tx++];
			cache[tx] = ((p1 & 0x10) >> 4) | ((p2 & 0x10) >> 3) | ((p3 & 0x10) >> 2) | ((p4 & 0x10) >> 1); cache[tx2--] = cache[tx++];
			cache[tx] = ((p1 & 0x08) >> 3) | ((p2 & 0x08) >> 2) | ((p3 & 0x08) >> 1) | ((p4 & 0x08) >> 0); cache[tx2--] = cache[tx++];
			cache[tx] = ((p1 & 0x04) >> 2) | ((p2 & 0x04) >> 1) | ((p3 & 0x04) >> 0) | ((p4 & 0x04) << 1); cache[tx2--] = cache[tx++];
			cache[tx] = ((p1 & 0x02) >> 1) | ((p2 & 0x02) >> 0) | ((p3 & 0x02) << 1) | ((p4 & 0x02) << 2); cache[tx2--] = cache[tx++];
			cache[tx] = ((p1 & 0x01) >> 0) | ((p2 & 0x01) << 1) | ((p3 & 0x01) << 2) | ((p4 & 0x01) << 3); cache[tx2--] = cache[tx++];

			// After eight decrements tx2 sits one before the row start; adding 16 puts it on the
			// last pixel of the next row.
			tx2 += 16;
		}
	}

	// Updates the tile cache
	private static final int getTileCacheOffset(int[] pattern, int[] tileCache, boolean[] tileDirty, int tile, int iy, int flipx, int flipy) 
	{
		// Draw tile to tile cache buffer
		if (tileDirty[tile]) {
			decodeTile(pattern, tileCache, tile, (tile << 5));
			tileDirty[tile] = false;
		}
		// Get tile cache row offset
		if (flipy != 0) iy = (7 - iy);
		// Vertical flip picks row 7-iy; horizontal flip picks the mirrored half of the cache. The
		// result is the cache index of that row's first pixel.
		return (flipx != 0) ? (tile << 6) + (iy << 3) + 32768 : (tile << 6) + (iy << 3);
	}
	
	private final void drawBackgroundLayer(final int[] _buffer, int[] _palette) 
	{
		int ysc, xsc, tile, rowAddress;
		// Register 8 is negated so that larger values move the picture right; register 9 scrolls
		// vertically.
		int xs = -gpu_registers[8], ys = gpu_registers[9];
		// With bit 0x40 of register 0 set in SMS mode, the top 16 lines ignore horizontal scroll.
		if (((gpu_registers[0] & 0x40) != 0) && (gpu_current_scanline < 16) && (gpu_mode == MODE_SMS)) 
			xs = 0;
		// The map is 28 rows of 8 lines, so vertical positions wrap at 224.
		ysc = (ys + gpu_current_scanline) % 224;
		xsc = xs >> 3;
		xsc &= 0x1F;
		// Register 2 bits 1-3 pick a 2 KB name table (0x0E gives 0x3800), and each map row is 32
		// two-byte entries, so row ysc/8 starts (ysc/8)*64 bytes in.
		rowAddress = ((gpu_registers[2] & 0x0F & ~1) << 10) + ((ysc & 0xFFF8) << 3);
		ysc &= 0x07;
        
        int xsta, xend;
        int row_base = gpu_current_scanline << 8;
        // When fine scroll m is non-zero, a line is (8-m) pixels of one tile, 31 full tiles and m
        // pixels of another, which is still 256. Example: register 8 = 3 gives xs = -3, start
        // column 31 and m = 5, so the line begins with pixels 5-7 of column 31.
        int xscroll_mod = xs & 7;
        
        if (xscroll_mod != 0) 
        {
            // Map entries are little-endian: bits 0-8 tile, 0x200 horizontal flip, 0x400 vertical
            // flip, 0x800 upper palette half, 0x1000 priority.
            tile = (gpu_ram[rowAddress + (xsc << 1) + 1] << 8) | gpu_ram[rowAddress + (xsc << 1) + 0];
            xsc++; xsc &= 0x1F;
            int offset = getTileCacheOffset(gpu_ram, gpu_tile_cache, gpu_tile_dirty, tile & 0x1FF, ysc, tile & 0x200, tile & 0x0400);
            int paletteOffset = (tile & 0x800) != 0 ? 16 : 0;
            xsta = xscroll_mod;
            xend = 8;
            
            offset += xscroll_mod;
            for (int px = xsta; px < xend; px++) 
            {
                _buffer[row_base++] = _palette[paletteOffset + gpu_tile_cache[offset++]];
            }
        }
        
        int count = 32;
        if (xscroll_mod != 0) count = 31;
        while (count-- != 0)
        {
            tile = ((gpu_ram[ rowAddress + (xsc << 1) + 1 ] << 8) | (gpu_ram[ rowAddress + (xsc << 1) + 0]));
            xsc++; xsc &= 0x1F;
            int offset = getTileCacheOffset(gpu_ram, gpu_tile_cache, gpu_tile_dirty, tile & 0x1FF, ysc, tile & 0x200, tile & 0x0400);
            int paletteOffset = (tile & 0x800) != 0 ? 16 : 0;
        	_buffer[row_base++] = _palette[paletteOffset + gpu_tile_cache[offset++]]; _buffer[row_base++] = _palette[paletteOffset + gpu_tile_cache[offset++]];
        	_buffer[row_base++] = _palette[paletteOffset + gpu_tile_cache[offset++]]; _buffer[row_base++] = _palette[paletteOffset + gpu_tile_cache[offset++]];
        	_buffer[row_base++] = _palette[paletteOffset + gpu_tile_cache[offset++]]; _buffer[row_base++] = _palette[paletteOffset + gpu_tile_cache[offset++]];
        	// The last pixel of the tile leaves offset unchanged because each tile recomputes its
        	// own offset.
        	_buffer[row_base++] = _palette[paletteOffset + gpu_tile_cache[offset++]]; _buffer[row_base++] = _palette[paletteOffset + gpu_tile_cache[offset]];

        }

        if (xscroll_mod != 0)
        {
        	tile = (gpu_ram[rowAddress + ((xsc & 0x1F) << 1) + 1] & 0xFF) << 8 | (gpu_ram[rowAddress + ((xsc & 0x1F) << 1) + 0] & 0xFF);
            int offset = getTileCacheOffset(gpu_ram, gpu_tile_cache, gpu_tile_dirty, tile & 0x1FF, ysc, tile & 0x200, tile & 0x0400);
            int paletteOffset = (tile & 0x800) != 0 ? 16 : 0;
            
            xend = xscroll_mod;
            while (xend-- != 0)
            {
                _buffer[row_base++] = _palette[paletteOffset + gpu_tile_cache[offset++]];
            }
        }
	}
	
	/**
	 * Redraws, on top of the sprites, only tiles with priority bit 0x1000 and only their non-zero
	 * color pixels. Column stepping and scroll handling match drawBackgroundLayer, so the same
	 * pixels line up.
	 */
	private final void drawPriorityBackgroundLayer(final int[] _buffer, int[] _palette)
    {
        int ysc, xsc, tile, rowAddress;
        int xs = -gpu_registers[8], ys = gpu_registers[9];
        if (((gpu_registers[0] & 0x40) != 0) && (gpu_current_scanline < 16) && (gpu_mode == MODE_SMS))
            xs = 0;
        ysc = (ys + gpu_current_scanline) % 224;
        xsc = xs >> 3;
        xsc &= 0x1F;
        rowAddress = ((gpu_registers[2] & 0x0F & ~1) << 10) + ((ysc & 0xFFF8) << 3);
        ysc &= 0x07;
        int xsta, xend;
        int row_base = gpu_current_scanline << 8;
        int xscroll_mod = xs & 7;
        
        if (xscroll_mod != 0)
        {
            tile = (gpu_ram[rowAddress + (xsc << 1) + 1] & 0xFF) << 8 | (gpu_ram[rowAddress + (xsc << 1) + 0] & 0xFF);
            xsc++;
            xsc &= 0x1F;
            if((tile & 0x1000) != 0)
            {
                int offset = getTileCacheOffset(gpu_ram, gpu_tile_cache, gpu_tile_dirty, tile & 0x1FF, ysc, tile & 0x200, tile & 0x0400);
                int paletteOffset = (tile & 0x800) != 0 ? 16 : 0;
                xsta = xscroll_mod;
                xend = 8;
                offset += xscroll_mod;
                for (int px = xsta; px < xend; px++) {
                    if (gpu_tile_cache[offset] != 0)
                        _buffer[row_base] = _palette[paletteOffset + gpu_tile_cache[offset]];
                    row_base++;
                    offset++;
                }
            } else
            {
                // Tiles without priority are skipped but the position still advances, so the
                // following tiles land on the right columns.
                row_base += (8 - xscroll_mod);
            }
        }
        
        int count = 32;
        if (xscroll_mod != 0) count = 31;
        while (count-- != 0)
        {
            tile = ((gpu_ram[ rowAddress + (xsc << 1) + 1] & 0xFF) << 8) | (gpu_ram[ rowAddress + (xsc << 1) + 0] & 0xFF);
            xsc++; xsc &= 0x1F;
            if ( (tile & 0x1000) != 0 ) 
            {
                int offset = getTileCacheOffset(gpu_ram, gpu_tile_cache, gpu_tile_dirty, tile & 0x1FF, ysc, tile & 0x200, tile & 0x0400);
                int paletteOffset = (tile & 0x800) != 0 ? 16 : 0;
                
                if (gpu_tile_cache[offset] != 0) _buffer[row_base] = _palette[paletteOffset + gpu_tile_cache[offset]]; row_base++; offset++;
                if (gpu_tile_cache[offset] != 0) _buffer[row_base] = _palette[paletteOffset + gpu_tile_cache[offset]]; row_base++; offset++;
                if (gpu_tile_cache[offset] != 0) _buffer[row_base] = _palette[paletteOffset + gpu_tile_cache[offset]]; row_base++; offset++;
                if (gpu_tile_cache[offset] != 0) _buffer[row_base] = _palette[paletteOffset + gpu_tile_cache[offset]]; row_base++; offset++;
                if (gpu_tile_cache[offset] != 0) _buffer[row_base] = _palette[paletteOffset + gpu_tile_cache[offset]]; row_base++; offset++;
                if (gpu_tile_cache[offset] != 0) _buffer[row_base] = _palette[paletteOffset + gpu_tile_cache[offset]]; row_base++; offset++;
                if (gpu_tile_cache[offset] != 0) _buffer[row_base] = _palette[paletteOffset + gpu_tile_cache[offset]]; row_base++; offset++;
                if (gpu_tile_cache[offset] != 0) _buffer[row_base] = _palette[paletteOffset + gpu_tile_cache[offset]]; row_base++;
            } else 
                row_base += 8;
        }
        if (xscroll_mod != 0)
        {
            tile = ((gpu_ram[rowAddress + ((xsc & 0x1F) << 1) + 1] & 0xFF) << 8) | (gpu_ram[rowAddress + ((xsc & 0x1F) << 1) + 0] & 0xFF);
            if ((tile & 0x1000) != 0)
            {
                int offset = getTileCacheOffset(gpu_ram, gpu_tile_cache, gpu_tile_dirty, tile & 0x1FF, ysc, tile & 0x200, tile & 0x0400);
                int paletteOffset = (tile & 0x800) != 0 ? 16 : 0;
                xend = xscroll_mod;
                while (xend-- != 0) 
                {
                    if (gpu_tile_cache[offset] != 0) _buffer[row_base] = _palette[paletteOffset + gpu_tile_cache[offset]];
                    row_base++;
                    offset++;
                }
            }
        }
    }
	
	/**
	 * Draws the 8 pixels of one sprite tile row that fall on this scanline, clipped to the window.
	 * Color index 0 is transparent, and colors come from palette entries 16-31.
	 */
	private final void drawSpriteTileRow(final int[] _buffer, int scanline, int oam_xpos, int oam_ypos, int oam_tile, int windowLeft, int windowTop, int windowRight, int windowBottom) 
	{
		// The caller passes only the lines the row covers. The window limits are windowLeft/windowRight
		// for x and windowTop/windowBottom for y.
		if ((scanline < oam_ypos) || (scanline > (oam_ypos+7))) 
			return;
		
		if (((oam_xpos+7) < windowLeft) || ((oam_xpos) >= windowRight)) 
			return;
		
		if (((oam_ypos+7) < windowTop) || ((oam_ypos) >= windowBottom)) 
			return;

		int offset = getTileCacheOffset(gpu_ram, gpu_tile_cache, gpu_tile_dirty, oam_tile, (scanline - oam_ypos) & 0x07, 0, 0);

		int columns = 8, xpos = oam_xpos;

		// A sprite starting left of the window skips its leading cache pixels. Example: xpos = -3
		// with windowLeft 0 skips 3 pixels and draws 5 from column 0.
		if (xpos < windowLeft) {
			offset += (windowLeft - xpos);
			columns = columns - (windowLeft - xpos);
			xpos = windowLeft;
		}

		if ((xpos + columns) > windowRight) 
			columns = (windowRight - xpos);

		while (columns-- != 0) 
		{
			if ((gpu_tile_cache[offset]) != 0)
				_buffer[xpos + (scanline << 8)] = gpu_palette[0x10 + gpu_tile_cache[offset]];
			xpos++;
			offset++;
		}
	}

	private final void drawSprites(final int[] _buffer) 
	{
		int oam_xpos, oam_ypos;
		// Register 5 bits 1-6 place the sprite table on a 256-byte boundary (0x7E gives 0x3F00).
		int list_addr = ((gpu_registers[5] & 0x7E) << 7);
		boolean spriteZoom = (gpu_registers[1] & 0x01) != 0;

		// The Y table holds 64 bytes and is followed at +128 by X/tile pairs. A Y value of 0xD0
		// ends the list. Lower entries are in front, so the list is drawn from its end back to 0.
		int end = 0;
		while (end < 64 && (gpu_ram[list_addr+end] & 0xFF) != 0xD0) end++;
		for (int i = end - 1; i >= 0; i--)
		{
			oam_ypos = gpu_ram[list_addr+i] & 0xFF;
			// Stored Y values are one less than the first line drawn.
			oam_ypos++;
			oam_xpos = gpu_ram[128 + list_addr + (i << 1) + 0] & 0xFF;
			int oam_tile = gpu_ram[128 + list_addr + (i << 1) + 1] & 0xFF;

			// Register 6 bit 0x4 moves sprite tiles to the upper 256 tiles; register 0 bit 0x08
			// shifts all sprites 8 pixels left.
			if ((gpu_registers[6] & 0x4) != 0) oam_tile |= 0x100;
			if ((gpu_registers[0] & 0x08) != 0) oam_xpos -= 8;
			if ((gpu_registers[1] & 0x02) != 0) oam_tile &= 0x1FE;
			if (oam_ypos > 240) oam_ypos = oam_ypos - 256;

			// Tall sprites (register 1 bit 0x02) use an even tile and the next one, stacked 8
			// lines apart.
			if ((gpu_registers[1] & 0x02) != 0) 
			{
				drawSpriteTileRow(_buffer, gpu_current_scanline, oam_xpos, oam_ypos, oam_tile, 0, 0, 256, 192);
				if (spriteZoom) drawSpriteTileRow(_buffer, gpu_current_scanline, oam_xpos+1, oam_ypos, oam_tile, 0, 0, 256, 192);

            	drawSpriteTileRow(_buffer, gpu_current_scanline, oam_xpos, oam_ypos+8, oam_tile+1, 0, 0, 256, 192);
            	if (spriteZoom) drawSpriteTileRow(_buffer, gpu_current_scanline, oam_xpos+1, oam_ypos+8, oam_tile+1, 0, 0, 256, 192);
			} 
            else
			{
				drawSpriteTileRow(_buffer, gpu_current_scanline, oam_xpos, oam_ypos, oam_tile, 0, 0, 256, 192);
			}
			
			if (spriteZoom)	drawSpriteTileRow(_buffer, gpu_current_scanline, oam_xpos+1, oam_ypos, oam_tile, 0, 0, 256, 192);
		}
	}
	
	// ======= Vdp Rendering / Interrupts ======= //
	
	public final int getCurrentScanline() {
		return gpu_current_scanline;
	}

	public final void renderScanline(int y, final boolean drawFrame) 
	{
		// The pixel array is fetched from the driver on every call rather than kept from
		// construction.
		buffer = PotatoDriver.getPixels();
		gpu_current_scanline = y;
		if (gpu_current_scanline <= 0xC0) {
			if (gpu_current_scanline == 0xC0) {
				gpu_status |= 0x80;
				gpu_vint = true;
			}
			if (gpu_hint_scanline == 0) {
				gpu_status |= 0x40;
				gpu_hint = true;
				gpu_hint_scanline = gpu_registers[10];
			} else {
				gpu_hint_scanline--;
			}

			// The interrupt is requested on every such line while a line interrupt is pending and
			// bit 0x10 of register 0 enables it, until readStatus clears the flag.
			if (gpu_hint) {
				if ((gpu_registers[0] & 0x10) != 0) {
					z80cpu.triggerInterrupt(0xFF);
				}
			}
		} else {
			gpu_hint_scanline = gpu_registers[10];
			if (gpu_vint) {
				if ((gpu_registers[1] & 0x20) != 0) {
					if (gpu_current_scanline < 0xE0) 
						z80cpu.triggerInterrupt(0xFF);
				}
			}
		}

		if (gpu_current_scanline >= 0xC0) return;

		if (drawFrame) {
			// Bit 0x40 of register 1 enables the display; when it is clear, the line's pixels are
			// left as they were.
			if ((gpu_registers[1] & 0x40) != 0) 
			{
				if (gpu_mode == MODE_GG && ((gpu_current_scanline < 24) || (gpu_current_scanline > 167))) return;
				// The order sets depth: background first, sprites over it, then priority tiles
				// over the sprites.
				drawBackgroundLayer(buffer, gpu_palette);
				drawSprites(buffer);
				drawPriorityBackgroundLayer(buffer, gpu_palette);
				
				switch (gpu_mode) {
					case MODE_SMS:
						// Bit 0x20 of register 0 blanks the leftmost 8 pixels of the line to 0.
						if ((gpu_registers[0] & 0x20) != 0) 
						{
							int z = 8, buffer_index = gpu_current_scanline << 8;
							for (; z != 0; z--) 
								buffer[8-z+buffer_index] = 0;
						}
						break;
					case MODE_GG:
						// Game Gear mode blanks 48 pixels on each side, leaving the middle 160
						// columns visible.
						int z = 48, buffer_index = gpu_current_scanline << 8;
						for (; z != 0; z--)
						{
							buffer[48-z+buffer_index] = 0;
							buffer[256-z+buffer_index] = 0;
						}
						break;
				}
			}
		}
	}
}
