/*
 * Emulates a mapper with a switchable lower 16 KB PRG window and the last bank fixed in the upper
 * window, for cartridges that carry pattern RAM only. init picks the starting windows, rejects CHR
 * ROM and derives nes.iMirroringType from the header flags. writePrg then repoints only the lower
 * window. writePpu stores PPU writes into nes.ppu_vram, marking tiles dirty and folding name table
 * addresses by that mirroring type.
 */
package potato.driver.nes;

import potato.driver.PotatoNES;

public final class UnromMapper extends Mapper {

    /**
     * References into nes.REGION_PRG, not copies; index 1 is set once by init and never changed.
     */
    public byte[][] prgBanks;

    public UnromMapper(PotatoNES nes) {
        super(nes);
    }

    @Override
    public final void init() {
        prgBanks = new byte[2][];
        prgBanks[0] = nes.REGION_PRG[0];
        // The upper window stays on the last bank for the life of the mapper.
        prgBanks[1] = nes.REGION_PRG[nes.iPrg16KBanksCount - 1];

        // A cartridge with CHR ROM is refused.
        if (nes.iChr8KBanksCount != 0) {
            throw new IllegalArgumentException("Mapper 2 with CHR ROM banks is not supported");
        }

        // Four-screen carts are given type 1, which keeps the four name tables apart.
        if (nes.b4Screen) {
            nes.iMirroringType = 1;
        } else {
            if (nes.bVMirroring) {
                nes.iMirroringType = 2;
            } else {
                nes.iMirroringType = 3;
            }
        }
    }

    @Override
    public final int readPrg(int addr) {
        addr &= 0x7FFF;
        // Example: 0xC123 masks to 0x4123, which selects the fixed upper window at offset 0x0123.
        return (prgBanks[addr >> 0xE][addr & 0x3FFF]) & 0xFF;
    }

    @Override
    public final void writePrg(int ignoreAddr, int data) {
        // The write address plays no part; the data byte, wrapped by the bank count, picks the
        // lower bank, so 0x0A with 8 banks selects bank 2.
        int bank = (data & 0xFF) % (nes.iPrg16KBanksCount);
        prgBanks[0] = nes.REGION_PRG[bank];
    }

    @Override
    public final void writePpu(int addr, int data) {

        addr &= 0x3FFF;

        nes.bPpuEntrant = true;

        switch ((addr >> 8) & 0xFF) {
            // pattern tables
            case 0x00: case 0x01: case 0x02: case 0x03: {
                // Pattern memory is always RAM here because init refuses CHR ROM, so each write
                // marks its 16-byte tile; 0x1234 marks tile 0x123.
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

            // name tables, folded according to the mirroring type
            case 0x20: case 0x21: case 0x22: case 0x23: case 0x24: case 0x25: case 0x26: case 0x27:
            case 0x28: case 0x29: case 0x2A: case 0x2B: case 0x2C: case 0x2D: case 0x2E: case 0x2F:
            case 0x30: case 0x31: case 0x32: case 0x33: case 0x34: case 0x35: case 0x36: case 0x37:
            case 0x38: case 0x39: case 0x3A: case 0x3B: case 0x3C: case 0x3D: case 0x3E: {
                addr &= 0x2FFF;
                // Finds the table, 0 to 3, and its offset. Type 2 maps tables to 0, 1, 0, 1, type
                // 3 maps them to 0, 0, 1, 1, and type 1 leaves them apart, so 0x2845 lands at
                // 0x2045, 0x2445 or 0x2845 respectively.
                int table = (addr & 0x0FFF) / 0x400;
                int offset = addr - (0x2000 + table * 0x400);
                switch (nes.iMirroringType) {
                    case 0:
                        table = 0;
                        break;
                    case 2:
                        table &= 1;
                        break;
                    case 3:
                        table = (table >> 1) & 1;
                        break;
                }
                addr = 0x2000 + table * 0x400 + offset;
            }
            break;

            // palette
            case 0x3F: {
                // Palette folding turns 0x3F25 into 0x3F05; only 0x3F00 spreads to the other first
                // entries.
                addr &= 0xFF1F;
                nes.ppu_vram[addr] = (byte) data;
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

        // Runs after every branch, storing pattern bytes directly and name table bytes at the
        // folded address.
        nes.ppu_vram[addr] = (byte) (data & 0xFF);

        nes.bPpuEntrant = false;
    }
}
