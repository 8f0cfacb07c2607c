package potato.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import potato.GameRunner;

class PotatoGBTest
{
    /** A ROM with the header bytes given and a jump from 0x100 to the code at 0x150. */
    private static byte[] rom(int size, int cgb, int type, int romSize, int... code)
    {
        byte[] rom = new byte[size];
        // 0x100 is the entry point; the code goes at 0x150, past the header that ends at 0x14F.
        put(rom, 0x100, 0xC3, 0x50, 0x01);
        // Header bytes: 0x143 the colour flag, 0x147 the cartridge type, 0x148 the ROM size code.
        rom[0x143] = (byte) cgb;
        rom[0x147] = (byte) type;
        rom[0x148] = (byte) romSize;
        put(rom, 0x150, code);
        return rom;
    }

    private static byte[] plain(int... code)
    {
        // 32 KB with type 0: ROM only, no bank switching.
        return rom(0x8000, 0, 0, 0, code);
    }

    private static void put(byte[] rom, int at, int... bytes)
    {
        for (int i = 0; i < bytes.length; i++)
            rom[at + i] = (byte) bytes[i];
    }

    private static PotatoGB run(byte[] rom, int frames) throws Exception
    {
        // No boot ROM is passed; the cartridge starts at 0x100.
        PotatoGB gb = (PotatoGB) GameRunner.start("Game Boy", "gb", rom, null);
        GameRunner.runFrames(gb, frames);
        return gb;
    }

    @AfterEach
    void close() throws Exception
    {
        GameRunner.close();
    }

    @Test
    void showsTilesMapAndPalette() throws Exception
    {
        // tile 1 all colour 3, map entry (0,0) = 1, BGP = 0xE4, LCD on
        run(plain(0x21, 0x10, 0x80, 0x06, 0x10, 0x3E, 0xFF, 0x22, 0x05, 0x20, 0xFC, 0x3E, 0x01, 0xEA, 0x00, 0x98,
            0x3E, 0xE4, 0xE0, 0x47, 0x3E, 0x91, 0xE0, 0x40, 0x18, 0xFE), 2);
        int[] pixels = PotatoDriver.getPixels();
        // Tile 1 fills x 0-7 and y 0-7 of the 160-wide screen: index 7 is the end of row 0, 7 *
        // 160 the start of row 7.
        assertEquals(0x000000, pixels[7]);
        assertEquals(0x000000, pixels[7 * 160]);
        // Index 8 and row 8 fall on tile 0, which is all colour 0.
        assertEquals(0xFFFFDD, pixels[8]);
        assertEquals(0xFFFFDD, pixels[8 * 160]);
    }

    @Test
    void mbc1SwitchesRomAndRamBanks() throws Exception
    {
        // bank 3 to 0x2000, (0x4000) to 0xC000; then bank 2, to 0xC001; RAM on, RAM mode: 0x11 to RAM
        // bank 1, 0x22 to RAM bank 0, then RAM bank 1 to 0xC002
        byte[] rom = rom(0x10000, 0, 1, 1, 0x3E, 0x03, 0xEA, 0x00, 0x20, 0xFA, 0x00, 0x40, 0xEA, 0x00, 0xC0,
            0x3E, 0x02, 0xEA, 0x00, 0x20, 0xFA, 0x00, 0x40, 0xEA, 0x01, 0xC0, 0x3E, 0x0A, 0xEA, 0x00, 0x00, 0x3E,
            0x01, 0xEA, 0x00, 0x60, 0xEA, 0x00, 0x40, 0x3E, 0x11, 0xEA, 0x00, 0xA0, 0xAF, 0xEA, 0x00, 0x40, 0x3E,
            0x22, 0xEA, 0x00, 0xA0, 0x3E, 0x01, 0xEA, 0x00, 0x40, 0xFA, 0x00, 0xA0, 0xEA, 0x02, 0xC0, 0x18, 0xFE);
        // 0x8000 / 0x4000 = 2: this is byte 0 of ROM bank 2, and 0xC000 is byte 0 of bank 3; the
        // program reads each at 0x4000.
        rom[0x8000] = 0x22;
        rom[0xC000] = 0x33;
        PotatoGB gb = run(rom, 1);
        assertEquals(0x33, gb.readMemory(0xC000));
        assertEquals(0x22, gb.readMemory(0xC001));
        // RAM bank 1 keeps 0x11 after bank 0 got 0x22, so the two banks are separate.
        assertEquals(0x11, gb.readMemory(0xC002));
    }

    @Test
    void rumbleAndRomRamCartridgesKeepTheirRam() throws Exception
    {
        // rumble MBC5: RAM on, 0x5A to RAM bank 0, 0x08 (motor on, bank 0) to 0x4000, (0xA000) to 0xC000
        PotatoGB gb = run(rom(0x10000, 0, 0x1D, 1, 0x3E, 0x0A, 0xEA, 0x00, 0x00, 0x3E, 0x5A, 0xEA, 0x00, 0xA0,
            0x3E, 0x08, 0xEA, 0x00, 0x40, 0xFA, 0x00, 0xA0, 0xEA, 0x00, 0xC0, 0x18, 0xFE), 1);
        // The motor bit (0x08) in the bank write must not change the RAM bank, so bank 0 still
        // reads 0x5A.
        assertEquals(0x5A, gb.readMemory(0xC000));
        // ROM+RAM: 0x77 to 0xA000 and back to 0xC000
        gb = run(rom(0x8000, 0, 0x09, 0, 0x3E, 0x77, 0xEA, 0x00, 0xA0, 0xFA, 0x00, 0xA0, 0xEA, 0x00, 0xC0, 0x18,
            0xFE), 1);
        assertEquals(0x77, gb.readMemory(0xC000));
    }

    @Test
    void badRomsAreReported() throws Exception
    {
        assertTrue(GameRunner.error("Game Boy", "gb", new byte[0], null).contains("Cannot load the ROM"));
        // 0xFD is a type the driver does not handle; the message names it in lower-case hex.
        assertTrue(GameRunner.error("Game Boy", "gb", rom(0x8000, 0, 0xFD, 0), null).contains("cartridge type 0xfd"));
    }

    @Test
    void spritesGoBehindTheBackgroundAndAreClippedAtTheEdges() throws Exception
    {
        // tile 1 all colour 3 at map (0,0); OAM 0: Y 12, X 12, tile 1, behind BG; OAM 1: Y 24, X 4,
        // tile 1; BGP = 0xE4, OBP0 = 0x40 (colour 3 light grey); LCD on
        run(plain(0x21, 0x10, 0x80, 0x06, 0x10, 0x3E, 0xFF, 0x22, 0x05, 0x20, 0xFC, 0x3E, 0x01, 0xEA, 0x00, 0x98,
            0x21, 0x00, 0xFE, 0x36, 0x0C, 0x2C, 0x36, 0x0C, 0x2C, 0x36, 0x01, 0x2C, 0x36, 0x80, 0x2C, 0x36, 0x18, 0x2C,
            0x36, 0x04, 0x2C, 0x36, 0x01, 0x3E, 0xE4, 0xE0, 0x47, 0x3E, 0x40, 0xE0, 0x48, 0x3E, 0x93, 0xE0, 0x40, 0x18,
            0xFE), 2);
        int[] pixels = PotatoDriver.getPixels();
        // Sprite 0 starts at screen x 4 (X - 8), over black tile 1; being behind the background,
        // it is hidden there.
        assertEquals(0x000000, pixels[4]);
        // At x 8 the background is colour 0, so sprite 0 shows through in OBP0's light grey.
        assertEquals(0xAAAA88, pixels[8]);
        assertEquals(0xAAAA88, pixels[8 * 160]);
    }

    @Test
    void tallSpriteFlippedShowsItsLowerTileFirst() throws Exception
    {
        // tile 2 all colour 3, tile 3 colour 0; OAM 0: Y 16, X 8, tile 2, Y flip; BGP = OBP0 = 0xE4;
        // LCD on with 8x16 sprites
        run(plain(0x21, 0x20, 0x80, 0x06, 0x10, 0x3E, 0xFF, 0x22, 0x05, 0x20, 0xFC, 0x21, 0x00, 0xFE, 0x36, 0x10,
            0x2C, 0x36, 0x08, 0x2C, 0x36, 0x02, 0x2C, 0x36, 0x40, 0x3E, 0xE4, 0xE0, 0x47, 0xE0, 0x48, 0x3E, 0x97,
            0xE0, 0x40, 0x18, 0xFE), 2);
        int[] pixels = PotatoDriver.getPixels();
        assertEquals(0xFFFFDD, pixels[7 * 160]);
        assertEquals(0x000000, pixels[8 * 160]);
    }

    @Test
    void mappedKeyShowsInP1() throws Exception
    {
        // select the directions, then copy P1 to 0xC000 forever
        PotatoGB gb = run(plain(0x3E, 0x20, 0xE0, 0x00, 0xF0, 0x00, 0xEA, 0x00, 0xC0, 0x18, 0xF9), 1);
        // P1 reads 1 for a key up; Up clears bit 2, giving 0x0B.
        assertEquals(0x0F, gb.readMemory(0xC000) & 0x0F);
        GameRunner.key(KeyEvent.VK_UP, true);
        GameRunner.runFrames(gb, 1);
        assertEquals(0x0B, gb.readMemory(0xC000) & 0x0F);
        GameRunner.key(KeyEvent.VK_UP, false);
        GameRunner.runFrames(gb, 1);
        assertEquals(0x0F, gb.readMemory(0xC000) & 0x0F);
    }

    @Test
    void haltWaitsForVBlank() throws Exception
    {
        // IE = VBlank, EI; loop: HALT, INC (0xC000); the handler is RETI
        byte[] rom = plain(0x21, 0x00, 0xC0, 0x3E, 0x01, 0xE0, 0xFF, 0xFB, 0x76, 0x34, 0x18, 0xFC);
        // 0x40 is the VBlank interrupt vector; 0xD9 is RETI.
        put(rom, 0x40, 0xD9);
        // One VBlank wakes the HALT once a frame, so ten frames count to 10.
        assertEquals(10, run(rom, 10).readMemory(0xC000));
    }

    @Test
    void vblankIsFlaggedFromLine144WithItsInterruptOff() throws Exception
    {
        // IE stays 0: wait for IF bit 0, then LY to 0xC000
        PotatoGB gb = run(plain(0xF0, 0x0F, 0xCB, 0x47, 0x28, 0xFA, 0xF0, 0x44, 0xEA, 0x00, 0xC0, 0x18, 0xFE), 1);
        assertEquals(0x90, gb.readMemory(0xC000));
    }

    @Test
    void channel1IsHeard() throws Exception
    {
        // NR52, NR50, NR51 on; channel 1: 50% duty, volume 15, frequency 0x700 = 512 Hz, trigger
        PotatoGB gb = run(plain(0x3E, 0x80, 0xE0, 0x26, 0x3E, 0x77, 0xE0, 0x24, 0x3E, 0xFF, 0xE0, 0x25, 0x3E, 0x80,
            0xE0, 0x11, 0x3E, 0xF0, 0xE0, 0x12, 0x3E, 0x00, 0xE0, 0x13, 0x3E, 0x87, 0xE0, 0x14, 0x18, 0xFE), 0);
        // Started with no frames run, so the sound begins at the trigger; 60 frames are about a
        // second of a 512 Hz tone.
        short[] samples = GameRunner.sound(gb, 60);
        int edges = GameRunner.risingEdges(samples);
        assertTrue(edges > 500 && edges < 525, "edges " + edges);
        int peak = 0;
        for (short s : samples)
            peak = Math.max(peak, Math.abs(s));
        // Edges alone would pass on a faint signal; the peak checks the volume too.
        assertTrue(peak > 1000, "peak " + peak);
    }

    @Test
    void gbcShowsItsPaletteColours() throws Exception
    {
        // A to 0xC000; BG palette 0 colour 0 = 0x001F (red) through BCPS/BCPD; LCDC = 0x90, whose clear
        // bit 0 still draws the background in colour mode
        PotatoGB gb = run(rom(0x8000, 0x80, 0, 0, 0xEA, 0x00, 0xC0, 0x3E, 0x80, 0xE0, 0x68, 0x3E, 0x1F, 0xE0, 0x69,
            0x3E, 0x00, 0xE0, 0x69, 0x3E, 0x90, 0xE0, 0x40, 0x18, 0xFE), 2);
        // A holds 0x11 at start in colour mode, and the code stores it before touching A.
        assertEquals(0x11, gb.readMemory(0xC000));
        // 0x001F puts 31 in the 5 red bits; 31 << 3 = 0xF8 in the red byte.
        assertEquals(0xF80000, PotatoDriver.getPixels()[0]);
        // The last pixel of the 160 x 144 screen.
        assertEquals(0xF80000, PotatoDriver.getPixels()[160 * 144 - 1]);
    }

    @Test
    void windowPastTheRightEdgeDoesNotThrow() throws Exception
    {
        // WX = 170, window on: line 143 must not throw out of runFrame, in either mode
        int[] code = { 0x3E, 0xAA, 0xE0, 0x4B, 0x3E, 0xB1, 0xE0, 0x40, 0x18, 0xFE };
        run(plain(code), 2);
        run(rom(0x8000, 0x80, 0, 0, code), 2);
    }

    @Test
    void joypadInterruptWakesFromStop() throws Exception
    {
        // directions selected, IE = joypad, EI, STOP, then 1 to 0xC000; the handler writes 0x42 to 0xC001
        byte[] rom = plain(0x3E, 0x20, 0xE0, 0x00, 0x3E, 0x10, 0xE0, 0xFF, 0xFB, 0x10, 0x00, 0x3E, 0x01, 0xEA, 0x00,
            0xC0, 0x18, 0xFE);
        // 0x60 is the joypad interrupt vector; RETI returns to the code after STOP.
        put(rom, 0x60, 0x3E, 0x42, 0xEA, 0x01, 0xC0, 0xD9);
        PotatoGB gb = run(rom, 2);
        // STOP holds the CPU before the store of 1 until a key is pressed.
        assertEquals(0, gb.readMemory(0xC000));
        GameRunner.key(KeyEvent.VK_DOWN, true);
        GameRunner.runFrames(gb, 1);
        assertEquals(0x42, gb.readMemory(0xC001));
        assertEquals(1, gb.readMemory(0xC000));
    }

    @Test
    void serialTransferEndsAndClearsBit7() throws Exception
    {
        // SB = 0x55, SC = 0x81, wait while SC bit 7 is set, then SB to 0xC000
        PotatoGB gb = run(plain(0x3E, 0x55, 0xE0, 0x01, 0x3E, 0x81, 0xE0, 0x02, 0xF0, 0x02, 0xCB, 0x7F, 0x20, 0xFA,
            0xF0, 0x01, 0xEA, 0x00, 0xC0, 0x18, 0xFE), 1);
        // With nothing on the other end the received byte is 0xFF.
        assertEquals(0xFF, gb.readMemory(0xC000));
    }
}
