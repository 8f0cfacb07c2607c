package potato.driver;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import potato.cpu.z80.Z80;
import potato.driver.gb.ClockMapper;
import potato.driver.gb.FixedRomMapper;
import potato.driver.gb.Mapper;
import potato.driver.gb.RamBankMapper;
import potato.driver.gb.SmallRamMapper;
import potato.driver.gb.WideRomBankMapper;
import potato.soundchip.GameBoySound;

public class PotatoGB extends PotatoDriver implements MemoryDevice
{
  public final byte[][] getRom()
  {
    return rom;
  }

  // offset of the horizontally mirrored copy of each tile in the tile cache
  private static final int flipOffset = 0xC000;

  // DMG palette colours
  private static final int[] colours = new int[] {
                                                  0xFFFFDD, 0xAAAA88, 0x555533, 0x000000 };
  private boolean emulateCGB = false;
  private Z80 cpu = null;
  private GameBoySound gbSound = null;
  private Mapper mapper = null;

  private int cartType, cartRomSize, cartRamSize;

  int controlNibble = 0;
  int[] pad = new int[2];
  int[] oldPad = new int[2];

  //== rom storage fields ==
  private byte[] romData = null;
  public byte[][] rom;

  //== memory pages ==
  // main VRAM has two banks, currently active bank pointed by "vram"
  private int[] vram;
  private int[][] vramBank = new int[2][8192];

  // DMG work RAM; in CGB mode the work RAM is split in 8 banks of 4kb
  private int[] mainRam = new int[8192];
  private int[][] wramBank = new int[8][4096];
 
  // this is the sprite attributes table aka OAM
  private int[] spriteRam = new int[0xA0];
 
  // high RAM (0xFF80-0xFFFE)
  private int[] highRam = new int[0x80];
 
  //== tiles and palettes cache ==
  private int[] bg_window = new int[160];
  private int[] bg_palette = new int[4];
 
  private int[] obj0_palette = new int[4];
  private int[] obj1_palette = new int[4];
  private int[] obj_palette;
 
  /**
   * Normal rows at 0..0xBFFF, mirrored rows from flipOffset.
   */
  private int[] tile_cache = new int[2*flipOffset];
  /**
   * One flag per tile: 384 for bank 0 and 384 for bank 1.
   */
  private boolean[] tile_cache_dirty = new boolean[2*384];
 
  //== misc state ==
  private boolean timerRunning = false;
  private int divCounter = 0;

  //== IO ports ==
  int P1, SB, SC, DIV; // misc io
  int LCDC, STAT, SCY, SCX, LY, LYC, DMA, BGP, OBP0, OBP1, WY, WX; // LCD io
  private int BCPS; // BG and SPR palette index
  private int[] vramBgColor = new int[0x40];
  private int[] paletteColorBackground = new int[32]; // RGB
  private int OCPS;
  private int[] vramSprColor = new int[0x40];
  private int[] paletteColorSprites = new int[32]; // RGB
  int KEY1, VBK, HDMA1, HDMA2, HDMA3, HDMA4, HDMA5, SVBK;

  // HDMA stuff
  boolean bHDMA;
  int srcHDMA, dstHDMA, lenHDMA;

  //== Global Emulator Status ==
  boolean bDoubleSpeed;

  @Override
  public final int getFrameRate()
  {
    return 60;
  }

  @Override
  public final int getScreenWidth()
  {
    return 160;
  }

  @Override
  public final int getScreenHeight()
  {
    return 144;
  }

  @Override
  public final int getActiveLeft()
  {
    return 0;
  }

  @Override
  public final int getActiveTop()
  {
    return 0;
  }

  @Override
  public final int getActiveRight()
  {
    return 160;
  }

  @Override
  public final int getActiveBottom()
  {
    return 144;
  }

  @Override
  public final int getScanlineCount()
  {
    return 154;
  }

  @Override
  public final int getSoundSamplingRate()
  {
    return 22050;
  }

  @Override
  public final int getSoundBitDepth()
  {
    return 16;
  }

  @Override
  public final int getSoundChannels()
  {
    return 2;
  }

  int clocksPerScanline = 456;

  @Override
  public final float getSpeedFactor()
  {
    return 1f;
  }

  public PotatoGB()
  {
    cpu =  new Z80(this);
    setSoundEmulate(true);
    gbSound = new GameBoySound();
    addSoundChip(gbSound);
    resetRegisters();
  }
  
  @Override
  public final void hardReset()
  {
    resetRegisters();
  }
 
  @Override
  public final Vector getSupportedDevices()
  {
    Vector v = new Vector();
    v.addElement("gb");
    v.addElement("gbc");
    return v;
  }

  /** resetRegisters
   * Resets the CPU core, the sound chip and the IO registers
   * to their start-up values. In CGB mode A is set to 0x11.
   */
  @Override
  public final void resetRegisters()
  {
    // reset the CPU core
    cpu.reset();

    // set A to 0x11 in CGB mode
    if (emulateCGB)
    {
      System.out.println( "Emulating Game Boy Color, setting A=$11" );
      // A = 0x11 in CGB mode. Other registers are left at the values set by the CPU reset.
      cpu.setRegister("AF", 0x11B0);

      // Game boy color default stuff
      SVBK = 1; // switch WRAM bank to 1
      KEY1 = 0;
      bDoubleSpeed = false;
    }
    // VBK = 0 (VRAM bank = 0 in CGB mode, don't care otherwise)
    VBK = 0;
    // vram must always point to the bank given by VBK, as set here and on each VBK write.
    vram = vramBank[VBK];

    // P1 = 0xFF
    P1 = 0xFF;

    gbSound.reset();

    LCDC = 0x91;
    SCY = 0;
    SCX = 0;
    LYC = 0;
    BGP = 0xFC;
    OBP0 = 0xFF;
    OBP1 = 0xFF;
    WY = 0;
    WX = 0;

    cpu.setInterruptEnable( 0x00 );

    // Tile cache is marked stale because VRAM may differ after a reset.
    obj_palette = obj0_palette;

    // force tile cache to rebuild itself
    for( int i = 0; i < tile_cache_dirty.length; i++ )
    {
      tile_cache_dirty[ i ] = true;
    }

    // Both key groups start with all keys released (bits high).
    oldPad[0] = pad[0] = 0xFF;
    oldPad[1] = pad[1] = 0xFF;
  }

  private final void updateLycStatus()
  {
    if( LY == LYC)
    {
      STAT |= 4;

      if( (STAT & 0x40) != 0 )
      {
        cpu.requestInterrupt( 1 );
      }
    }
    else
    {
      STAT &= ~4;
    }
  }

  // copies the next 16 bytes of a running H-blank DMA
  private final void runHdmaTransfer()
  {
    if( lenHDMA != 0 )
    {
      if( dstHDMA < 0x1800 )
      {
        // A tile is 16 bytes, so dst>>4 is its number. The bank offset of 384 matches the
        // numbering used by decodeTile. This marks only the tile under the first byte of the
        // block; an aligned 16-byte block never spans two tiles.
        tile_cache_dirty[ VBK*384 + (dstHDMA>>4) ]= true;
      }

      // HDMA copy routine
      for( int i = 0; i < 16; i++ )
      {
        vram[ dstHDMA ] = readMemory( srcHDMA );
        srcHDMA = (srcHDMA+1) & 0xFFFF;
        dstHDMA = (dstHDMA+1) & 0x1FFF;
        lenHDMA--;
      }

      // The low 7 bits of HDMA5 count down one block per scanline. Bit 7 is left as it is.
      int lengthTmp = HDMA5 & 0x7F;
      HDMA5 &= 0x80;
      HDMA5 |= ( (lengthTmp - 1) & 0x7F );
    }

    // Once the length reaches zero, HDMA5 reads back 0xFF to mark the end of the transfer.
    if( lenHDMA == 0 )
    {
      bHDMA = false;
      HDMA5 = 0xFF;
    }
  }

  @Override
  public final void renderScanline( int ticks, boolean bDraw )
  {
    // LY is taken from the scanline count, so writes to LY only last until the next line.
    LY = currentScanline = ticks & 0xFF;

    // In double speed the CPU runs twice the clocks per line. The STAT mode read divides them
    // back.
    if( emulateCGB & bDoubleSpeed )
      clocksPerScanline = 456 * 2;
    else
      clocksPerScanline = 456;

    // Joypad: a key press in the selected group resumes the CPU and flags the joypad interrupt
    if( controlNibble != -1 )
    {
      // The bits that went from 1 in oldPad to 0 in pad. pad is active low, so these are keys
      // pressed since the last update.
      int joyKey = (oldPad[ controlNibble ] ^ pad[ controlNibble ]) & oldPad[controlNibble];
      oldPad[ controlNibble ] = pad[controlNibble];
      if( (joyKey & 0x0F) != 0 )
      {
        cpu.resume();
        cpu.requestInterrupt( 4 );
      }
    }

    // do Vblank and other scanline stuff
    if( ticks < 0x90 )
    {
      cpu.execute( clocksPerScanline );

      // Handle HDMA transfers before rendering
      if( emulateCGB & bHDMA )
      {
        runHdmaTransfer();
      }

      if( (LCDC & 0x80) != 0 )
      {
        updateLycStatus();
        
        // render Scanline to buffer here
        if( !emulateCGB )
        {
          renderBackgroundLine( currentScanline );
          if( (LCDC & 2) != 0 )
            renderSprites( currentScanline, ((LCDC & 0x04) != 0) ? 16:8 );
        }
        else
        {
          renderBackgroundLineCgb( currentScanline );
          if( (LCDC & 2) != 0 )
            renderSpritesCgb( currentScanline, ((LCDC & 0x04) != 0) ? 16:8 );
        }
      }
    }
    else
    {
      // VBlank is requested on only one of the non-visible lines. DIV is also stepped there, once
      // every 4 frames.
      if( ticks == 0x90 )
      {
        cpu.requestInterrupt( 0 );
        cpu.execute( clocksPerScanline );
        divCounter++;
        divCounter %= 4;
        if( divCounter == 0 )
          DIV = (DIV + 1) & 0xFF;
      }
      else
      {
        cpu.execute( clocksPerScanline );
      }
    }
  }

  /** Render Background from current scanline
   *
   */
  public final void renderBackgroundLine( int scanline )
  {
    int pixelOffset = scanline * 160;
    int windowMap = 0;
    int tilemapAddr = 0;
    int tilerowAddr = 0;
    boolean bWindow = ( (LCDC & 0x20) != 0 ) && ( scanline >= WY );
    // The window starts WX-7 pixels in. When WX is below 7, the window is not drawn on this
    // line and the background fills all 160 pixels.
    int windowStart = (bWindow && WX >= 7) ? Math.min(WX - 7, 160) : 160;

    int vScroll = ((SCY + scanline) & 0xFF);
    int xBG = SCX & 0xFF;

    if( (LCDC & 0x01) != 0 )
    {
      tilemapAddr = getBgMapAddress( (LCDC >> 3) & 0x01, xBG, vScroll );
      tilerowAddr = getTileIndex( vram[ tilemapAddr ] & 0xFF );
      tilerowAddr = getTileRowOffset( tilerowAddr, vScroll, false, false );
      // Starts partway into the first tile row for the fine scroll given by the low 3 bits of SCX.
      tilerowAddr = tilerowAddr + (xBG & 0x07);
      for( int i = 0; i < windowStart; i++ )
      {
        pixels[ pixelOffset++ ] = bg_palette[ bg_window[ i ] = tile_cache[ tilerowAddr++ ] ];
        xBG = (xBG + 1) & 0xFF;
        // A new tile starts every 8 pixels. The map is looked up again, with xBG wrapping at 256
        // like the 32-tile map.
        if( (xBG & 0x07) == 0 )
        {
          tilemapAddr = getBgMapAddress( (LCDC >> 3) & 0x01, xBG, vScroll );
          tilerowAddr = getTileIndex( vram[ tilemapAddr ] & 0xFF );
          tilerowAddr = getTileRowOffset( tilerowAddr, vScroll, false, false );
        }
      }
    }
    else
    {
      // When BG display is off, the line is filled with palette colour 0.
      int fillColour = bg_palette[0];
      for( int i = 0; i < windowStart; i++ )
      {
        pixels[ pixelOffset++ ] = fillColour;
        bg_window[ i ] = 0;
      }
    }

    if( !bWindow )
      return;
      
    // The window fills the pixels from windowStart to the line end, using its own map and line
    // count from WY.
    pixelOffset = (scanline * 160) + windowStart;
    windowMap = (LCDC >> 6) & 0x01;
    xBG = 0;
    vScroll = scanline - WY;
    tilemapAddr = getBgMapAddress( windowMap, xBG, vScroll );
    tilerowAddr = getTileIndex( vram[ tilemapAddr ] & 0xFF );
    tilerowAddr = getTileRowOffset( tilerowAddr, vScroll, false, false );

    for( int i = windowStart; i < 160; i++ )
    {
      pixels[ pixelOffset++ ] = bg_palette[ bg_window[ i ] = tile_cache[ tilerowAddr++ ] ];
      xBG = (xBG + 1) & 0xFF;
      if( (xBG & 0x07) == 0 )
      {
        tilemapAddr = getBgMapAddress( windowMap, xBG, vScroll );
        tilerowAddr = getTileIndex( vram[ tilemapAddr ] & 0xFF );
        tilerowAddr = getTileRowOffset( tilerowAddr, vScroll, false, false );
      }
    }
  }

   public final void renderSprites( int scanline, int spriteSize )
  {
    int pixelOffset = scanline * 160;
    int drawOffset = 0;
    int spriteY = 0;
    int spriteX = 0;
    int attributes = 0;
    boolean bPrio, xFlip, yFlip;
    int objNo = 0;
    int objCounter = 0;

    // 40 OAM entries of 4 bytes each
    for( int i = 0; i < 40; i++ )
    {
      spriteY = spriteRam[objNo++] & 0xFF;
      spriteY = spriteY - 16;
      // The OAM Y value is stored +16. The entry is skipped if this line does not cross it.
      if( scanline < spriteY || scanline >= (spriteY+spriteSize) )
      {
        objNo += 3;
        continue;
      }

      // Sprites wholly above or below the screen are not drawn; one crossing the top edge is.
      if( spriteY + spriteSize <= 0 || spriteY >= 144 )
      {
        objNo += 3;
        continue; //don't draw
      }

      spriteX = spriteRam[ objNo++ ] & 0xFF;
      spriteX -= 8;

      // The X value is stored +8. Sprites wholly off the line are skipped; one crossing the left or
      // right edge is clipped below.
      if( spriteX <= -8 || spriteX >= 160 )
      {
        objNo += 2;
        continue; //don't draw
      }

      // At most 10 sprites per line, taken in OAM order. The 11th ends the scan.
      objCounter++;
      if( objCounter > 10 )
        return;
        
      drawOffset = pixelOffset;
      drawOffset += spriteX;
      
      // tile number; 8x16 sprites use an even/odd tile pair, swapped by a vertical flip (bit 6 of
      // the attributes, the next OAM byte)
      int tile = spriteRam[objNo++] & 0xFF;
      if( spriteSize == 16 )
      {
        tile &= 0xFE;
        if( ((scanline - spriteY) >= 8) != ((spriteRam[objNo] & 0x40) != 0) )
          tile++;
      }

      attributes = spriteRam[objNo++] & 0xFF;
      // bPrio means attribute bit 7 is clear: the sprite is drawn over the background. Otherwise it
      // shows only where the background has colour 0. Colour 0 of a sprite is always transparent.
      bPrio = (attributes & 0x80) == 0;
      yFlip = (attributes & 0x40) != 0;
      xFlip = (attributes & 0x20) != 0;

      // Select proper palette
      if( ((attributes & 0x10) >> 4) == 1 )
        obj_palette = obj1_palette;
      else
        obj_palette = obj0_palette;

      // The row inside the sprite is passed as-is. For 8x16 sprites the low 3 bits are taken
      // inside the tile, and the upper or lower tile has been chosen above.
      int tileOffset = getTileRowOffset( tile, scanline - spriteY, xFlip, yFlip);
      for( int i2 = 8; i2 != 0; i2-- )
      {
        int pixel = tile_cache[ tileOffset++ ];
        int x = drawOffset - pixelOffset;
        if( pixel != 0 && x >= 0 && x < 160 && (bPrio || bg_window[ x ] == 0) )
          pixels[ drawOffset ] = obj_palette[pixel];
        drawOffset++;
      }
    }
  }

  /** Returns the offset in the tile cache of row y of the given tile,
   * decoding the tile first if it is dirty. Horizontally flipped
   * rows are taken from the mirrored copy at flipOffset.
   */
  private final int getTileRowOffset( int tilenum, int y, boolean hflip, boolean vflip )
  {
    // Only the row within the tile counts here, so any scroll or line value can be passed in.
    y &= 7;

    // if we are to flip this vertically, easy
    if( vflip )
      y = 7 - y;

    // should we reblit the tilecache?
    if( tile_cache_dirty[ tilenum ] )
    {
      decodeTile( tilenum );
      tile_cache_dirty[ tilenum ] = false;
    }
    // Example: tile 2, row 3, not flipped gives 2*64 + 3*8 = 152. The same row flipped is at
    // 0xC000 + 152.
    return ( (hflip?flipOffset:0) + (tilenum << 6) + (y << 3) );
  }

  private final void decodeTile(int tileNum)
  {
    // Each decoded tile takes 64 cache entries (8x8 colour indices). Bank-1 tiles are numbered
    // 384..767, so they land right after the 384 bank-0 tiles and stay below flipOffset (768*64 =
    // 0xC000).
    int to = tileNum << 6;
    int lowPlane, highPlane;
    int bank = 0;

    if( emulateCGB && tileNum >= 384 )
    {
      bank = 1;
      tileNum = tileNum - 384;
    }

    // 16 VRAM bytes per tile. Example: tile 385 with CGB on reads bank 1 from offset 16.
    int from = tileNum << 4;

    for( int i = 8; i != 0; i-- )
    {
      lowPlane = vramBank[bank][ from++ ];
      highPlane = vramBank[bank][ from++ ];

      // Each tile row is two bytes, a low bit plane then a high bit plane; bit 7 is the leftmost
      // pixel. The normal copy takes it at column 0 and the mirrored copy at column 7. Example:
      // lowPlane=0x80, highPlane=0x80 gives colour 3 at to+0 and at to+7+flipOffset.
      tile_cache[ to + 7 ] = tile_cache[ to + 0 + flipOffset ] = ((lowPlane  & 1) >> 0) | ((highPlane & 1) << 1);
      tile_cache[ to + 6 ] = tile_cache[ to + 1 + flipOffset ] = ((lowPlane  & 2) >> 1) | ((highPlane & 2) << 0);
      tile_cache[ to + 5 ] = tile_cache[ to + 2 + flipOffset ] = ((lowPlane  & 4) >> 2) | ((highPlane & 4) >> 1);
      tile_cache[ to + 4 ] = tile_cache[ to + 3 + flipOffset ] = ((lowPlane  & 8) >> 3) | ((highPlane & 8) >> 2);
      tile_cache[ to + 3 ] = tile_cache[ to + 4 + flipOffset ] = ((lowPlane & 16) >> 4) | ((highPlane & 16) >> 3);
      tile_cache[ to + 2 ] = tile_cache[ to + 5 + flipOffset ] = ((lowPlane & 32) >> 5) | ((highPlane & 32) >> 4);
      tile_cache[ to + 1 ] = tile_cache[ to + 6 + flipOffset ] = ((lowPlane & 64) >> 6) | ((highPlane & 64) >> 5);
      tile_cache[ to + 0 ] = tile_cache[ to + 7 + flipOffset ] = ((lowPlane & 128) >> 7) | ((highPlane & 128) >> 6);

      to += 8;
    }
  }

  private final int getTileIndex( int indx )
  {
    if( ((LCDC >> 4) & 1) == 0 )
    {
      indx = (indx & 0xFF);

      // signed tile numbers relative to 0x9000
      indx = (byte)indx;
      indx += 256;
    }

    return indx;
  }

  private static final int getBgMapAddress( int mapSelect, int xPos, int yPos )
  {
    // that's a 32 tile wide array
    int offset;

    // 0x1800 is the offset in VRAM of the first 32x32 tile map. A mapSelect of 1 picks the second map
    // at +0x400.
    offset  = 0x1800;
    offset += mapSelect << 10;
    // Example: x=80, y=20 in map 0 gives 0x1800 + 2*32 + 10 = 0x184A.
    offset += (yPos >> 3) << 5;
    offset += (xPos >> 3);

    // Wraps the offset so the result always indexes inside the 8 KB VRAM bank.
    offset &= 0x1FFF;
    return offset;
  }

  /** Render Background from current scanline but use CGB
   * colors instead as in renderBackgroundLine which
   * uses DMG colors !
   */
  public final void renderBackgroundLineCgb( int scanline )
  {
    int pixelOffset = scanline * 160;
    int colorIndex, windowMap;
    int tilemapAddr = 0;
    int tilerowAddr = 0;
    boolean bWindow = ( (LCDC & 0x20) != 0 ) && ( scanline >= WY );
    int windowStart = (bWindow && WX >= 7) ? Math.min(WX - 7, 160) : 160;

    int xBG = SCX & 0xFF;
    int vScroll = ((SCY + scanline) & 0xFF);
    int vofs = 0;
    int attributes = 0;
    int offset = 0;
    int[] bank0 = vramBank[0];
    int[] bank1 = vramBank[1];

    // In colour mode LCDC bit 0 only sets the background's priority; the background is always
    // drawn.
    {
      tilemapAddr = getBgMapAddress( (LCDC >> 3) & 0x01, xBG, vScroll );
      tilerowAddr = getTileIndex( bank0[ tilemapAddr ] & 0xFF );
      attributes = bank1[ tilemapAddr ] & 0xFF;
      // Attribute bits 0-2 pick one of 8 CGB palettes of 4 colours. Example: palette 5, colour 2
      // gives index 20|2 = 22 in paletteColorBackground.
      offset = (attributes & 7) << 2;
      // Attribute bit 3 moves the tile into the bank-1 range of the cache, 384 and up.
      tilerowAddr += (((attributes & 8) >> 3) * 384);
      tilerowAddr = getTileRowOffset( tilerowAddr, vScroll, (attributes & 0x20) != 0, (attributes & 0x40) != 0 );
      tilerowAddr = tilerowAddr + (xBG & 0x07);
      for( int i = 0; i < windowStart; i++ )
      {
        colorIndex = (bg_window[ i ] = tile_cache[ tilerowAddr++ ]) | offset;
        pixels[ pixelOffset++ ] = paletteColorBackground[ colorIndex ];

        xBG = (xBG + 1) & 0xFF;
        if( (xBG & 0x07) == 0 )
        {
          tilemapAddr = getBgMapAddress( (LCDC >> 3) & 0x01, xBG, vScroll );
          tilerowAddr = getTileIndex( bank0[ tilemapAddr ] & 0xFF );
          attributes = bank1[ tilemapAddr ] & 0xFF;
          offset = (attributes & 7) << 2;
          tilerowAddr += (((attributes & 8) >> 3) * 384);
          tilerowAddr = getTileRowOffset( tilerowAddr, vScroll, (attributes & 0x20) != 0, (attributes & 0x40) != 0 );
        }
      }
    }

    if( !bWindow )
      return;
      
    pixelOffset = (scanline * 160) + windowStart;
    windowMap = (LCDC >> 6) & 0x01;
    int xWin = 0;
    vofs = scanline - WY;
    tilemapAddr = getBgMapAddress( windowMap, 0, vofs );
    tilerowAddr = getTileIndex( bank0[ tilemapAddr ] & 0xFF );
    attributes = bank1[ tilemapAddr ] & 0xFF;
    offset = (attributes & 7) << 2;
    tilerowAddr += (((attributes & 8) >> 3) * 384);
    tilerowAddr = getTileRowOffset( tilerowAddr, vofs, (attributes & 0x20) != 0, (attributes & 0x40) != 0 );

    for( int i = windowStart; i < 160; i++ )
    {
      colorIndex = (bg_window[ i ] = tile_cache[ tilerowAddr++ ]) | offset;
      pixels[ pixelOffset++ ] = paletteColorBackground[ colorIndex ];

      xWin = (xWin + 1) & 0xFF;
      if( (xWin & 7) == 0 )
      {
        tilemapAddr = getBgMapAddress( windowMap, xWin, vofs );
        tilerowAddr = getTileIndex( bank0[ tilemapAddr ] & 0xFF );
        attributes = bank1[ tilemapAddr ] & 0xFF;
        offset = (attributes & 7) << 2;
        tilerowAddr += (((attributes & 8) >> 3) * 384);
        tilerowAddr = getTileRowOffset( tilerowAddr, vofs, (attributes & 0x20) != 0, (attributes & 0x40) != 0 );
      }
    }
  }

  public final void renderSpritesCgb( int scanline, int spriteSize )
  {
    int pixelOffset = scanline * 160;
    int drawOffset = 0;
    int spriteY, spriteX;
    int attributes = 0;
    boolean bPrio, xFlip, yFlip;
    int objNo = 0;
    int objCounter = 0;
    int offset = 0;

    // 40 OAM entries of 4 bytes each
    for( int i = 0; i < 40; i++ )
    {
      spriteY = spriteRam[objNo++] & 0xFF;
      spriteY -= 16;
      if( scanline < spriteY || scanline >= (spriteY+spriteSize) )
      {
        objNo += 3;
        continue;
      }

      if( spriteY + spriteSize <= 0 || spriteY >= 144 )
      {
        objNo += 3;
        continue; //don't draw
      }

      spriteX = spriteRam[ objNo++ ] & 0xFF;
      spriteX -= 8;

      if( spriteX <= -8 || spriteX >= 160 )
      {
        objNo += 2;
        continue; //don't draw
      }

      objCounter++;
      if( objCounter > 10 )
        return;

      drawOffset = pixelOffset;
      drawOffset += spriteX;
      
      // tile number; 8x16 sprites use an even/odd tile pair, swapped by a vertical flip (bit 6 of
      // the attributes, the next OAM byte)
      int tile = spriteRam[objNo++] & 0xFF;
      if( spriteSize == 16 )
      {
        tile &= 0xFE;
        if( ((scanline - spriteY) >= 8) != ((spriteRam[objNo] & 0x40) != 0) )
          tile++;
      }

      attributes = spriteRam[objNo++] & 0xFF;
      bPrio = (attributes & 0x80) == 0;
      yFlip = (attributes & 0x40) != 0;
      xFlip = (attributes & 0x20) != 0;

      // Select the tile from VRAM bank 1
      if( (attributes & 8) >> 3 == 1 )
      {
        // Bank-1 sprite tiles use the same +384 numbering as decodeTile.
        tile += 384;
      }

      // Select proper palette
      offset = (attributes & 7) << 2;
      int tileOffset = getTileRowOffset( tile, scanline - spriteY, xFlip, yFlip);
      for( int i2 = 8; i2 != 0; i2-- )
      {
        int pixel = tile_cache[ tileOffset++ ];
        // In colour mode a clear LCDC bit 0 puts every sprite over the background.
        int x = drawOffset - pixelOffset;
        if( pixel != 0 && x >= 0 && x < 160
            && (bPrio || bg_window[ x ] == 0 || (LCDC & 0x01) == 0) )
          pixels[ drawOffset ] = paletteColorSprites[ offset | pixel ];
        drawOffset++;
      }
    }
  }

  /**
   * Key press: clears the key's bit in pad, since pad is active low. Codes 16-19 go to pad[1] and
   * 24-27 to pad[0]. Other codes are ignored.
   */
  @Override
  public final void setControlState( int key )
  {
    // pad bits are active low
    switch( key )
    {
      case 16:
        pad[1] &= ~(1); break;
      case 17:
        pad[1] &= ~(2); break;
      case 18:
        pad[1] &= ~(4); break;
      case 19:
        pad[1] &= ~(8); break;

      case 24:
        pad[0] &= ~(2); break;
      case 25:
        pad[0] &= ~(1); break;
      case 26:
        pad[0] &= ~(4); break;
      case 27:
        pad[0] &= ~(8); break;

      default:
    }
  }

  /**
   * Key release: sets the same bits that setControlState clears.
   */
  @Override
  public final void clearControlState( int key )
  {
    switch( key )
    {
      case 16:
        pad[1] |= (1); break;
      case 17:
        pad[1] |= (2); break;
      case 18:
        pad[1] |= (4); break;
      case 19:
        pad[1] |= (8); break;

      case 24:
        pad[0] |= (2); break;
      case 25:
        pad[0] |= (1); break;
      case 26:
        pad[0] |= (4); break;
      case 27:
        pad[0] |= (8); break;

      default:
    }
  }

  //== (gameboy) memory writing
  public final void writeMemory( int addr, int value )
  {
    int tmpOffset;
    // The address is masked to 16 bits first, so every range test below covers the whole map.
    addr &= 0xFFFF;

    if( addr < 0x8000 )
      mapper.writeRegister( addr & 0x7FFF, value & 0xFF );
    else if( addr < 0xA000 )
    {
      tmpOffset = addr & 0x1FFF;
      vram[tmpOffset] = value &0xFF;
      if( tmpOffset < 0x1800 )
      {
        // Only tile data below 0x1800 marks the cache. Tile map writes need no redecode.
        tile_cache_dirty[ VBK*384 + (tmpOffset>>4) ]= true;
      }
    }
    else if( addr < 0xC000 )
      mapper.writeRam( addr & 0x1FFF, value & 0xFF );
    else if( addr < 0xFE00 )
    {
      if( !emulateCGB )
      {
        mainRam[addr & 0x1FFF] = value & 0xFF;
      }
      else
      {
        // Two banked again are possible
        tmpOffset = addr & 0x1FFF;
        // In CGB mode, 0xC000-0xCFFF is always bank 0 and 0xD000-0xDFFF is the bank in SVBK. Both
        // ranges repeat for the echo area up to 0xFDFF.
        if( (tmpOffset & 0x1000) != 0 )
        {
          wramBank[SVBK][tmpOffset & 0xFFF] = value & 0xFF;
        }
        else
        {
          wramBank[0][tmpOffset & 0xFFF] = value & 0xFF;
        }
      }
    }
    else if( addr < 0xFEA0 )
      spriteRam[addr & 0xFF] = value & 0xFF;
    else if( addr < 0xFF80 )
    {
      // 0xFEA0-0xFEFF is ignored on write and reads back 0.
      if( addr >= 0xFF00 )
        writeIoRegister( addr & 0xFF, value & 0xFF );
    }
    else if( addr < 0xFFFF )
      highRam[addr & 0x7F] = value & 0xFF;
    else if( addr == 0xFFFF )
      cpu.setInterruptEnable( value & 0xFF );
  }

  //== (gameboy) memory reading
  public final int readMemory( int addr )
  {
    int tmpOffset;
    addr &= 0xFFFF;

    // 0x0000-0x3FFF always reads bank 0. Only 0x4000-0x7FFF goes through the mapper.
    if( addr < 0x4000 )
      return rom[0][addr & 0x3FFF] & 0xFF;
    else if( addr < 0x8000 )
      return mapper.readRom( addr & 0x3FFF ) & 0xFF;
    else if( addr < 0xA000 )
      return vram[addr & 0x1FFF] & 0xFF;
    else if( addr < 0xC000 )
      return mapper.readRam( addr & 0x1FFF ) & 0xFF;
    else if( addr < 0xFE00 )
    {
      if( emulateCGB )
      {
        tmpOffset = addr&0x1FFF;
        if( (tmpOffset & 0x1000) != 0 )
        {
          return wramBank[SVBK][tmpOffset & 0xFFF] & 0xFF;
        }
        else
        {
          return wramBank[0][tmpOffset & 0xFFF] & 0xFF;
        }
      }
      else
        return mainRam[addr & 0x1FFF] & 0xFF;
    }
    else if( addr < 0xFEA0 )
      return spriteRam[addr & 0xFF] & 0xFF;
    else if( addr < 0xFF80 )
    {
      if( addr >= 0xFF00 )
      {
        return readIoRegister( addr & 0xFF ) & 0xFF;
      }
      return 0;
    }
    else if( addr < 0xFFFF )
    {
      return highRam[addr & 0x7F] & 0xFF;
    }
    else if( addr == 0xFFFF )
      return cpu.getInterruptEnable() & 0xFF;
    return 0;
  }

  private final void dmaOamTransfer( int value )
  {
    // Copies 160 bytes from value*0x100 at once. Example: 0xC1 copies 0xC100-0xC19F.
    int addrSrc = value << 8;
    for( int i = 0x00; i < 0xA0; i++ )
    {
      spriteRam[ i ] = readMemory( addrSrc++ );
    }
  }

  /* Starts a general purpose or H-blank DMA transfer
   * as set up in HDMA1-HDMA5 (0xFF51-0xFF55).
   */
  private final void startHdmaTransfer()
  {
    // prepare transfer
    srcHDMA = (HDMA1 << 8) | HDMA2;
    // The low 4 bits of both addresses are ignored, so blocks stay 16-byte aligned. The
    // destination is always inside VRAM.
    srcHDMA &= 0xFFF0;
    
    dstHDMA = (HDMA3 << 8) | HDMA4;
    dstHDMA &= 0x1FF0;
    
    // Example: HDMA5 = 0x03 gives (3+1)*16 = 64 bytes.
    lenHDMA = (HDMA5 & 0x7F) + 1;
    lenHDMA *=16; // 16 bytes

    int hdmaMode = (HDMA5 >> 7) & 1;
    if( hdmaMode == 0 )
    {
      // General purpose DMA: copy everything at once
      for( int i = 0; i < lenHDMA; i++ )
      {
        // Every byte is copied through readMemory, so the source may be in ROM, cartridge RAM or
        // work RAM.
        if( dstHDMA < 0x1800 )
        {
          tile_cache_dirty[ VBK*384 + (dstHDMA>>4) ]= true;
        }
        
        vram[ dstHDMA ] = readMemory( srcHDMA );

        srcHDMA = (srcHDMA+1) & 0xFFFF;
        dstHDMA = (dstHDMA+1) & 0x1FFF;
      }

      // Tell the emulator the job is done
      HDMA5 = 0xFF;
    }
    else
    {
      // H-blank DMA, copied 16 bytes per scanline in runHdmaTransfer
      bHDMA = true;
    }
  }

  /** loadDmgPalette
   *  takes a DMG palette register value (0xFF47, 0xFF48, 0xFF49)
   *  and fills the given palette with RGB values
   *
   */
  private static final void loadDmgPalette( int palette[], int value )
  {
    // Each 2-bit field of the register picks one of the four DMG colours. Example: 0xE4 maps
    // colours 0..3 to shades 0..3.
    palette[0] = colours[(value & 3) >> 0];
    palette[1] = colours[(value & 12) >> 2];
    palette[2] = colours[(value & 48) >> 4];
    palette[3] = colours[(value & 192) >> 6];
  }

  /** Writes palette data to a palette buffer and update the RGB
   * colors table
   */
  private static final void writeCgbPaletteData( int vramColors[], int LUT[], int colorIndex, int value )
  {
    int index;
    index = colorIndex & 0x3F;
    
    // Direct Write to the palette RAM
    vramColors[ index ] = value & 0xFF;

    // Colors are always two bytes aligned
    index = index & 0x3E;

    // Refresh the RGB color table
    LUT[index>>1] = (((vramColors[ index ] & 31) << 3) << 16) |
      ((((vramColors[ index ] >> 5) & 7) | ((vramColors[ index+1 ] & 3) << 3)) << 3) << 8 |
      (((vramColors[ index+1 ] >> 2) & 31) << 3);
  }

  /** writeBgPaletteData
   * This one handle the special write of palette data
   * using the BCPS register.
   */
  private final void writeBgPaletteData( int value )
  {
    int index = BCPS & 0x3F;

    // Direct Write to the palette RAM
    vramBgColor[ index ] = value & 0xFF;
    
    // Handle the auto-increment
    if( (BCPS & 0x80) != 0 )
    {
      BCPS &= 0x80;
      // Auto-increment keeps bit 7 and wraps the index from 63 to 0.
      BCPS |= (index+1) & 0x3F;
    }

    // Colors are always two bytes
    index = index & 0x3E;

    // Refresh the RGB color table
    int r, g, b;
    r = (vramBgColor[ index ] & 31) << 3; // 5bits red
    g = (((vramBgColor[ index ] >> 5) & 7) | ((vramBgColor[ index+1 ] & 3) << 3)) << 3; // 5bits green
    b = ((vramBgColor[ index+1 ] >> 2) & 31) << 3; // 5bits blue

    // Refresh the RGB color table
    index = index >> 1;
    paletteColorBackground[ index ] = (r << 16) | (g << 8) | b;
  }

  /** writeSprPaletteData
   * This one handle the special write of palette data
   * using the OCPS register.
   */
  private final void writeSprPaletteData( int value )
  {
    int index = OCPS & 0x3F;

    // Direct Write to the palette RAM
    vramSprColor[ index ] = value & 0xFF;

    // Handle the auto-increment
    if( (OCPS & 0x80) != 0 )
    {
      OCPS &= 0x80;
      OCPS |= (index+1) & 0x3F;
    }

    // Colors are always two bytes
    index = index & 0x3E;

    // Refresh the RGB color table
    int r, g, b;
    r = ((vramSprColor[ index ] & 31) << 3); // 5bits red
    g = ((((vramSprColor[ index ] >> 5) & 7) | ((vramSprColor[ index+1 ] & 3) << 3))) << 3; // 5bits green
    b = (((vramSprColor[ index+1 ] >> 2) & 31) << 3); // 5bits blue

    // Refresh the RGB color table
    index = index >> 1;
    paletteColorSprites[ index ] = (r << 16) | (g << 8) | b;
  }

  public final int readIoRegister( int ioReg )
  {
    switch( ioReg )
    {
      case 0x00: // P1
        // When controlNibble is -1, P1 reads 0xFF. Otherwise the low nibble is the selected key
        // group, active low.
        if( controlNibble != -1 )
        {
          return (P1 & 0xF0) | (pad[ controlNibble ] & 0x0F);
        }
        else
          return 0xFF;

      // Serial Port (JoyLink)
      case 0x01:
        // Serial transfer
        return SB & 0xFF;
      case 0x02:
        // Serial control
        return SC & 0xFF;

      case 0x04:
        return DIV & 0xFF;
      case 0x05:
        return cpu.getTimerCounter() & 0xFF;
      case 0x06:
        return cpu.getTimerModulo() & 0xFF;
      case 0x07:
        return cpu.getTimerControl() & 0xFF;

      // reading interrupt flags
      case 0x0F:
        return cpu.getInterruptFlags() & 0xFF;

      // sound registers
      case 0x10:
      case 0x11:
      case 0x12:
      case 0x13:
      case 0x14:
      case 0x16:
      case 0x17:
      case 0x18:
      case 0x19:
      case 0x1A:
      case 0x1B:
      case 0x1C:
      case 0x1D:
      case 0x1E:
      case 0x20:
      case 0x21:
      case 0x22:
      case 0x23:
      case 0x24:
      case 0x25:
      case 0x26:
        return gbSound.readRegister( ioReg ) & 0xFF;

      //render registers
      case 0x40: // LCDC
        return LCDC & 0xFF;
        
      case 0x41:
      {
        // LCD mode derived from the position within the scanline
        int clocksInFriendlyUnits = clocksPerScanline - cpu.cyclesLeft;
        if( bDoubleSpeed )
          clocksInFriendlyUnits /= 2;

        if( clocksInFriendlyUnits < 204)
        {
          return (STAT & 0xFC) | 3;
        }

        if( clocksInFriendlyUnits < 284)
        {
          return (STAT & 0xFC) | 2;
        }

        if( currentScanline < 144 )
        {
          return (STAT & 0xFC);
        }

        return (STAT & 0xFC) | 1;
      }

      case 0x42:
        return SCY & 0xFF;
      case 0x43:
        return SCX & 0xFF;
      case 0x44:
        return LY & 0xFF;
      case 0x45:
        return LYC & 0xFF;
        
      case 0x47:
        return BGP & 0xFF;
      case 0x48:
        return OBP0 & 0xFF;
      case 0x49:
        return OBP1 & 0xFF;
      case 0x4A:
        return WY & 0xFF;
      case 0x4B:
        return WX & 0xFF;

      //System registers
      case 0x4D:
        // KEY1
        // Bit 7 r/w : 0 = Normal Speed; 1= Double Speed
        KEY1 = (bDoubleSpeed ? 0x80 : 0x00);
        // Bit 7 shows the current speed and bit 0 shows whether a switch is pending.
        return KEY1 | ((cpu.speedSwitchPending == true ) ? 1 : 0);

      case 0x4F: // CGB only
        // Video Ram bank
        return VBK & 0x01;

      case 0x51:
        return HDMA1 & 0xFF;
      case 0x52:
        return HDMA2 & 0xFF;
      case 0x53:
        return HDMA3 & 0xFF;
      case 0x54:
        return HDMA4 & 0xFF;
      case 0x55:
        // Bit 7 reads 0 while an H-blank transfer is active.
        return (bHDMA ? 0 : 0x80) | (HDMA5 & 0x7F);

      //palette reg
      case 0x68: // BCPS
        return BCPS & 0xFF;
      case 0x69: // BCPD
        return emulateCGB? vramBgColor[ BCPS&0x3F ] & 0xFF : 0xFF;

      case 0x70:
        return SVBK & 0x07;
    }

    return 0;
  }

  public final void writeIoRegister( int ioReg, int value )
  {
    int selectBits;
    switch( ioReg )
    {
      //PAD register
      case 0x00: // P1
        P1 = value & 0xFF;
        selectBits = value & 0x30;
        // Selection bits are active low. 0x10 selects group 0 (pad[1]'s keys via index 1) and 0x20
        // the other one. Neither or both gives -1.
        if( selectBits == 0x10 )
        {
          controlNibble = 1;
          return;
        }
        if( selectBits == 0x20 )
        {
          controlNibble = 0;
          return;
        }

        // no single key group selected
        controlNibble = -1;
        return;

      // Serial Port (JoyLink)
      case 0x01:
        // Serial transfer
        SB = value & 0xFF;
        return;

      case 0x02:
        // Serial control
        SC = value;
        // A transfer started with internal clock completes at once, as if no link partner were
        // connected. SB reads 0xFF.
        if( (value & 0x81) == 0x81 )
        {
          SB = 0xFF;
          SC &= 0x7F;
          cpu.requestInterrupt(3);
        }
        return;

      case 0x04:
        // Any write clears DIV, whatever the value.
        DIV = 0;
        return;
      case 0x05:
        cpu.setTimerCounter( value & 0xFF );
        return;
      case 0x06:
        cpu.setTimerModulo( value & 0xFF );
        return;
      case 0x07:
        cpu.setTimerControl( value & 0xFF );
        return;

      // writing interrupt flags
      case 0x0F:
        cpu.setInterruptFlags( value & 0xFF );
        System.out.println( "Writing to IF 0x" + Integer.toHexString(value) );
        return;

      // sound registers and wave RAM
      case 0x10:
      case 0x11:
      case 0x12:
      case 0x13:
      case 0x14:
      case 0x16:
      case 0x17:
      case 0x18:
      case 0x19:
      case 0x1A:
      case 0x1B:
      case 0x1C:
      case 0x1D:
      case 0x1E:
      case 0x20:
      case 0x21:
      case 0x22:
      case 0x23:
      case 0x24:
      case 0x25:
      case 0x26:
      case 0x30:
      case 0x31:
      case 0x32:
      case 0x33:
      case 0x34:
      case 0x35:
      case 0x36:
      case 0x37:
      case 0x38:
      case 0x39:
      case 0x3A:
      case 0x3B:
      case 0x3C:
      case 0x3D:
      case 0x3E:
      case 0x3F:
        gbSound.writeRegister( ioReg, value );
        return;

      case 0x40: // LCDC
        LCDC = value & 0xFF;
        return;

      case 0x41:
        STAT = value & 0xFF;
        return;

      case 0x42: // SCY
        SCY = value & 0xFF;
        return;
      case 0x43: // SCX
        SCX = value & 0xFF;
        return;

      case 0x44: // LY
        // Any write sets the line counter to 0.
        LY = currentScanline = 0;
        return;
      case 0x45:
        LYC = value & 0xFF;
        if( (LCDC & 0x80) != 0 ) // Enable ?
        {
          updateLycStatus();
        }
        return;
        
      case 0x46: // DMA ram transfer (we only have to copy 40 sprites)
        dmaOamTransfer( value & 0xFF );
        return;

      case 0x47: // BG palette
        BGP = value & 0xFF;
        loadDmgPalette( bg_palette, BGP );
        return;
      case 0x48: // Obj0 palette
        OBP0 = value & 0xFF;
        loadDmgPalette( obj0_palette, OBP0 );
        return;
      case 0x49: // Obj1 palette
        OBP1 = value & 0xFF;
        loadDmgPalette( obj1_palette, OBP1 );
        return;
        
      case 0x4A: // WY
        WY = value & 0xFF;
        return;
      case 0x4B: // WX
        WX = value & 0xFF;
        return;

      case 0x4D:
        if( emulateCGB )
        {
          // KEY1
          // Bit 7 r/w : Current Speed     (0=Normal, 1=Double)              (Read Only)
          // Bit 0 r/w : Prepare Speed Switch (0=No, 1=Prepare) (Read/Write)
          KEY1 = value & 0xFF;
          if( (KEY1 & 1) != 0 )
          {
            // Setting bit 0 toggles the speed at once.
            bDoubleSpeed = !bDoubleSpeed;
            cpu.switchSpeed();
          }
          return;
        }
        break;

      case 0x4F:
        if( emulateCGB )
        {
          // VBK
          // Bit 0 r/w : VRAM Bank, only 0-1 usable
          VBK = (value & 0x01);
          vram = vramBank[VBK];
          return;
        }
        break;

      case 0x51:
        HDMA1 = value & 0xFF;
        return;
      case 0x52:
        HDMA2 = value & 0xFF;
        return;
      case 0x53:
        HDMA3 = value & 0xFF;
        return;
      case 0x54:
        HDMA4 = value & 0xFF;
        return;
      case 0x55:
        if( emulateCGB )
        {
          HDMA5 = value & 0xFF;
          // A write with bit 7 clear while an H-blank transfer is running only stops that
          // transfer. Any other write starts a new transfer from the current HDMA1-4.
          if( ((value & 0x80) == 0) && bHDMA )
          {
            // Stop GDMA/HDMA in progress
            bHDMA = false;
            HDMA5 |= 0x80;
            return;
          }
          startHdmaTransfer();
          return;
        }
        break;

      case 0x68: // BCPS
        BCPS = value & 0xFF;
        return;
      case 0x69: // BCPD
        if( emulateCGB )
        {
          writeBgPaletteData( value & 0xFF );
          return;
        }
        break;

      case 0x6A: // OCPS
        OCPS = value & 0xFF;
        return;
      case 0x6B: // OCPD
        if( emulateCGB )
        {
          writeSprPaletteData( value & 0xFF );
          return;
        }
        break;

      case 0x70: // SVBK
        if( emulateCGB )
        {
          SVBK = value & 0x07;
          // Bank 0 cannot be chosen for 0xD000-0xDFFF; 0 is mapped to 1.
          if( SVBK == 0 )
            SVBK = 1;
          return;
        }
      break;

      default:
        System.out.println("Unimplemented register 0x" + Integer.toHexString(ioReg) + " write 0x" +
                           Integer.toHexString(value) + "at PC=0x" + Integer.toHexString(cpu.getRegister("PC")));
        break;
    }
  }

    /** loadRom
   * Reads the rom, computes its CRC32, splits it into
   * 16kb banks and sets up the cartridge mapper
   */
  @Override
  public final void loadRom( InputStream ins, int rom_size )
  {
    try
    {
      // The buffer is sized from rom_size and read until full; a stream that ends early is an error.
      romData = new byte[ rom_size ];
      system.crc.reset();
      new DataInputStream( ins ).readFully( romData );
      system.crc.update( romData );
      crc32 = system.crc.getValue();

      // Number of 16 KB banks, rounded up. Example: 40 KB gives 3 banks, the last one holding 8
      // KB.
      int n = rom_size/0x4000;
      n = rom_size % 0x4000 == 0 ? n : n + 1;
      rom = new byte[n][0x4000];
      for( int i = 0; i < n; i++ )
      {
        // the last bank may be only partly filled
        System.arraycopy( romData, 0x4000*i, rom[i], 0, Math.min( 0x4000, rom_size - 0x4000*i ) );
      }

      // reduce footprint
      romData = null;
      System.gc();

      System.out.println("ROM Internal Name=" + getInternalName());
      // CGB mode is taken from header bit 0x80 at 0x143. resetRegisters reads it, so a CGB reset
      // needs loadRom first.
      emulateCGB = isColorGame();
      System.out.println("This game is Color GB=" + emulateCGB );
      System.out.println("This game has SuperGB functions=" + isSuperGameBoy() );
      // getCartTypeName also creates the mapper. Types that set no mapper are refused.
      System.out.println("Cartridge type=" + getCartTypeName() );
      if( mapper == null )
        throw new IllegalArgumentException( "Unsupported cartridge type 0x" + Integer.toHexString( cartType ) );
      System.out.println("Cartridge ROM size=" + getCartRomSize() );
      System.out.println("Cartridge RAM size=" + getCartRamSize() );
    }
    catch( Exception ex )
    {
      throw new IllegalArgumentException( "Cannot load the ROM: " + ex );
    }
  }

  private final String getInternalName()
  {
    char c;
    String name = "";

    for( int i = 0; i < 0x10; i++ )
    {
      // The title is up to 16 header bytes from 0x134. Zero bytes are skipped.
      c = (char)rom[0][ (0x134 + i) ];
      if( c != 0 )
        name += c;
    }
    return name;
  }

  private final boolean isColorGame()
  {
    int cgbByte = (rom[0][0x143] & 0xFF);
    if( (cgbByte & 0x80) == 0x80 )
      return true;

    return false;
  }

  private final boolean isSuperGameBoy()
  {
    int sgbByte = (rom[0][0x146] & 0xFF);
    if( sgbByte == 0x03 )
      return true;

    return false;
  }

  private final int getCartRomSize()
  {
    cartRomSize = rom[0][0x148] & 0xFF;

    switch( cartRomSize )
    {
      case 0x00:
        return 32*1024;
      case 0x01:
        return 64*1024;
      case 0x02:
        return 128*1024;
      case 0x03:
        return 256*1024;
      case 0x04:
        return 512*1024;
      case 0x05:
        return 1024*1024;
      case 0x06:
        return 2048*1024;
      case 0x52:
        return 1152*1024;
      case 0x53:
        return 1280*1024;
      case 0x54:
        return 1536*1024;
      default:
        System.out.println("Warning ! Unknown ROM size !");
        // -1 is returned for codes not in the table.
        return -1;
    }
  }

  private final int getCartRamSize()
  {
    cartRamSize = rom[0][0x149] & 0xFF;

    switch( cartRamSize )
    {
      case 0x00:
        return 0;
      case 0x01:
        return 0x800;
      case 0x02:
        return 0x2000;
      case 0x03:
        return 0x8000;
      case 0x04:
        return 0x20000;
      default:
        // Unknown RAM size codes are treated as no RAM.
        System.out.println("Warning ! Unknown RAM size ! Assuming NONE");
        return 0;
    }
  }

  private final String getCartTypeName()
  {
    cartType = rom[0][0x147] & 0xFF;
    switch( cartType )
    {
      case 0x00:
        {
          mapper = new FixedRomMapper( this );
          mapper.update();
          return "ROM_ONLY";
        }
      case 0x01:
        {
          mapper = new RamBankMapper( this );
          mapper.update();
          return "ROM_MBC1";
        }
      case 0x02:
        {
          mapper = new RamBankMapper( this );
          mapper.update();
          return "ROM_MBC1_RAM";
        }
      case 0x03:
        {
          mapper = new RamBankMapper( this );
          mapper.update();
          return "ROM_MBC1_RAM_BATT";
        }
      case 0x05:
        {
          mapper = new SmallRamMapper( this );
          mapper.update();
          return "ROM_MBC2";
        }
      case 0x06:
        {
          mapper = new SmallRamMapper( this );
          mapper.update();
          return "ROM_MBC2_BATTERY";
        }
      case 0x08:
        {
          mapper = new FixedRomMapper( this );
          mapper.update();
          return "ROM_RAM";
        }
      case 0x09:
        {
          mapper = new FixedRomMapper( this );
          mapper.update();
          return "ROM_RAM_BATTERY";
        }
      case 0x0B:
        return "ROM_MMM01";
      case 0x0C:
        return "ROM_MMM01_SRAM";
      case 0x0D:
        return "ROM_MMM01_SRAM_BATT";
      case 0x0F:
        {
          mapper = new ClockMapper( this );
          mapper.update();
          return "ROM_MBC3_TIMER_BATT";
        }
      case 0x10:
        {
          mapper = new ClockMapper( this );
          mapper.update();
          return "ROM_MBC3_TIMER_RAM_BATT3";
        }
      case 0x11:
        {
          mapper = new ClockMapper( this );
          mapper.update();
          return "ROM_MBC3";
        }
      case 0x12:
        {
          mapper = new ClockMapper( this );
          mapper.update();
          return "ROM_MBC3_RAM";
        }
      case 0x13:
        {
          mapper = new ClockMapper( this );
          mapper.update();
          return "ROM_MBC3_RAM_BATT";
        }
      case 0x19:
        {
          mapper = new WideRomBankMapper( this );
          mapper.update();
          return "ROM_MBC5";
        }
      case 0x1A:
        {
          mapper = new WideRomBankMapper( this );
          mapper.update();
          return "ROM_MBC5_RAM";
        }
      case 0x1B:
        {
          mapper = new WideRomBankMapper( this );
          mapper.update();
          return "ROM_MBC5_RAM_BATT";
        }
      case 0x1C:
        {
          //MBC5 with RUMBLE support
          mapper = new WideRomBankMapper( this );
          mapper.update();
          return "ROM_MBC5_RUMBLE";
        }
      case 0x1D:
        {
          //MBC5 with RUMBLE + RAM support
          mapper = new WideRomBankMapper( this );
          mapper.update();
          return "ROM_MBC5_RUMBLE_SRAM";
        }
      case 0x1E:
        {
          //MBC5 with RUMBLE + RAM + BATTERY support
          mapper = new WideRomBankMapper( this );
          mapper.update();
          return "ROM_MBC5_RUMBLE_SRAM_BATT";
        }
      case 0x1F:
        return "POCKET_CAMERA";
      case 0xFD:
        return "BANDAI_TAMA5";
      case 0xFE:
        return "HUDSON_HUC3";
      case 0xFF:
        return "HUDSON_HUC1";
    }
    return "UNKNOWN";
  }
}
