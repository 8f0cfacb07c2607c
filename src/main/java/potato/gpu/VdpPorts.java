/*
 * Emulates the port side and scanline renderer of a tile-and-sprite video chip. The CPU reaches it
 * through writeWord, writeByte, readWord and readByte: data-port writes store into vram, cram or
 * vsram and mark palette entries or tiles dirty; control-port writes set registers or build a
 * two-word command, which can start a DMA. renderScanline is called once per line. It updates the
 * interrupt counters, converts dirty CRAM entries, decodes dirty tiles into patternCache on
 * demand, then draws plane B, plane A and sprites, first at low and then at high priority, into
 * the shared frame buffer. saveState and loadState serialize the chip state in one fixed field
 * order.
 */
package potato.gpu;

import java.io.IOException;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.z80.Z80Cpu;
import potato.driver.PotatoDriver;
import potato.driver.PotatoGEN;
import potato.system.Saveable;
import potato.system.StateReader;
import potato.system.StateWriter;

/**
 * Holds every memory, register and derived rendering value in package-visible fields, so the port
 * handlers and the renderers share state directly and no method receives it as an argument.
 */
public final class VdpPorts implements Saveable
{
    /**
     * Video memory as 0x8000 sixteen-bit words; callers index it by byte address shifted right
     * one, so the byte address space covers 64 KiB and an even byte is the high half of its word.
     */
    int[] vram = new int[0x8000];
    /**
     * Colour memory: 64 words indexed by (address & 0x7f) >> 1, each holding three 3-bit colour
     * fields that updatePalette unpacks.
     */
    int[] cram = new int[64];
    /**
     * Vertical scroll words; plane 0 uses even entries and plane 2 odd entries, since callers
     * index it by (offset + plane) >> 1.
     */
    int[] vsram = new int[64];
    /**
     * Register file indexed by the 5-bit register number taken from a control write; writeRegister
     * stores only the low byte of the value.
     */
    int[] registers = new int[32];

    /**
     * True between the first and second word of a two-word command; any data access or status read
     * clears it and so abandons the half-written command.
     */
    boolean controlPending;
    int commandWord;
    /**
     * Bits 0-1 come from the first command word's bits 14-15 and bits 2-5 from the second word's
     * bits 4-7; the low nibble picks the target (1, 3 and 5 write VRAM, CRAM and VSRAM; 0, 4 and 8
     * read them) and bit 5 requests DMA.
     */
    int accessCode;
    /**
     * Byte address of the next data-port access; the low 14 bits come from the first command word
     * and bits 14-15 from the second word, and each data access adds register 15 to it.
     */
    int address;
    /**
     * Keeps address bits 14-15 from the last complete command, so a later first word alone changes
     * only the low 14 bits.
     */
    int addressHigh;

    boolean fifoEmpty;
    boolean fifoFull;

    boolean vIntPending;
    boolean spriteOverflow;
    boolean spriteCollision;
    boolean oddFrame;
    boolean vBlank;
    public boolean hBlank;
    boolean dmaBusy;
    boolean palMode;

    int scanline;
    int hCounter;

    int[] vCounterTable = new int[262];
    /**
     * Maps hCounter to the horizontal counter value: up to 0xe9 it reads unchanged, after that 87
     * less, so 0xea reads 0x93 and 341 reads 254.
     */
    int[] hCounterTable = new int[342];

    /**
     * Host colours packed as blue << 16 | green << 8 | red, rebuilt by updatePalette only for
     * entries flagged in paletteDirty.
     */
    int[] palette = new int[64];
    boolean[] paletteDirty = new boolean[64];
    /**
     * Decoded pixels, one 4-bit colour index per entry: 2048 tiles of 64 entries fill the lower
     * half (0x20000 entries) and decodeTile writes a horizontally mirrored copy of each row into
     * the upper half.
     */
    int[] patternCache = new int[0x80000 >> 1];
    /**
     * One flag per 32-byte tile of VRAM; any VRAM write sets the flag for (byte address & 0xffff)
     * >> 5 and the renderers call decodeTile before reading that tile.
     */
    boolean[] tileDirty = new boolean[2048];


    /**
     * Writes fields in one fixed order that loadState reads back in the same order, so adding or
     * moving a field means changing both methods together; the palette and pattern caches are not
     * written because they can be rebuilt from cram and vram.
     */
    public final void saveState(final StateWriter s) throws IOException {
        s.writeIntArray(vram);
        s.writeIntArray(cram);
        s.writeIntArray(vsram);
        s.writeIntArray(registers);

        s.writeBoolean(controlPending);
        s.writeInt(commandWord);
        s.writeInt(accessCode);
        s.writeInt(address);
        s.writeInt(addressHigh);

        s.writeBoolean(fifoEmpty);
        s.writeBoolean(fifoFull);

        s.writeBoolean(vIntPending);
        s.writeBoolean(spriteOverflow);
        s.writeBoolean(spriteCollision);
        s.writeBoolean(oddFrame);
        s.writeBoolean(vBlank);
        s.writeBoolean(hBlank);
        s.writeBoolean(dmaBusy);
        s.writeBoolean(palMode);

        s.writeInt(scanline);
        s.writeInt(hCounter);

        s.writeIntArray(nameTableBase);
        s.writeIntArray(spriteIndices);

        s.writeInt(planeWidth);
        s.writeInt(planeHeight);
        s.writeInt(cellsPerRow);
        s.writeInt(screenWidth);
        s.writeInt(windowTop);
        s.writeInt(windowBottom);
        s.writeInt(windowLeft);
        s.writeInt(windowRight);
        s.writeInt(spriteTableBase);

        s.writeInt(hIntCounter);

        s.writeInt(interlaceMode);
        s.writeBoolean(doubleResolution);

        s.writeInt(dmaSource);
        s.writeInt(dmaLength);
        s.writeBoolean(fillPending);

        s.writeBoolean(shadowHighlight);
        s.writeBoolean(blurEnabled);
    }

    /**
     * Reads the fields in exactly the order saveState writes them and marks every cached palette
     * entry and tile dirty so the next rendered line rebuilds them from the restored memories.
     */
    public final void loadState(final StateReader s) throws IOException {
        s.readIntArray(vram);
        s.readIntArray(cram);
        s.readIntArray(vsram);
        s.readIntArray(registers);

        controlPending = s.readBoolean();
        commandWord = s.readInt();
        accessCode = s.readInt();
        address = s.readInt();
        addressHigh = s.readInt();

        fifoEmpty = s.readBoolean();
        fifoFull = s.readBoolean();

        vIntPending = s.readBoolean();
        spriteOverflow = s.readBoolean();
        spriteCollision = s.readBoolean();
        oddFrame = s.readBoolean();
        vBlank = s.readBoolean();
        hBlank = s.readBoolean();
        dmaBusy = s.readBoolean();
        palMode = s.readBoolean();

        scanline = s.readInt();
        hCounter = s.readInt();

        // The cached host colours and decoded tiles are not part of the state, so flagging
        // everything dirty is what brings them back in line with the restored cram and vram.
        for (int i = 0; i < paletteDirty.length; i++) paletteDirty[i] = true;
        for (int i = 0; i < tileDirty.length; i++) tileDirty[i] = true;

        s.readIntArray(nameTableBase);
        s.readIntArray(spriteIndices);

        planeWidth = s.readInt();
        planeHeight = s.readInt();
        cellsPerRow = s.readInt();
        screenWidth = s.readInt();
        windowTop = s.readInt();
        windowBottom = s.readInt();
        windowLeft = s.readInt();
        windowRight = s.readInt();
        spriteTableBase = s.readInt();

        hIntCounter = s.readInt();

        interlaceMode = s.readInt();
        doubleResolution = s.readBoolean();

        dmaSource = s.readInt();
        dmaLength = s.readInt();
        fillPending = s.readBoolean();
        shadowHighlight = s.readBoolean();
        blurEnabled = s.readBoolean();
    }

    /**
     * Register numbers as written in bits 8-12 of a register-write control word.
     */
    final static int REG_MODE1 = 0x00;
    final static int REG_MODE2 = 0x01;
    final static int REG_PLANE_A_BASE = 0x02;
    final static int REG_WINDOW_BASE = 0x03;
    final static int REG_PLANE_B_BASE = 0x04;
    final static int REG_SPRITE_BASE = 0x05;
    final static int REG_SPRITE_PATTERN = 0x06;
    final static int REG_BACKDROP = 0x07;
    final static int REG_HINT_INTERVAL = 0x0a;
    final static int REG_MODE3 = 0x0b;
    final static int REG_MODE4 = 0x0c;
    final static int REG_HSCROLL_BASE = 0x0d;
    final static int REG_AUTO_INCREMENT = 0x0f;
    final static int REG_PLANE_SIZE = 0x10;
    final static int REG_WINDOW_H = 0x11;
    final static int REG_WINDOW_V = 0x12;

    final static int PLANE_B_TABLE = 0x04;
    final static int PLANE_A_TABLE = 0x02;

    /**
     * Cell count of the narrow 256-pixel mode; the wide mode uses 40 cells, or 320 pixels.
     */
    final static int CELLS_NARROW = 32;
    final static int PLANE_CELLS_16 = 16;

    /**
     * Values of register 11 bit 2 as tested by readVScroll: one scroll value for the whole plane
     * or one per two-cell column.
     */
    final static int VSCROLL_FULL_SCREEN = 0;
    final static int VSCROLL_COLUMNS = 1;

    /**
     * One sprite row's colour indices, at most four cells of eight pixels, filled before clipping
     * and drawing.
     */
    int[] rowPixels = new int[33];
    /**
     * Holds a narrow line stretched to 320 pixels before it is copied back over the frame buffer
     * line.
     */
    int[] scaleBuffer = new int[320];
    /**
     * One line of window pixels, 320 entries, built cell by cell before the visible span is copied
     * out.
     */
    int[] windowLine = new int[320];

    /**
     * Frame buffer of 320 pixels per line; renderScanline reassigns it from
     * PotatoDriver.getPixels() on each rendered line.
     */
    static int[] frameBuffer;

    // name table base of each plane, indexed by plane (0 and 2)
    int[] nameTableBase = new int[4];
    /**
     * VRAM word addresses of the sprites found on the current line with the requested priority,
     * filled by the link-list walk and drained in reverse.
     */
    int[] spriteIndices = new int[128];

    /**
     * Plane size in cells, taken from planeWidthTable and planeHeightTable; both are powers of two
     * so size - 1 serves as a wrap mask.
     */
    int planeWidth;
    int planeHeight;

    /**
     * Offset into patternCache for [hFlip][vFlip][row]: hFlip selects the mirrored upper half and
     * vFlip reverses the row, so hFlip 1, vFlip 1, row 2 gives 0x20000 + (5 << 3) = 0x20028.
     */
    int[][][] cellOffsets8 = new int[2][2][8];
    /**
     * Same as cellOffsets8 for 16-row tile pairs; because tiles sit 64 entries apart, rows 8-15
     * land in the second tile of the pair.
     */
    int[][][] cellOffsets16 = new int[2][2][16];
    /**
     * Cells per line, 32 or 40, and the matching width in pixels.
     */
    int cellsPerRow, screenWidth;
    /**
     * Window bounds: top and bottom in lines, left and right in pixels; a bottom of 0 switches the
     * window off in every renderer.
     */
    int windowTop, windowBottom;
    int windowLeft, windowRight;
    /**
     * Word index in vram of the first sprite table entry.
     */
    int spriteTableBase;

    Z80Cpu z80;
    M68kCpu m68k;
    PotatoGEN memoryBus;
    /**
     * Counts down once per visible line; when it reaches zero the horizontal interrupt fires and
     * the counter reloads from register 10.
     */
    int hIntCounter;

    /**
     * Register 12 bits 1-2; value 3 switches on doubleResolution, which routes rendering to the
     * interlaced methods.
     */
    int interlaceMode = 0;
    /**
     * Byte address for the current DMA: a bus address for bus copies, a VRAM address for VRAM
     * copies.
     */
    int dmaSource = 0;
    /**
     * Set by the fill DMA mode; the next data-port write is consumed as fill data by dmaFill
     * instead of being stored.
     */
    boolean fillPending = false;
    /**
     * Transfer units still to move; every DMA loop runs until it reaches zero.
     */
    int dmaLength = 0;
    boolean shadowHighlight = false;
    public boolean blurEnabled = false;

    /**
     * Plane size codes 0-3 mapped to cells; codes 1 and 2 both give 64.
     */
    int[] planeWidthTable = new int[4];
    int[] planeHeightTable = new int[4];
    boolean doubleResolution = false;

    /**
     * Calls reset so the counter tables, plane size tables and cell offset tables are built before
     * any port access or render uses them.
     */
    public VdpPorts(final int[] frameBuffer, final Z80Cpu z80, final M68kCpu m68k, final PotatoGEN memoryBus) {
        this.frameBuffer = frameBuffer;
        this.m68k = m68k;
        this.memoryBus = memoryBus;
        reset();
    }


    public final void setBlurEnabled(final boolean enable) {
        this.blurEnabled = enable;
    }

    /**
     * Only affects bit 2 of the status word returned by readStatus.
     */
    public final void setHBlank(final boolean hBlank) {
        this.hBlank = hBlank;
    }

    /**
     * Returns every memory, register and flag to zero, builds the lookup tables and selects
     * 40-cell mode with a disabled window.
     */
    private void reset() {
        for (int i = 0; i < vram.length; i++) vram[i] = 0;
        for (int i = 0; i < cram.length; i++) cram[i] = 0;
        for (int i = 0; i < vsram.length; i++) vsram[i] = 0;
        for (int i = 0; i < registers.length; i++) registers[i] = 0;

        controlPending = false;
        commandWord = 0;
        accessCode = 0;
        address = 0;
        addressHigh = 0;

        fifoEmpty = true;
        fifoFull = false;

        vIntPending = false;
        spriteOverflow = false;
        spriteCollision = false;
        oddFrame = false;
        vBlank = false;
        hBlank = false;
        dmaBusy = false;
        palMode = false;

        scanline = 0;
        hCounter = 0;

        for (int i = 0; i <= 0xea; i++) vCounterTable[i] = i;

        for (int i = 0xea + 1; i < vCounterTable.length; i++) vCounterTable[i] = i - 6;

        // The horizontal counter table jumps back by 87 after 0xe9, giving 254 at the last of its
        // 342 positions.
        for (int i = 0; i <= 0xe9; i++) hCounterTable[i] = i;

        for (int i = 0xe9 + 1; i < hCounterTable.length; i++) hCounterTable[i] = i - 87;

        // Clearing the dirty flags is consistent here because cram, vram, palette and patternCache
        // are all zero at this point.
        for (int i = 0; i < cram.length; i++) paletteDirty[i] = false;

        for (int i = 0; i < patternCache.length; i++) patternCache[i] = 0;

        for (int i = 0; i < tileDirty.length; i++) tileDirty[i] = false;

        dmaSource = 0;
        dmaLength = 0;
        fillPending = false;

        // The size tables must be filled before planeWidth and planeHeight are looked up from them
        // a few lines below.
        planeWidthTable[0] = 32;
        planeWidthTable[1] = 64;
        planeWidthTable[2] = 64;
        planeWidthTable[3] = 128;
        planeHeightTable[0] = 32;
        planeHeightTable[1] = 64;
        planeHeightTable[2] = 64;
        planeHeightTable[3] = 128;

        nameTableBase[0] = 0;
        nameTableBase[2] = 0;

        planeWidth = planeWidthTable[0];
        planeHeight = planeHeightTable[0];
        windowTop = 0;
        windowBottom = 0;
        windowLeft = 0;
        // With windowBottom at 0 the renderers skip the window, so the 320-pixel right bound has
        // no visible effect until register 18 is written.
        windowRight = 320;
        spriteTableBase = 0;
        hIntCounter = 0;

        cellsPerRow = 40;
        screenWidth = cellsPerRow << 3;
        shadowHighlight = false;

        // For each row, direction and flip combination, precompute where that row starts in
        // patternCache so the draw loops only add a tile base and a column.
        for (int offset = 0; offset < 8; offset++)
            for (int hf = 0; hf < 2; hf++)
                for (int vf = 0; vf < 2; vf++)
                    cellOffsets8[hf][vf][offset] = (hf != 0 ? (patternCache.length >> 1) : 0) +
                            ((vf != 0 ? (7 - offset) : offset) << 3);

        for (int offset = 0; offset < 16; offset++)
            for (int hf = 0; hf < 2; hf++)
                for (int vf = 0; vf < 2; vf++)
                    cellOffsets16[hf][vf][offset] = (hf != 0 ? (patternCache.length >> 1) : 0) +
                            ((vf != 0 ? (15 - offset) : offset) << 3);
    }

    /**
     * Converts each dirty CRAM word: every 3-bit channel is shifted left five and, if nonzero,
     * gets its low five bits set, so 7 becomes 0xff, 1 becomes 0x3f and 0 stays 0; CRAM 0x0002
     * therefore gives 0x3f0000.
     */
    private void updatePalette() {

        int i;
        for (i = 0; i < 64; i++) {

            if (!paletteDirty[i]) continue;

            final int color = cram[i];

            int blue = (color >> 1) & 0x7;
            int green = (color >> 5) & 0x7;
            int red = (color >> 9) & 0x7;

            blue <<= 5;
            green <<= 5;
            red <<= 5;

            if (blue != 0) blue |= 0x1f;
            if (green != 0) green |= 0x1f;
            if (red != 0) red |= 0x1f;

            palette[i] = (blue << 16) | (green << 8) | (red);

            paletteDirty[i] =    false;
        }
    }

    /**
     * Unpacks tile t from VRAM, two words per row and four pixels per word with the first pixel in
     * the top nibble, into 64 cache entries at t * 64, plus a mirrored row in the upper half; tile
     * 3 reads words from 48 and writes entries from 192.
     */
    private void decodeTile( int t )
    {
        int dst = t << 6;
        int src = (t << 2) << 3 >> 1;

        // the upper half of the cache holds every row mirrored, for horizontal flips
        final int half = (patternCache.length >> 1);

        for (int y = 0; y < 8; y++)
        {
            int n = vram[ src++ ];

            patternCache[ dst + 0 ] = patternCache[ dst + 7 + half ] = (n >> 12) & 0xf;
            patternCache[ dst + 1 ] = patternCache[ dst + 6 + half ] = (n >> 8) & 0xf;
            patternCache[ dst + 2 ] = patternCache[ dst + 5 + half ] = (n >> 4) & 0xf;
            patternCache[ dst + 3 ] = patternCache[ dst + 4 + half ] = (n >> 0) & 0xf;

            n = vram[ src++ ];

            patternCache[ dst + 4 ] = patternCache[ dst + 3 + half ] = (n >> 12) & 0xf;
            patternCache[ dst + 5 ] = patternCache[ dst + 2 + half ] = (n >> 8) & 0xf;
            patternCache[ dst + 6 ] = patternCache[ dst + 1 + half ] = (n >> 4) & 0xf;
            patternCache[ dst + 7 ] = patternCache[ dst + 0 + half ] = (n >> 0) & 0xf;

            dst += 8;
        }

        tileDirty[ t ] = false;
    }

    /**
     * Stores the low byte of a register write and updates the values derived from it; clearing
     * accessCode and address discards any data-port target set by an earlier command.
     */
    private void writeRegister( int reg, int value )
    {
        accessCode = 0;
        address = 0;

        registers[ reg ] = value;

        switch (reg) {
            case REG_MODE4:

                // Bit 0 or bit 7 selects 40 cells, otherwise 32; screenWidth follows at eight
                // pixels per cell.
                if ((value & 0x1) != 0 || (value & 0x80) != 0)
                    cellsPerRow = 40;
                else
                    cellsPerRow = CELLS_NARROW;

                screenWidth = cellsPerRow << 3;
                shadowHighlight = (value & 0x08) != 0;
                interlaceMode = (value >> 1) & 3;
                doubleResolution = interlaceMode == 3;

                break;

            case REG_PLANE_A_BASE:

                // Bits 3-5 pick an 8 KiB block: value 0x30 gives byte address 0xc000, stored as
                // word index 0x6000.
                nameTableBase[0] = (((value & 0x38) << 10) >> 1);
                break;

            case REG_PLANE_B_BASE:

                // Bits 0-2 pick an 8 KiB block: value 7 gives byte address 0xe000, or word index
                // 0x7000.
                nameTableBase[2] = (((value & 0x07) << 13) >> 1);
                break;

            case REG_SPRITE_BASE:

                // Bits 0-6 pick a 512-byte block: value 0x78 gives byte address 0xf000, or word
                // index 0x7800.
                spriteTableBase = (((value & 0x7f) << 9) >> 1);

                break;

            case REG_PLANE_SIZE:

                // Width code in bits 0-1 and height code in bits 4-5, each mapped through the size
                // tables.
                planeWidth = planeWidthTable[ value & 0x3 ];
                planeHeight = planeHeightTable[ (value >> 4) & 0x3 ];

                break;

            case REG_WINDOW_H:

                // Bit 7 set puts the window from the left edge to (value & 0x1f) * 16 pixels, so
                // 0x85 covers 0-80; clear puts it from that point to the current right edge.
                if ((value & 0x80) != 0) {

                    windowLeft = 0;
                    windowRight = ((value & 0x1f) << 4);

                } else {
                    windowLeft = ((value & 0x1f) << 4);
                    windowRight = cellsPerRow << 3;

                }
                break;

            case REG_WINDOW_V:
                if ((value & 0x80) == 0) {
                    windowTop = 0;
                    windowBottom = ((value & 0x1f) << 3);
                } else {
                    windowTop = ((value & 0x1f) << 3);
                    windowBottom = 224;
                }
                break;
        }
    }

    /**
     * Packs the flags into bits 0-9 of the status word; reading it also cancels a half-written
     * command.
     */
    private int readStatus()
    {
        controlPending = false;

        int value = 0;

        value |= (fifoEmpty ? 0x200 : 0);
        value |= (fifoFull ? 0x100 : 0);
        value |= (vIntPending ? 0x80 : 0);
        value |= (spriteOverflow ? 0x40 : 0);
        value |= (spriteCollision ? 0x20 : 0);
        value |= (oddFrame ? 0x10 : 0);
        value |= (vBlank ? 0x08 : 0);
        value |= (hBlank ? 0x04 : 0);
        value |= (dmaBusy ? 0x02 : 0);
        value |= (palMode ? 0x01 : 0);

        return value;
    }

    /**
     * Copies dmaLength words from the bus into the memory picked by the access code, advancing the
     * target address by register 15 after each word and the source by two bytes.
     */
    private void dmaFromBus()
    {
        // Register 21 fills source bits 1-8, register 22 bits 9-16 and register 23 bits 17-23; the
        // mask keeps an even 24-bit byte address.
        dmaSource = ((registers[23] & 0x7f) << 17) | (registers[22] << 9) | (registers[21] << 1);

        dmaSource &= 0xFFFFFE;

        int stride = registers[REG_AUTO_INCREMENT] & 0xff;

        switch (accessCode & 0xf)
        {
            case 1:  // vram

                while (dmaLength != 0)
                {
                    int w = memoryBus.readWord( dmaSource );

                    dmaSource += 2;

                    // An odd target address swaps the word's bytes, as writeData does for the data
                    // port.
                    if ((address & 1) != 0) w = ((w & 0xff00) >> 8) | ((w & 0xff) << 8);

                    vram[ (address & 0xffff) >> 1 ] = w;

                    tileDirty[ (address & 0xffff) >> 5 ] = true;

                    address += stride;
                    dmaLength--;
                }
                break;

            case 3:  // cram
                while (dmaLength != 0)
                {
                    final int w = memoryBus.readWord( dmaSource );
                    dmaSource += 2;

                    cram[ (address & 0x7f) >> 1 ] = w;
                    paletteDirty[ (address & 0x7f) >> 1 ] = true;

                    address += stride;

                    // Stops once the address passes the 128-byte CRAM, before the count is
                    // decremented, so dmaLength still holds the words not copied.
                    if (address > 0x7f) break;

                    dmaLength--;
                }

                break;

            case 5:  // vsram

                while (dmaLength != 0) {
                    int w = memoryBus.readWord( dmaSource );
                    dmaSource += 2;

                    // The target index is masked to 64 entries, so a long transfer wraps inside
                    // VSRAM rather than leaving it.
                    vsram[ (address & 0x7f) >> 1 ] = w;
                    address += stride;
                    dmaLength--;
                }
                break;
        }
    }

    /**
     * Writes the low byte of data at the current address, then writes the high byte dmaLength
     * times starting at that same word and stepping by register 15; at even address 0x100 with
     * data 0x12ab the first step makes the word's high byte 0xab and the loop then sets its low
     * byte to 0x12.
     */
    private void dmaFill( int data )
    {
        final int stride = registers[REG_AUTO_INCREMENT] & 0xff;

        if ((address & 1) != 0)
            vram[ (address >> 1) & 0x7fff ] = (vram[(address >> 1) & 0x7fff] & 0xff00) | ((data >> 0) & 0xff);
        else
            vram[ (address >> 1) & 0x7fff ] = (vram[(address >> 1) & 0x7fff] & 0x00ff) | (((data >> 0) & 0xff) << 8);
        tileDirty[ (address & 0xffff) >> 5 ] = true;

        while (dmaLength != 0)
        {
            if ((address & 1) != 0)
                vram[ (address >> 1) & 0x7fff ] = (vram[ (address >> 1) & 0x7fff ] & 0x00ff) | (((data >> 8) & 0xff) << 8);
            else
                vram[ (address >> 1) & 0x7fff ] = (vram[ (address >> 1) & 0x7fff ] & 0xff00) | ((data >> 8) & 0xff);
            tileDirty[ (address & 0xffff) >> 5 ] = true;

            address += stride;

            dmaLength--;
        }

        fillPending = false;
    }

    /**
     * Copies dmaLength bytes inside VRAM one byte at a time; source and target both step by one
     * byte regardless of register 15, and an even byte address is the word's high half.
     */
    private void dmaVramCopy() {

        while (dmaLength != 0) {

            int d;

            if ((dmaSource & 1) != 0) {
                d = (vram[(dmaSource >> 1) & 0x7fff] & 0x00ff);
            } else {
                d = (vram[(dmaSource >> 1) & 0x7fff] & 0xff00) >> 8;
            }

            if ((address & 1) != 0) {
                vram[(address >> 1) & 0x7fff] = (vram[(address >> 1) & 0x7fff] & 0xff00) | d;
            } else {
                vram[(address >> 1) & 0x7fff] = (vram[(address >> 1) & 0x7fff] & 0x00ff) | (d << 8);
            }
            tileDirty[(address & 0xffff) >> 5] = true;

            dmaLength--;
            dmaSource++;
            address++;
        }

    }

    /**
     * DMA runs only with register 1 bit 4 set. Length is registers 20:19 in words, and 0 means
     * 0xffff. The source is a byte address from registers 23:22:21 shifted left one, so 0x01,
     * 0x80, 0x00 give 0x30000. Register 23 bits 6-7 pick the mode: 0 and 1 copy from the bus (bit
     * 6 stays in the address), 2 arms a fill for the next data write, and 3 copies within VRAM
     * from the byte address in registers 22:21, unshifted. Copies run to completion before this
     * returns.
     */
    private void startDma()
    {
        if (((registers[REG_MODE2] >> 4) & 1) == 0) return;

        // Length is counted in words; registers 19 and 20 give its low and high byte.
        dmaLength  = registers[19];
        dmaLength += (registers[20] << 8);

        if (dmaLength == 0) dmaLength = 0xffff;

        dmaSource = ((registers[23] & 0x7f) << 17) | (registers[22] << 9) | (registers[21] << 1);

        dmaSource &= 0xfffffe;

        // Register values are bytes, so the shift leaves 0-3 and every case of the mode is
        // covered.
        switch (registers[23] >> 6) {
            case 0:
            case 1:

                dmaFromBus();

                break;

            case 2:

                // The fill keeps dmaLength and the current address until writeData passes the next
                // data word to dmaFill.
                fillPending = true;

                break;

            case 3:

                // VRAM copy reuses the length but takes its source from registers 22:21 as a byte
                // address, replacing the bus address just built.
                dmaSource = (registers[22] << 8) | registers[21];
                dmaVramCopy();
                break;
        }

    }

    /**
     * First words whose top two bits are 10 write a register at once; any other first word starts
     * a command, and the second word completes accessCode and address and may start DMA. For
     * example 0x4000 then 0x0080 gives accessCode 0x21 at address 0, a DMA into VRAM, while 0xc000
     * then 0x0000 selects CRAM writes at address 0.
     */
    private void writeControl( int value )
    {
        if (controlPending)
        {
            // The OR puts the second word in the low half, below the first word already shifted up
            // 16.
            commandWord |= value;
            controlPending = false;

            accessCode = (accessCode & 0x3) | ((value & 0xf0) >> 2);
            address    = (address    & 0x3fff) | ((value & 3) << 14);

            // Saved so the next first word keeps these top two address bits.
            addressHigh = address & 0xc000;

            if ((accessCode & 0x20) != 0)
            {
                startDma();
            }
        }
        else {
            // Register number is in bits 8-12 and value in bits 0-7, so 0x8174 writes 0x74 to
            // register 1.
            if ((value & 0xc000) == 0x8000) // register write
            {
                writeRegister((value >> 8) & 0x1f, value & 0xff);
                return;
            }

            commandWord = value << 16;
            controlPending = true;

            // Keeps bits 2-5 from the last second word and replaces bits 0-1 from this word's top
            // two bits.
            accessCode = (accessCode & 0x3c) | (value >> 14);
            address    = (addressHigh & 0xc000) | (value & 0x3fff);
        }
    }

    /**
     * Returns the word at address from the memory picked by codes 0, 4 or 8, or 0xffff for any
     * other code; the address advances by register 15 in every case.
     */
    private int readData()
    {
        controlPending = false;
        int result = 0xffff;

        switch (accessCode & 0xf)
        {
            case 0x0: result = vram[ (address & 0xffff) >> 1 ];
                break;
            case 0x4: result = vsram[ (address & 0x7f) >> 1 ];
                break;
            case 0x8: result = cram[ (address & 0x7f) >> 1 ];
                break;
            default:
                System.out.println( "GPU: Read from data port, unknown location 0x" + Integer.toHexString( accessCode ) );
                break;
        }

        address += registers[REG_AUTO_INCREMENT] & 0xff;
        return result;
    }

    /**
     * Full-screen mode uses the plane's single entry; column mode indexes by (cell & 7) * 4 +
     * plane in bytes, so cell 3 of plane 2 gives entry 7.
     */
    private int readVScroll( int plane, final int cell) {

        switch ((registers[REG_MODE3] >> 2) & 1) {
            case VSCROLL_FULL_SCREEN:
                return vsram[ plane >> 1 ];
            case VSCROLL_COLUMNS:
                return vsram[ ((cell & 0x7) * 4 + plane) >> 1 ];
        }
        return 0;
    }

    private int readHScroll( int plane, final int line )
    {
        int base = (registers[ REG_HSCROLL_BASE ] & 0x3f) << 10;

        switch (registers[REG_MODE3] & 3)
        {
            case 0:
                return vram[ base + plane >> 1 ];
            case 1:
                return vram[ base + (((line & 0x7) * 4) + plane) >> 1 ];
            case 2:
                return vram[ base + (((line & ~0x7) * 4) + plane) >> 1 ];
            case 3:
                return vram[ base + ((line * 4) + plane) >> 1 ];
        }

        return 0;
    }

    /**
     * Stores a data-port word at address in the memory picked by the access code, or hands it to
     * dmaFill when a fill is armed; the address advances by register 15 after every store,
     * whatever the code.
     */
    private void writeData( int value )
    {
        controlPending = false;

        if (fillPending)
        {
            dmaFill( value );
            return;
        }

        switch (accessCode & 0xf)
        {
            case 1:  // vram

                if ((address & 1) != 0)
                {
                    // An odd address swaps the bytes, so the byte written lands in the half that
                    // matches the odd byte position.
                    value = ((value & 0xff00) >> 8) | ((value & 0x00ff) << 8);
                }

                vram[ (address & 0xffff) >> 1 ] = value;
                tileDirty[ (address & 0xffff) >> 5 ] = true;

                break;

            case 3:
                cram[ (address & 0x7f) >> 1  ] = value;
                paletteDirty[(address & 0x7f) >> 1 ] = true;

                break;

            case 5:
                vsram[ (address & 0x7f) >> 1 ] = value;

                break;
        }

        address += registers[REG_AUTO_INCREMENT] & 0xff;
    }

    /**
     * Copies the byte into both halves of a word and aligns the address, so value 0x5a is written
     * as 0x5a5a.
     */
    public final void writeByte( final int address, final int value ) {

        writeWord(address & 0x1ffffe, (value << 8) | value);
    }

    public final void writeWord( final int address, final int value ) {

        // Byte offsets 0-3 reach the data port and 4-7 the control port; other offsets are
        // ignored.
        final int port = address & 0x1fffff;

        switch (port >> 1) {
            case 0x00:
            case 0x01:
                writeData(value);
                break;

            case 0x02:
            case 0x03:
                writeControl(value);
                break;
        }
    }

    /**
     * Reads the whole word and returns its high byte for an even address and its low byte for an
     * odd one.
     */
    public final int readByte( final int address ) {

        final int result = readWord(address & 0x1ffffe);
        if ((address & 1) != 0) return result & 0x00ff;
        return (result & 0xff00) >> 8;
    }

    public final int readWord( final int address ) {
        final int port = address & 0x1fffff;

        switch (port >> 1) {
            case 0x00:
            case 0x01:
                return readData();

            case 0x02:
            case 0x03:
                return readStatus();

            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
                // Offsets 8-15 return the vertical counter in the high byte and the horizontal
                // counter in the low byte.
                return (vCounterTable[ scanline ] << 8) | hCounterTable[ hCounter ];
        }

        return 0xffff;
    }

    /**
     * Draws one plane's pixels of the given priority onto the line starting at frame buffer offset
     * line; plane 0 is A and plane 2 is B. Pixels with colour index 0 are skipped so earlier
     * layers show through, and plane A leaves window pixels to drawWindow. h starts at 1024 minus
     * the 10-bit scroll, so a scroll of 5 shows plane x 251 (with a 32-cell plane) at screen x 0
     * and plane x 0 at screen x 5.
     */
    private void drawPlane(final int plane, final int line, final int priority) {
        final int[][][] cellOffsets = this.cellOffsets8;
        final int base     = nameTableBase[plane];
        final int planeW   = planeWidth;
        final int planeH   = planeHeight;
        final int cells    = cellsPerRow;
        final int wMask    = planeW - 1;
        final int hMask    = planeH - 1;
        final boolean columnScroll = (registers[ REG_MODE3 ] & 4) != 0;
        final int yScroll  = columnScroll ? 0 : vsram[ plane >> 1 ];
        int x        = line;
        int h        =  1024 - (readHScroll( plane, scanline) & 0x3ff);
        final int maxX     = cells << 3;
        // The window replaces only plane A, and only on lines between windowTop and windowBottom.
        final boolean windowPlane = (windowBottom != 0 && windowTop < 224 && scanline >= windowTop && scanline < windowBottom && plane == 0 );
        int x1 = windowLeft;
        int x2 = windowRight;
        int cellPriority = 0, patternOffset = 0, paletteBase = 0;

        // A left bound at or past a full-width right bound means the window covers the whole line;
        // register 17 value 0x14 gives left 320 and right 320, so x1 becomes 0.
        if (x1 >= x2 && (x2 == 256 || x2 == 320))
            x1 = 0;

        if (columnScroll) {
            // vertical scroll is taken per two-cell column
            for (int i = 0; i < maxX; i++, x++, h++) {
                final int xx = (h >> 3) & wMask;
                // Each 16-pixel column has its own VSRAM pair; pixel 37 of plane 2 reads entry ((2
                // << 2) + 2) >> 1 = 5.
                final int y = scanline + (vsram[ (((i >> 4) << 2) + plane) >> 1 ] & 0x7ff);
                final int yy = (y >> 3) & hMask;
                final int nn = vram[ (base + xx + yy * planeW) & 0x7fff ];
                // Name table entry: bit 15 priority, bits 13-14 palette line, bit 12 vertical
                // flip, bit 11 horizontal flip, bits 0-10 tile number.
                final int entryPriority = nn >> 15;
                final int palIndex = nn >> 13 & 3;
                final int vFlip = (nn & 0x1000) >> 12;
                final int hFlip = (nn & 0x0800) >> 11;
                final int tile = nn & 0x7ff;

                if ((i < x1 || i >= x2 || !windowPlane) && priority == entryPriority) {
                    if (tileDirty[ tile ]) decodeTile(tile);
                    // The row within the tile comes from y & 7 through the flip table and the
                    // column from h & 7; the mirrored half of the cache already handles horizontal
                    // flips.
                    final int rowOff = (tile << 6) + cellOffsets[hFlip][vFlip][y & 7];
                    final int palBase = palIndex << 4;
                    final int pix = rowOff + (h & 0x7);

                    if (patternCache[pix] != 0) {
                        frameBuffer[x] = palette[palBase + patternCache[pix]];
                    }
                }
            }
        } else if (!shadowHighlight) {
            // Without column scroll the vertical position, and so the name table row, is the same
            // for every pixel of the line.
            final int y = scanline + (yScroll & 0x7ff);
            final int index = base + ((y >> 3) & hMask) * planeW;

            for (int i = 0; i < maxX; i++, x++, h++) {
                // The entry is fetched only at a cell boundary or the first pixel, and
                // cellPriority, patternOffset and paletteBase carry over the cell's eight pixels. On
                // a priority mismatch patternOffset keeps an old value, but the test below skips
                // drawing.
                if ((h & 0x7) == 0 || i == 0) {
                    final int nn = vram[ (index + ((h >> 3) & wMask)) & 0x7fff ];
                    cellPriority = nn >> 15;
                    final int palIndex = nn >> 13 & 3;
                    final int vFlip = (nn & 0x1000) >> 12;
                    final int hFlip = (nn & 0x0800) >> 11;
                    final int tile = nn & 0x7ff;
                    if (priority == cellPriority)
                    {
                        if (tileDirty[ tile ]) decodeTile(tile);
                        patternOffset = (tile << 6) + cellOffsets[hFlip][vFlip][y & 7];
                        paletteBase = palIndex << 4;
                    }
                }
                if ((i < x1 || i >= x2 || !windowPlane) && priority == cellPriority && patternCache[patternOffset + (h & 0x7)] != 0)
                    frameBuffer[x] = this.palette[paletteBase + this.patternCache[patternOffset + (h & 0x7)]];
            }
        } else {
            // Draws the same way as the branch above; shadow and highlight take effect only when
            // sprites are drawn.
            final int y = scanline + (yScroll & 0x7ff);
            final int index = base + ((y >> 3) & hMask) * planeW;

            for (int i = 0; i < maxX; i++, x++, h++) {
                if ((h & 0x7) == 0 || i == 0) {
                    final int nn = vram[ (index + ((h >> 3) & wMask)) & 0x7fff ];
                    cellPriority = nn >> 15;
                    final int palIndex = nn >> 13 & 3;
                    final int vFlip = (nn & 0x1000) >> 12;
                    final int hFlip = (nn & 0x0800) >> 11;
                    final int tile = nn & 0x7ff;

                    if (priority == cellPriority) {
                        if (tileDirty[ tile ]) decodeTile(tile);

                        patternOffset = (tile << 6) + cellOffsets[hFlip][vFlip][y & 7];
                        paletteBase = palIndex << 4;
                    }
                }
                if ((i < x1 || i >= x2 || !windowPlane) && priority == cellPriority) {
                    if (patternCache[patternOffset + (h & 0x7)] != 0) {
                        frameBuffer[x] = this.palette[paletteBase + patternCache[patternOffset + (h & 0x7)]];
                    }
                }
            }
        }
        // The window is drawn after the plane in the same priority pass, so it covers plane A's
        // pixels within its bounds.
        if (windowPlane) drawWindow(line, priority);
    }

    /**
     * Double-resolution version of drawPlane: each entry names a pair of consecutive tiles forming
     * a 16-row cell, vertical scroll values are halved, and offsetAdjust makes even frames use
     * rows 0, 2, 4 and odd frames rows 1, 3, 5.
     */
    private void drawPlaneInterlaced(final int plane, final int line, final int priority) {

        final int[][][] cellOffsets = this.cellOffsets16;
        final int base     = nameTableBase[plane];
        final int planeW   = planeWidth;
        final int planeH   = planeHeight;
        final int cells    = cellsPerRow;
        final int wMask    = planeW - 1;
        final int hMask    = planeH - 1;
        final boolean columnScroll = (registers[ REG_MODE3 ] & 4) != 0;
        final int yScroll  = columnScroll ? 0 : vsram[ plane >> 1 ];
        int x        = line;
        int h        = 1024 - (readHScroll( plane, scanline ) & 0x3ff);
        final int maxX     = cells << 3;
        final boolean windowPlane = (windowBottom != 0 && windowTop < 224 && scanline >= windowTop && scanline < windowBottom && plane == 0);
        final int x1 = windowLeft;
        final int x2 = windowRight;
        int cellPriority = 0, patternOffset = 0, paletteBase = 0;
        // selects the row of the current field inside a 16-line cell
        final int offsetAdjust = oddFrame ? 1 : 0;

        if (columnScroll) {
            for (int i = 0; i < maxX; i++, x++, h++) {
                final int xx = (h >> 3) & wMask;
                final int y = scanline + ((vsram[ (((i >> 4) << 2) + plane) >> 1 ] & 0x7ff) >> 1);
                final int yy = (y >> 3) & hMask;
                final int nn = vram[ (base + xx + yy * planeW) & 0x7fff ];
                final int entryPriority = nn >> 15;
                final int palIndex = nn >> 13 & 3;
                final int vFlip = (nn & 0x1000) >> 12;
                final int hFlip = (nn & 0x0800) >> 11;
                // Only 10 bits name the pair, so the tile number is doubled to find the first tile
                // of the two.
                final int tile = (nn & 0x3ff) << 1;

                if ((i < x1 || i >= x2 || !windowPlane) && priority == entryPriority) {
                    if (tileDirty[ tile + 0 ]) decodeTile(tile + 0);
                    if (tileDirty[ tile + 1 ]) decodeTile(tile + 1);
                    // With y & 7 at 3 on an odd frame, row 7 of 16 stays in the first tile; row 9
                    // would land at offset 72, row 1 of the second tile.
                    final int rowOff = (tile << 6) + cellOffsets[hFlip][vFlip][((y & 0x7) << 1) + offsetAdjust];
                    final int palBase = palIndex << 4;
                    final int pix = rowOff + (h & 0x7);

                    if (patternCache[pix] != 0)
                        frameBuffer[x] = (this.palette[palBase + patternCache[pix]]);
                }
            }
        } else if (!shadowHighlight) {
            final int y = scanline + ((yScroll & 0x7ff) >> 1);
            final int index = base + ((y >> 3) & hMask) * planeW;

            for (int i = 0; i < maxX; i++, x++, h++) {
                if ((h & 0x7) == 0 || i == 0) {
                    final int nn = vram[ (index + ((h >> 3) & wMask)) & 0x7fff ];
                    cellPriority = nn >> 15;
                    final int palIndex = nn >> 13 & 3;
                    final int vFlip = (nn & 0x1000) >> 12;
                    final int hFlip = (nn & 0x0800) >> 11;
                    final int tile = (nn & 0x3ff) << 1;
                    if (priority == cellPriority) {
                        if (tileDirty[ tile + 0 ]) decodeTile(tile + 0);
                        if (tileDirty[ tile + 1 ]) decodeTile(tile + 1);
                        patternOffset = (tile << 6) + cellOffsets[hFlip][vFlip][((y & 0x7) << 1) + offsetAdjust];
                        paletteBase = palIndex << 4;
                    }
                }
                if ((i < x1 || i >= x2 || !windowPlane) && priority == cellPriority && patternCache[patternOffset + (h & 0x7)] != 0)
                    frameBuffer[x] = (palette[paletteBase + this.patternCache[patternOffset + (h & 0x7)]]);
            }
        } else {
            final int y = scanline + ((yScroll & 0x7ff) >> 1);
            final int index = base + ((y >> 3) & hMask) * planeW;

            for (int i = 0; i < maxX; i++, x++, h++) {
                if ((h & 0x7) == 0 || i == 0) {
                    final int nn = vram[ (index + ((h >> 3) & wMask)) & 0x7fff ];
                    cellPriority = nn >> 15;
                    final int palIndex = nn >> 13 & 3;
                    final int vFlip = (nn & 0x1000) >> 12;
                    final int hFlip = (nn & 0x0800) >> 11;
                    final int tile = (nn & 0x3ff) << 1;
                    if (priority == cellPriority) {
                        if (tileDirty[ tile + 0 ]) decodeTile(tile + 0);
                        if (tileDirty[ tile + 1 ]) decodeTile(tile + 1);
                        patternOffset = (tile << 6) + cellOffsets[hFlip][vFlip][((y & 0x7) << 1) + offsetAdjust];
                        paletteBase = palIndex << 4;
                    }
                }
                if ((i < x1 || i >= x2 || !windowPlane) && priority == cellPriority && patternCache[patternOffset + (h & 0x7)] != 0)
                    frameBuffer[x] = (palette[paletteBase + this.patternCache[patternOffset + (h & 0x7)]]);
            }
        }
        if (windowPlane) drawWindowInterlaced(line, priority);
    }

    /**
     * Renders one line of the window layer at the given priority into windowLine, marking
     * transparent or other-priority pixels, then copies the visible span between x1 and x2 onto
     * the frame buffer.
     */
    private void drawWindow(final int line, final int priority) {
        final int[] linedata = this.windowLine;
        final int[][][] cellOffsets = this.cellOffsets8;
        // Register 3 bits 1-5 pick a 2 KiB block: value 0x2c gives byte address 0xb000, or word
        // index 0x5800.
        final int tableBase = (((registers[REG_WINDOW_BASE] >> 1) & 0x1f) << 11) >> 1;
        // The window name table has 64 entries per row in wide mode and 32 in narrow mode.
        final int rowStride = cellsPerRow > CELLS_NARROW ? 0x40 : 0x20;
        final int cells = this.cellsPerRow;
        final int y = scanline >> 3;
        int i = 0;
        int x1 = 0, x2 = 0;

        if (windowBottom == 0 || windowTop >= 224) return;


        // Outside the window's lines x1 and x2 stay 0, so the copy loop below writes nothing.
        if (scanline >= windowTop && scanline < windowBottom) {

            x1 = this.windowLeft;
            x2 = this.windowRight;

            if (x1 >= x2 && (x2 == 256 || x2 == 320)) x1 = 0;

            // Clamping keeps the copy inside the 320-entry windowLine and the line's frame buffer
            // span.
            if (x1 > 320) x1 = 320;
            if (x2 > 320) x2 = 320;
        }

        int entryAddress = tableBase + y * rowStride;

        for (int cell = 0; cell < cells; cell++) {

            final int patnum = vram[ entryAddress++ & 0x7fff ];
            final int entryPriority = patnum >> 15;

            final int palBase = ((patnum >> 13) & 3) << 4;
            final int vFlip = (patnum >> 12) & 0x1;
            final int hFlip = (patnum >> 11) & 0x1;
            final int tile = patnum & 0x7ff;

            if (tileDirty[ tile ]) decodeTile(tile);

            int index = (tile << 6) + cellOffsets[hFlip][vFlip][scanline & 7];

            // 0xff00ff marks transparent window pixels
            if (priority == entryPriority) {
                // Only non-zero colour indices get a colour; the rest are marked so the copy below
                // skips them.
                for (int mcol = 8; mcol != 0; mcol--) {
                    if (patternCache[ index ] != 0) {
                        linedata[ i ] = palette[palBase + patternCache[index]];
                    } else {
                        linedata[ i ] = 0xff00ff;
                    }
                    i++;
                    index++;
                }
            } else {
                for (int mcol = 8; mcol != 0; mcol--) {
                    linedata[ i ] = 0xff00ff;
                    i++;
                }
            }
        }
        // Copies only marked-visible pixels, leaving planes already drawn under transparent window
        // pixels.
        for (int x = x1; x < x2; x++) {
            if (linedata[x] != 0xff00ff) frameBuffer[line + x] = linedata[x];
        }
    }

    /**
     * Works like drawWindow but with double-height tile pairs; the window bounds are in lines, as
     * there.
     */
    private void drawWindowInterlaced(final int line, final int priority) {
        final int[] linedata = this.windowLine;
        final int[][][] cellOffsets = this.cellOffsets16;
        final int tableBase = (((registers[REG_WINDOW_BASE] >> 1) & 0x1f) << 11) >> 1;
        final int rowStride = cellsPerRow > CELLS_NARROW ? 0x40 : 0x20;
        final int cells = this.cellsPerRow;
        final int y = scanline >> 3;
        int i = 0;
        int x1 = 0, x2 = 0;
        if (windowBottom == 0 || windowTop >= 224) return;
        if (scanline >= windowTop && scanline < windowBottom) {
            x1 = this.windowLeft;
            x2 = this.windowRight;
            if (x1 > 320) x1 = 320;
            if (x2 > 320) x2 = 320;
        }

        int entryAddress = tableBase + y * rowStride;

        for (int cell = 0; cell < cells; cell++) {
            final int patnum = vram[entryAddress++ & 0x7fff];

            final int entryPriority = patnum >> 15;

            final int palBase = ((patnum >> 13) & 3) << 4;
            final int vFlip = (patnum >> 12) & 0x1;
            final int hFlip = (patnum >> 11) & 0x1;
            // Ten bits name a tile pair, so the number is doubled to its first tile.
            final int tile = (patnum & 0x3ff) << 1;

            if (tileDirty[ tile + 0 ]) decodeTile(tile + 0);
            if (tileDirty[ tile + 1 ]) decodeTile(tile + 1);

            int index = (tile << 6) + cellOffsets[hFlip][vFlip][(scanline & 7) << 1];

            if (priority == entryPriority) {
                for (int mcol = 8; mcol != 0; mcol--) {
                    if (patternCache[index] != 0) {
                        linedata[i] = palette[palBase + patternCache[index]];
                    } else {
                        linedata[i] = 0xff00ff;
                    }
                    i++;
                    index++;
                }
            } else {
                for (int mcol = 8; mcol != 0; mcol--) {
                    linedata[i] = 0xff00ff;
                    i++;
                }
            }
        }
        for (int x = x1; x < x2; x++) if (linedata[x] != 0xff00ff) frameBuffer[line + x] = linedata[x];
    }

    /**
     * Walks the sprite link list from the first table entry, collecting sprites on this line with
     * the requested priority, then draws them in reverse so entries earlier in the list end on
     * top. Each entry is four words: y, size and link, attributes, x, with positions offset by
     * 128.
     */
    private void drawSprites(final int line, final int priority) {
        final int[][][] cellOffsets = this.cellOffsets8;
        final int[] spritelist = this.spriteIndices;
        int spritelistIndex = -1;
        int cellCount = 0;
        final int maxX = screenWidth;
        final int spritetab = spriteTableBase;
        int spriteAddress = spritetab;

        // walk the sprite link list and collect the sprites on this line
        for (int k = 80; k != 0; k--) {
            // Bits 8-9 and 10-11 of the second word give height and width minus one in cells; bits
            // 0-6 link to the next entry.
            final int w2 = vram[spriteAddress + 1];
            final int w3 = vram[spriteAddress + 2];
            final int prio = w3 >> 15;
            final int sn = w2 & 0x7f;
            final int sy = (vram[spriteAddress] & 0x1ff) - 128;
            final int sx = (vram[spriteAddress + 3] & 0x1ff) - 128;
            final int sw = (w2 >> 10 & 3) + 1;
            final int sh = (w2 >> 8 & 3) + 1;

            if (scanline >= sy && scanline < sy + sh * 8) {
                if (prio == priority) spritelist[++spritelistIndex] = spriteAddress;

                // The cell count includes visible sprites of both priorities; reaching 40 cells
                // flags overflow and ends the walk.
                if ((cellCount += sw) >= 40) {
                    spriteOverflow = true;
                    break;
                }
            }
            // The walk ends at a zero link, or at a sprite with x 0 that covers this line; entries
            // after it are not read.
            if (sx == -128 && scanline >= sy && scanline < sy + sh * 8 || sn == 0) {
                break;
            }
            spriteAddress = spritetab + sn * 4;
        }

        while (spritelistIndex >= 0) {
            final int tableIndex = spritelist[spritelistIndex--];
            final int w2 = vram[tableIndex + 1];
            final int w3 = vram[tableIndex + 2];
            final int sy = (vram[tableIndex] & 0x1ff) - 128;
            int sx = (vram[tableIndex + 3] & 0x1ff) - 128;
            final int width = (w2 >> 10 & 3) + 1;
            final int height = (w2 >> 8 & 3) + 1;
            final int pal = w3 >> 13 & 3;
            final int vFlip = w3 >> 12 & 1;
            final int hFlip = w3 >> 11 & 1;
            final int tile = w3 & 0x7ff;

            // Sprite tiles run down each column first, so tile + column * height + row; for 3
            // wide, 2 tall, horizontally flipped and row 1, the columns use tile + 5, tile + 3,
            // tile + 1.
            int mrow = scanline - sy >> 3;
            int step = height;
            if (vFlip != 0) mrow = height - 1 - mrow;
            int patnum = tile + mrow;
            if (hFlip != 0) {
                patnum += (width - 1) * height;
                step = -height;
            }
            patnum &= 0x7ff;

            int pix = 0;
            for (int mcol = 0; mcol < width; mcol++) {
                final int f = patnum & 0x7ff;
                if (tileDirty[ f ]) decodeTile(f);
                int src = (f << 6) + cellOffsets[hFlip][vFlip][scanline - sy & 7];
                for (int n = 0; n < 8; n++) rowPixels[pix++] = patternCache[src++];
                patnum += step;
            }

            int xOff = 0;
            int end = width * 8;
            // Clips on the left by starting later in rowPixels: x -5 with two cells draws 11
            // pixels from index 5.
            if (sx < 0) {
                end += sx;
                xOff = 0 - sx;
                sx = 0;
            }
            // Right clipping stops one pixel short of maxX: x 250 with one cell and maxX 256 draws
            // 250-254.
            if (sx + end >= maxX) end = maxX - sx - 1;
            final int palOff = pal << 4;
            if (shadowHighlight && palOff == 0x30) {
                for (; end > 0; end--) {
                    if (this.rowPixels[xOff] != 0) {
                        final int palIndex = palOff + this.rowPixels[xOff];
                        if (palIndex == 63) {
                            final int colour = frameBuffer[line + sx];
                            // Masking each channel to 0xfe before the shift stops a low bit from
                            // spilling into the next channel.
                            frameBuffer[line + sx] = ((colour & 0xfe0000) >> 1) | ((colour & 0xfe) >> 1) | ((colour & 0xfe00) >> 1);
                        } else if (palIndex == 62) {
                            final int colour = ((frameBuffer[line + sx] & 0xff0000) + 0xff0000) >> 1;
                            frameBuffer[line + sx] = (colour & 0xff0000) | (((frameBuffer[line + sx] & 0x00ff00) + 0x00ff00) >> 1) & 0xff00 | (((frameBuffer[line + sx] & 0x0000ff) + 0x0000ff) >> 1) & 0xff;
                        } else {
                            frameBuffer[line + sx] = palette[palIndex];
                        }
                    }
                    sx++;
                    xOff++;
                }
            } else {
                for (; end > 0; end--) {
                    if (rowPixels[xOff] != 0) {
                        frameBuffer[line + sx] = palette[palOff + rowPixels[xOff]];
                    }
                    sx++;
                    xOff++;
                }
            }
        }
    }

    /**
     * Double-resolution version of drawSprites: y is a 10-bit value offset by 256 and halved to
     * compare with field lines, tile numbers name 16-row pairs, and offsetAdjust selects the
     * field's row within a pair.
     */
    private void drawSpritesInterlaced(final int line, final int priority) {
        final int[][][] cellOffsets = this.cellOffsets16;
        final int[] spritelist = this.spriteIndices;
        int spritelistIndex = -1;
        int cellCount = 0;
        final int maxX = screenWidth;
        final int spritetab = spriteTableBase;
        int spriteAddress = spritetab;
        final int offsetAdjust = oddFrame ? 1 : 0;

        for (int k = 80; k != 0; k--) {
            final int w2 = vram[spriteAddress + 1];
            final int w3 = vram[spriteAddress + 2];
            final int prio = w3 >> 15;
            final int sn = w2 & 0x7f;
            final int sy = (vram[spriteAddress] & 0x3ff) - 256;
            final int sx = (vram[spriteAddress + 3] & 0x1ff) - 128;
            final int sw = (w2 >> 10 & 3) + 1;
            final int sh = (w2 >> 8 & 3) + 1;

            if (scanline >= sy >> 1 && scanline < (sy >> 1) + sh * 8) {
                if (prio == priority) spritelist[++spritelistIndex] = spriteAddress;

                if ((cellCount += sw) >= 40) {
                    spriteOverflow = true;
                    break;
                }
            }

            if (sx == -128 && scanline >= sy >> 1 && scanline < (sy >> 1) + sh * 8 || sn == 0) {
                break;
            }
            spriteAddress = spritetab + sn * 4;
        }

        while (spritelistIndex >= 0) {
            final int index = spritelist[spritelistIndex--];
            final int w2 = vram[index + 1];
            final int w3 = vram[index + 2];
            final int sy = ((vram[index] & 0x3ff) - 256) >> 1;
            int sx = (vram[index + 3] & 0x1ff) - 128;
            final int columns = (w2 >> 10 & 3) + 1;
            final int rows = (w2 >> 8 & 3) + 1;
            final int paletteIndex = w3 >> 13 & 3;
            final int vf = (w3 >> 12) & 1;
            final int hf = (w3 >> 11) & 1;
            final int tile = (w3 & 0x3ff) << 1;

            // mrow counts cell rows; doubling it when forming patnum, and doubling the step, moves
            // in whole tile pairs.
            int mrow = scanline - sy >> 3;
            int step = rows;
            if (vf != 0) mrow = rows - 1 - mrow;
            if (hf != 0) {
                mrow += (columns - 1) * rows;
                step = -rows;
            }
            int patnum = (tile + (mrow << 1)) & 0x7ff;

            int px = 0;
            for (int mcol = 0; mcol < columns; mcol++) {
                final int f = patnum & 0x7ff;
                if (tileDirty[f + 0]) decodeTile(f + 0);
                if (tileDirty[f + 1]) decodeTile(f + 1);
                int src = (f << 6) + cellOffsets[hf][vf][((scanline - sy & 7) << 1) + offsetAdjust];
                for (int n = 0; n < 8; n++) rowPixels[px++] = patternCache[src++];
                patnum += step << 1;
            }

            int xOff = 0;
            int end = columns * 8;
            if (sx < 0) {
                end += sx;
                xOff = 0 - sx;
                sx = 0;
            }
            if ((sx + end) >= maxX) end = maxX - sx - 1;

            final int palOff = (paletteIndex << 4);

            if (shadowHighlight && palOff == 0x30) {
                for (; end > 0; end--) {
                    if (rowPixels[xOff] != 0) {
                        final int palIndex = palOff + rowPixels[xOff];
                        if (palIndex == 63) {
                            final int colour = frameBuffer[line + sx];
                            frameBuffer[line + sx] = ((colour & 0xfe0000) >> 1) | ((colour & 0xfe) >> 1) | ((colour & 0xfe00) >> 1);
                        } else if (palIndex == 62) {
                            final int colour = (((frameBuffer[line + sx] & 0xff0000) + 0xff0000) >> 1) & 0xff0000;
                            frameBuffer[line + sx] = colour | (((frameBuffer[line + sx] & 0x00ff00) + 0x00ff00) >> 1) & 0xff00 | (((frameBuffer[line + sx] & 0x0000ff) + 0x0000ff) >> 1) & 0xff;
                        } else {
                            frameBuffer[line + sx] = palette[palIndex];
                        }
                    }
                    sx++;
                    xOff++;
                }
            } else {
                for (; end > 0; end--) {
                    if (rowPixels[xOff] != 0) frameBuffer[line + sx] = palette[palOff + rowPixels[xOff]];
                    sx++;
                    xOff++;
                }
            }
        }
    }

    /**
     * Advances the line state, raises horizontal and vertical interrupts, and when the line is
     * visible and render is true draws it into the frame buffer. aline is the line number;
     * interrupt handling runs even when drawing is skipped.
     */
    public final void renderScanline(final int aline, final boolean render) {

        scanline = aline;

        if (scanline == 0) {
            if (doubleResolution) oddFrame =! oddFrame;
            vBlank = false;
            hIntCounter = registers[REG_HINT_INTERVAL];
        }

        if (aline < 224) {
            if (hIntCounter <= 0) {
                if ((registers[REG_MODE1] & 0x10) != 0) {
                    m68k.setInterruptLevel( 0x4 );
                }

                hIntCounter = registers[REG_HINT_INTERVAL];

            } else {
                hIntCounter--;
            }

        } else {
            // Below the visible area the counter reloads every line, so the count restarts cleanly
            // at the next frame.
            hIntCounter = registers[REG_HINT_INTERVAL];
        }

        if (scanline == 0xe0) {

            vBlank =  true;

            if ((registers[REG_MODE2] & 0x20) != 0) {
                vIntPending = true;
                m68k.setInterruptLevel( 0x6 );
            }
        }

        // Interrupt work is done before this return, so skipped frames keep their timing.
        if (aline >= 224 || !render) return;

        updatePalette();

        // Offset of the line's first pixel in a buffer 320 pixels wide.
        final int line = aline * 0x140;
        frameBuffer = PotatoDriver.getPixels();

        int i;
        // Register 7 bits 0-5 index the palette for the backdrop colour that fills the line first.
        final int bgcolor = palette[ registers[ REG_BACKDROP ] & 0x3f ];

        for (i = 0; i < 320; i++) frameBuffer[ i + line ] = bgcolor;

        // Cleared for each drawn line, so the status bit reflects the last drawn line's sprite
        // walk.
        spriteOverflow = false;

        // Register 1 bit 6 enables display; without it the line stays backdrop colour.
        if ((registers[ REG_MODE2 ] & 0x40) != 0)
        {
            // Later calls overwrite earlier ones, so the layer order is low-priority B, A,
            // sprites, then high-priority B, A, sprites.
            if (!doubleResolution) {
                drawPlane(2, line, 0);  // Plane B
                drawPlane(0, line, 0);  // Plane A
                drawSprites(line, 0);

                drawPlane(2, line, 1);
                drawPlane(0, line, 1);
                drawSprites(line, 1);

            } else {
                drawPlaneInterlaced(2, line, 0);
                drawPlaneInterlaced(0, line, 0);
                drawSpritesInterlaced(line, 0);

                drawPlaneInterlaced(2, line, 1);
                drawPlaneInterlaced(0, line, 1);
                drawSpritesInterlaced(line, 1);
            }

            if (this.blurEnabled) {

                // Averages each pixel with its right neighbour per channel; the last pixel keeps
                // its value.
                for (i = 0; i < 319; i++) {

                    final int a = frameBuffer[ i + 0 + line ];
                    final int b = frameBuffer[ i + 1 + line ];
                    frameBuffer[ i + line ] = (((((a & 0xff0000) + (b & 0xff0000)) >> 1) & 0xff0000) | ((((a & 0x00ff00) + (b & 0x00ff00)) >> 1) & 0x00ff00) | ((((a & 0x0000ff) + (b & 0x0000ff)) >> 1) & 0x0000ff));
                }
            }

            // Narrow mode draws only the first 256 pixels, so the line is stretched to 320 below.
            if (cellsPerRow == CELLS_NARROW) {

                // stretch the 256 pixel line to 320 pixels
                int srcPos = 0;
                // 52428 is 256/320 in 16.16 fixed point, so outputs 0-7 read source pixels 0, 0,
                // 1, 2, 3, 3, 4, 5, and output 319 reads pixel 255.
                int srcStep = 52428;

                int idx = 0;

                // The loop body writes eight outputs, and 320 is a multiple of eight, so idx ends
                // exactly at 320.
                while (idx < 320) {

                    scaleBuffer[ idx++ ] = frameBuffer[(srcPos >> 16) + line];    // Nearest Neighbor

                    srcPos += srcStep;
                    scaleBuffer[ idx++ ] = frameBuffer[(srcPos >> 16) + line];
                    srcPos += srcStep;
                    scaleBuffer[ idx++ ] = frameBuffer[(srcPos >> 16) + line];
                    srcPos += srcStep;
                    scaleBuffer[ idx++ ] = frameBuffer[(srcPos >> 16) + line];
                    srcPos += srcStep;
                    scaleBuffer[ idx++ ] = frameBuffer[(srcPos >> 16) + line];
                    srcPos += srcStep;
                    scaleBuffer[ idx++ ] = frameBuffer[(srcPos >> 16) + line];
                    srcPos += srcStep;
                    scaleBuffer[ idx++ ] = frameBuffer[(srcPos >> 16) + line];
                    srcPos += srcStep;
                    scaleBuffer[ idx ++ ] = frameBuffer[(srcPos >> 16) + line];
                    srcPos += srcStep;
                }


                // The stretch uses a separate buffer because writing in place would overwrite
                // source pixels not yet read.
                System.arraycopy( scaleBuffer, 0, frameBuffer, line, 320);
            }
        }
    }
}
