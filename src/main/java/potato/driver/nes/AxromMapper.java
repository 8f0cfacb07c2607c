/*
 * Maps a cartridge whose PRG writes pick a 32 KB program window and one shared name table page.
 * init fills the two 16 KB windows and pattern memory, and readPrg serves CPU reads from those
 * windows. writePrg copies a new bank pair into the windows and records the page. writePpu stores
 * PPU writes into nes.ppu_vram, folding name table addresses onto that page. writePrg sets
 * screenPage and writePpu reads it, so name table writes made before the first writePrg land on
 * page 0.
 */
package potato.driver.nes;

import potato.driver.PotatoNES;

public final class AxromMapper extends Mapper {

    /**
     * Lower and upper 16 KB halves of the program window, chosen by address bit 14 in readPrg;
     * each holds its own copy of a bank.
     */
    public byte[][] prgBanks;
    /**
     * 0 or 1, taken from bit 4 of the last PRG write.
     */
    int screenPage;

    public AxromMapper(PotatoNES nes) {
        super(nes);
    }

    @Override
    public final void init() {
        prgBanks = new byte[2][0x4000];
        // copied, since writePrg copies banks into these arrays
        System.arraycopy(nes.REGION_PRG[0], 0, prgBanks[0], 0, 0x4000);
        System.arraycopy(nes.REGION_PRG[1], 0, prgBanks[1], 0, 0x4000);

        // At most two CHR banks are copied back to back from vram offset 0, so a second bank fills
        // 0x2000-0x3FFF.
        int pos = 0;
        if (nes.iChr8KBanksCount != 0) {
            int length = Math.min(2, nes.iChr8KBanksCount);
            for (int i = 0; i < length; i++) {
                for (int j = 0; j < 8192; ) {
                    nes.ppu_vram[pos++] = nes.REGION_CHR[i][j++];
                }
            }
        }
    }

    @Override
    public final int readPrg(int addr) {
        addr &= 0x7FFF;
        // Example: CPU address 0xC123 masks to 0x4123, so bit 14 picks window 1 and the offset is
        // 0x0123.
        return (prgBanks[(addr >> 14)][addr & 0x3fff]) & 0xff;
    }

    private int readVram(int addr) {
        return nes.ppu_vram[addr & 0x3fff] & 0xff;
    }

    @Override
    public final void writePrg(int address, int data) {
        // The 32 KB bank number is doubled to give a pair of 16 KB bank indexes, each wrapped by
        // the bank count. Example with 8 banks: data 0x13 gives 38 % 8 = 6 and 39 % 8 = 7, and its
        // bit 4 also sets screenPage to 1.
        int lowBank = (data << 1) % nes.iPrg16KBanksCount;
        int highBank = ((data << 1) + 1) % nes.iPrg16KBanksCount;
        // Bit 4 picks the 1 KB name table page that all four name tables read and write.
        screenPage = (data >> 4) & 0x01;
        // nes.iSingleScreenPage receives the page as a byte offset, 0 or 0x400.
        nes.iSingleScreenPage = screenPage * 0x400;
        // The bytes are copied rather than the references swapped, so prgBanks stays separate from
        // nes.REGION_PRG.
        System.arraycopy(nes.REGION_PRG[lowBank], 0, prgBanks[0], 0, 0x4000);
        System.arraycopy(nes.REGION_PRG[highBank], 0, prgBanks[1], 0, 0x4000);
    }

    @Override
    public final void writePpu(int addr, int data) {

        addr &= 0x3FFF;

        nes.bPpuEntrant = true;

        switch ((addr >> 8) & 0xFF) {
            // pattern tables
            case 0x00: case 0x01: case 0x02: case 0x03: {
                // addr >> 4 is the 16-byte tile index, so 0x1234 marks tile 0x123; the byte itself
                // is stored after the switch.
                nes.markTileDirty(addr >> 4);
            }
            break;

            case 0x04: case 0x05: case 0x06: case 0x07: {
                nes.markTileDirty(addr >> 4);
            }
            break;

            case 0x08: case 0x09: case 0x0A: case 0x0B: {
                nes.markTileDirty(addr >> 4);
            }
            break;

            case 0x0C: case 0x0D: case 0x0E: case 0x0F: {
                nes.markTileDirty(addr >> 4);
            }
            break;

            case 0x10: case 0x11: case 0x12: case 0x13: {
                nes.markTileDirty(addr >> 4);
            }
            break;

            case 0x14: case 0x15: case 0x16: case 0x17: {
                nes.markTileDirty(addr >> 4);
            }
            break;

            case 0x18: case 0x19: case 0x1A: case 0x1B: {
                nes.markTileDirty(addr >> 4);
            }
            break;

            case 0x1C: case 0x1D: case 0x1E: case 0x1F: {
                nes.markTileDirty(addr >> 4);
            }
            break;

            // name tables
            case 0x20: case 0x21: case 0x22: case 0x23: case 0x24: case 0x25: case 0x26: case 0x27:
            case 0x28: case 0x29: case 0x2A: case 0x2B: case 0x2C: case 0x2D: case 0x2E: case 0x2F:
            case 0x30: case 0x31: case 0x32: case 0x33: case 0x34: case 0x35: case 0x36: case 0x37:
            case 0x38: case 0x39: case 0x3A: case 0x3B: case 0x3C: case 0x3D: case 0x3E: {
                // Folds 0x3000-0x3EFF onto 0x2000-0x2EFF, then every name table onto the selected
                // page.
                addr &= 0x2FFF;
                // Example with screenPage 1: 0x2C45 keeps offset 0x045 and becomes 0x2445.
                addr = 0x2000 + screenPage * 0x400 + (addr & 0x3FF);
            }
            break;

            // palette
            case 0x3F: {
                // Keeps 32 palette bytes, so 0x3F25 becomes 0x3F05.
                addr &= 0xFF1F;
                nes.ppu_vram[addr] = (byte) data;
                // Only a write to 0x3F00 spreads to the other first entries; a write to 0x3F10
                // updates just that entry.
                if (addr != 0x3F00) {
                    nes.setPaletteEntry(addr & 0x1F, data);
                    break;
                }
                // the background color is shared by the first entry of every palette
                nes.ppu_vram[0x3F1C] = nes.ppu_vram[0x3F18] = nes.ppu_vram[0x3F14] = nes.ppu_vram[0x3F10] = nes.ppu_vram[0x3F0C] = nes.ppu_vram[0x3F08] = nes.ppu_vram[0x3F04] = nes.ppu_vram[0x3F00];
                nes.setPaletteEntry(0x00, data);
                nes.setPaletteEntry(0x04, data);
                nes.setPaletteEntry(0x08, data);
                nes.setPaletteEntry(0x0C, data);
                nes.setPaletteEntry(0x10, data);
                nes.setPaletteEntry(0x14, data);
                nes.setPaletteEntry(0x18, data);
                nes.setPaletteEntry(0x1C, data);
            }
            break;
        }

        // Stores the byte for every branch at the possibly rewritten address, so pattern writes
        // replace whatever init copied in.
        nes.ppu_vram[addr] = (byte) (data & 0xFF);

        nes.bPpuEntrant = false;
    }
}
