/*
 * NES mapper with fixed PRG and a switchable 8K CHR bank. The first and last 16K PRG banks are
 * fixed at 0x8000 and 0xC000; with one bank, both halves share it. Any PRG write copies the chosen
 * CHR bank into the pattern area of ppu_vram. writePpu folds name table addresses by the mirroring
 * type and keeps palette mirrors in step.
 */
package potato.driver.nes;

import potato.driver.PotatoNES;

public final class ChrSwitchMapper extends Mapper {
	public byte REGION_PRG[][];
	
	public ChrSwitchMapper(PotatoNES nes) {
		super(nes);
	}


    @Override
	public final void init()
    {	
    	this.REGION_PRG = new byte[2][];
        // Only one or two 16K PRG banks are accepted.
        if(nes.iPrg16KBanksCount > 2) {
            throw new IllegalArgumentException("Mapper 3 takes one or two PRG banks, not " + nes.iPrg16KBanksCount);
        }
        this.REGION_PRG[0] = nes.REGION_PRG[0];
        this.REGION_PRG[1] = nes.REGION_PRG[nes.iPrg16KBanksCount - 1];


        // CHR bank 0 fills the pattern area at start, which needs at least one CHR bank.
        System.arraycopy(nes.REGION_CHR[0], 0, nes.ppu_vram, 0, 0x2000);

        // Mirroring type: 1 = four-screen, 2 = vertical, 3 = horizontal
        if(nes.b4Screen)
        {
            nes.iMirroringType = 1;
        }
        else if  (nes.bVMirroring)
        {
            nes.iMirroringType = 2;
        }
        else
        {
            nes.iMirroringType = 3;
        }
    }
    
    @Override
	public final int readPrg(int address) {
		// Bit 14 picks the half; e.g. 0xC123 masks to 0x4123 and reads offset 0x0123 of the upper
		// bank.
		address &= 0x7FFF;
		//PRG-ROM 
		return this.REGION_PRG[(address >> 14)][address & 0x3FFF] & 0xFF;
	}
	
	@Override
	public final void writePrg(int address, int data)
	{
		//$8000 - $FFFF = Select VROM bank
		int iBank = (data & 0xFF) % nes.iChr8KBanksCount;
		System.out.println("MAPPER_3: switching to VROM bank " + iBank);

		System.arraycopy(nes.REGION_CHR[iBank], 0, nes.ppu_vram, 0, 0x2000) ;
		nes.invalidateTileCache();
	}
	
	@Override
	public final void writePpu(int address, int data)
	{
		address = address & 0x3FFF;
		nes.bPpuEntrant = true;
		
		if(((address >> 8) & 0xFF) >= 0x20 && ((address >> 8) & 0xFF) <= 0x3E)
		{
			address &= 0x2FFF;
			// The page is address bits 10-11. Vertical keeps bit 0 and horizontal keeps bit 1;
			// e.g. 0x2805 (page 2) becomes 0x2005 vertical or 0x2405 horizontal. Four-screen keeps
			// all four pages.
			int iPage = (address & 0xFFF) / 0x400;
			int iOffset = address - (0x2000 + iPage * 0x400);
			switch(nes.iMirroringType)
			{
				case 0:
					iPage = iPage & 0x00;
					break;

				case 2:
					iPage = iPage & 0x01;
					break;

				case 3:
					iPage = (iPage >> 1) & 0x01;
					break;
			}
			address = 0x2000 + iPage * 0x400 +  iOffset;
		}
		else if(((address >> 8) & 0xFF) == 0x3F)
		{
			// The mask folds 0x3F20-0x3FFF onto 0x3F00-0x3F1F. A write to 0x3F00 is copied into
			// every fourth entry.
			address = address & 0xFF1F;
			nes.ppu_vram[address] = (byte) data;
			if (address == 0x3F00){
				nes.ppu_vram[0x3F04] = nes.ppu_vram[0x3F00];
				nes.ppu_vram[0x3F08] = nes.ppu_vram[0x3F00];
				nes.ppu_vram[0x3F0C] = nes.ppu_vram[0x3F00];
				nes.ppu_vram[0x3F10] = nes.ppu_vram[0x3F00];
				nes.ppu_vram[0x3F14] = nes.ppu_vram[0x3F00];
				nes.ppu_vram[0x3F18] = nes.ppu_vram[0x3F00];
				nes.ppu_vram[0x3F1C] = nes.ppu_vram[0x3F00];
				nes.setPaletteEntry(0x00, data);
				nes.setPaletteEntry(0x04, data);
				nes.setPaletteEntry(0x08, data);
				nes.setPaletteEntry(0x0C, data);
				nes.setPaletteEntry(0x10, data);
				nes.setPaletteEntry(0x14, data);
				nes.setPaletteEntry(0x18, data);
				nes.setPaletteEntry(0x1C, data);
			}
			else
				nes.setPaletteEntry(address & 0x001F, data);
		}
		
		// Pattern addresses hold CHR ROM, so only name table and palette writes are stored.
		if(address >= 0x2000)
		{
			nes.ppu_vram[address] = (byte)(data & 0xFF);
		}
		
		nes.bPpuEntrant = false;
	}

	
}
