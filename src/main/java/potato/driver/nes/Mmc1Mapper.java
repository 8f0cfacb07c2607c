/*
 * Emulates a mapper whose registers are loaded serially. Each CPU write to PRG space delivers one
 * bit, and the fifth write commits a 5-bit value to one of four registers chosen by address bits
 * 13-14. A commit takes effect at once: register 0 sets mirroring and which PRG window stays
 * fixed, registers 1 and 2 copy CHR banks into the pattern area of nes.ppu_vram, and register 3
 * repoints the PRG windows. readPrg reads through prgBanks, which hold references to
 * nes.REGION_PRG arrays rather than copies. writePpu folds name table writes by the
 * nes.iMirroringType that register 0 sets.
 */
package potato.driver.nes;

import potato.driver.PotatoNES;

public final class Mmc1Mapper extends Mapper {

    /**
     * Lower and upper 16 KB PRG windows, picked by address bit 14 in readPrg.
     */
    public byte[][] prgBanks;

    /**
     * Bits received so far in the current sequence, 0 to 4; reaching 5 commits the value and
     * resets the count.
     */
    int shiftCount = 0;
    int registerSelect = 0;
    /**
     * Register targeted by the previous write, used to drop a partly shifted value when the target
     * changes.
     */
    int lastRegisterSelect = 0;
    /**
     * Partial value, filled from bit 0 upward.
     */
    int shiftRegister = 0;
    /**
     * Committed values, each 0 to 0x1F; register 3 is further cut to 0x0F.
     */
    int[] registers = new int[4];


    public Mmc1Mapper(PotatoNES nes) {
        super(nes);
    }

    @Override
    public final void init() {
        prgBanks = new byte[2][];
        prgBanks[0] = nes.REGION_PRG[0];
        prgBanks[1] = nes.REGION_PRG[nes.iPrg16KBanksCount - 1];

        if (nes.iChr8KBanksCount != 0) {
            for (int i = 0; i < Math.min(nes.iChr8KBanksCount, 2); i++) {
                System.arraycopy(nes.REGION_CHR[i], 0, nes.ppu_vram, 8192 * i, (8192));
            }
        }
        // 0xC puts 3 in bits 2-3, the mode that fixes the last bank in the upper window, which
        // matches the windows set above.
        registers[0] = 0xC;
        nes.iMirroringType = 0;
    }

    @Override
    public final int readPrg(int addr) {
        addr &= 0x7fff;
        return (prgBanks[(addr >> 14)][addr & 0x3fff]) & 0xff;
    }

    @Override
    public final void writePrg(int address, int data) {
        data = (data & 0xFF);
        lastRegisterSelect = registerSelect;
        registerSelect = (address >> 0xD) & 0x03; // register chosen by address bits 13-14
        // A sequence split across two registers starts over, so bits sent to one register never
        // leak into another.
        if (lastRegisterSelect != registerSelect) {
            shiftRegister = 0;
            shiftCount = 0;
        }
        // Bit 7 set clears only the shift state; the committed registers and bank windows stay as
        // they are.
        if ((data & 0x80) != 0) {
            // Reset:
            System.out.println("MAPPER_1: reset");
            shiftCount = 0;
            shiftRegister = 0;
            return;
        }
        // Bits arrive least significant first: five writes whose bit 0 values are 1, 0, 1, 1, 0
        // build 0b01101 = 0x0D.
        if ((data & 0x01) != 0) {
            shiftRegister |= (1 << shiftCount);
        }
        shiftCount++;

        if (shiftCount == 5) {
            // save data
            registers[registerSelect] = shiftRegister & 0x1F;

            switch (registerSelect) {
                case 0x00: {
                    // mirroring:
                    switch (registers[0] & 0x03) {
                        // Values 0 and 1 both give type 0, which writePpu folds onto table 0.
                        case 0x00:
                        case 0x01: {
                            // single screen
                            nes.iMirroringType = 0;
                        }
                        break;
                        case 0x02: {
                            // vertical
                            nes.iMirroringType = 2;
                        }
                        break;
                        case 0x03: {
                            // horizontal
                            nes.iMirroringType = 3;
                        }
                        break;
                    }

                    // PRG bankswitching:
                    switch ((registers[0] >> 2) & 0x03) {
                        // Only the fixed window is set here. The switchable window changes on the
                        // next register 3 commit, and modes 0 and 1 leave both windows alone.
                        case 0x02: {
                            // fix at 0x8000
                            prgBanks[0] = nes.REGION_PRG[0];
                        }
                        break;
                        case 0x03: {
                            prgBanks[1] = nes.REGION_PRG[nes.iPrg16KBanksCount - 1];
                        }
                        break;
                    }

                }
                break;
                case 0x01: {
                    if (nes.iChr8KBanksCount != 0) {
                        // 4 KB mode
                        if ((registers[0] & 0x10) != 0) {
                            // Bits 1-4 choose the 8 KB bank and bit 0 chooses its half, so 0x07
                            // copies the upper 4 KB of bank 3, wrapped by the count, to 0x0000.
                            int chrBank = ((registers[1] & 0x1F) >> 1) % nes.iChr8KBanksCount;
                            System.arraycopy(nes.REGION_CHR[chrBank], 0x1000 * (registers[1] & 1), nes.ppu_vram, 0, (0x1000));
                            // The pattern bytes were replaced in bulk, so the whole tile cache is
                            // dropped instead of marking single tiles.
                            nes.invalidateTileCache();
                        } else {
                            // 8 KB mode
                            int chrBank = ((registers[1] & 0x1E) >> 1) % nes.iChr8KBanksCount;
                            System.arraycopy(nes.REGION_CHR[chrBank], 0, nes.ppu_vram, 0, (0x2000));
                            nes.invalidateTileCache();
                        }
                    }
                }
                break;
                case 0x02: {
                    // Register 2 acts only in 4 KB mode, where it fills 0x1000-0x1FFF; in 8 KB
                    // mode register 1 already covers both halves.
                    if (nes.iChr8KBanksCount != 0) {
                        // 4 KB mode
                        if ((registers[0] & 0x10) != 0) {
                            int chrBank = ((registers[2] & 0x1F) >> 1) % nes.iChr8KBanksCount;
                            System.arraycopy(nes.REGION_CHR[chrBank], 0x1000 * (registers[2] & 1), nes.ppu_vram, 0x1000, (0x1000));
                            nes.invalidateTileCache();
                        }
                    }
                }
                break;
                case 0x03: {
                    // this doesn't affect the PPU
                    registers[registerSelect] &= 0x0F;
                    int bank = registers[registerSelect];

                    // Example with 8 banks and bank 5: mode 3 puts bank 5 low and bank 7 high,
                    // mode 2 puts bank 0 low and bank 5 high, and modes 0 and 1 put banks 5 and 6
                    // side by side.
                    switch ((registers[0] >> 2) & 0x03) {
                        case 0x00:
                        case 0x01: {
                            prgBanks[0] = nes.REGION_PRG[(bank) % nes.iPrg16KBanksCount];
                            prgBanks[1] = nes.REGION_PRG[(bank + 1) % nes.iPrg16KBanksCount];
                        }
                        break;
                        case 0x02: {
                            prgBanks[0] = nes.REGION_PRG[0];
                            prgBanks[1] = nes.REGION_PRG[bank % nes.iPrg16KBanksCount];
                        }
                        break;
                        case 0x03: {
                            prgBanks[0] = nes.REGION_PRG[(bank) % nes.iPrg16KBanksCount];
                            prgBanks[1] = nes.REGION_PRG[nes.iPrg16KBanksCount - 1];
                        }
                        break;
                    }
                }
                break;
            }
            // Cleared after every commit, so the next write begins a new 5-bit sequence.
            shiftCount = 0;
            shiftRegister = 0;
        }
    }


    @Override
    public final void writePpu(int addr, int data) {

        addr &= 0x3FFF;

        nes.bPpuEntrant = true;

        switch ((addr >> 8) & 0xFF) {
            // pattern tables
            case 0x00: case 0x01: case 0x02: case 0x03: {
                // Tiles are marked dirty only for pattern RAM; with CHR ROM the write is dropped
                // below, so the cache stays valid.
                if (nes.iChr8KBanksCount == 0) {
                    nes.markTileDirty(addr >> 4);
                }
            }
            break;

            case 0x04: case 0x05: case 0x06: case 0x07: {
                if (nes.iChr8KBanksCount == 0) {
                    nes.markTileDirty(addr >> 4);
                }
            }
            break;

            case 0x08: case 0x09: case 0x0A: case 0x0B: {
                if (nes.iChr8KBanksCount == 0) {
                    nes.markTileDirty(addr >> 4);
                }
            }
            break;

            case 0x0C: case 0x0D: case 0x0E: case 0x0F: {
                if (nes.iChr8KBanksCount == 0) {
                    nes.markTileDirty(addr >> 4);
                }
            }
            break;

            case 0x10: case 0x11: case 0x12: case 0x13: {
                if (nes.iChr8KBanksCount == 0) {
                    nes.markTileDirty(addr >> 4);
                }
            }
            break;

            case 0x14: case 0x15: case 0x16: case 0x17: {
                if (nes.iChr8KBanksCount == 0) {
                    nes.markTileDirty(addr >> 4);
                }
            }
            break;

            case 0x18: case 0x19: case 0x1A: case 0x1B: {
                if (nes.iChr8KBanksCount == 0) {
                    nes.markTileDirty(addr >> 4);
                }
            }
            break;

            case 0x1C: case 0x1D: case 0x1E: case 0x1F: {
                if (nes.iChr8KBanksCount == 0) {
                    nes.markTileDirty(addr >> 4);
                }
            }
            break;

            // name tables, folded according to the mirroring type
            case 0x20: case 0x21: case 0x22: case 0x23: case 0x24: case 0x25: case 0x26: case 0x27:
            case 0x28: case 0x29: case 0x2A: case 0x2B: case 0x2C: case 0x2D: case 0x2E: case 0x2F:
            case 0x30: case 0x31: case 0x32: case 0x33: case 0x34: case 0x35: case 0x36: case 0x37:
            case 0x38: case 0x39: case 0x3A: case 0x3B: case 0x3C: case 0x3D: case 0x3E: {
                addr &= 0x2FFF;
                // Splits the folded address into a table number, 0 to 3, and an offset within that
                // 1 KB table.
                int table = (addr & 0x0FFF) / 0x400;
                int offset = addr - (0x2000 + table * 0x400);
                // Type 2 maps tables 0, 1, 2, 3 to 0, 1, 0, 1, type 3 maps them to 0, 0, 1, 1, and
                // any other type leaves the table as it is. Example: 0x2845 is table 2, giving
                // 0x2045 under type 2 and 0x2445 under type 3.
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
                // Keeps 32 palette bytes, so 0x3F25 becomes 0x3F05; only 0x3F00 is copied to the
                // other first entries.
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

        // Runs after every branch, so name table writes land at the folded address; pattern
        // writes land only when pattern memory is RAM, CHR ROM keeps its data.
        if (addr >= 0x2000 || nes.iChr8KBanksCount == 0) {
            nes.ppu_vram[addr] = (byte) data;
        }

        nes.bPpuEntrant = false;
    }
}
