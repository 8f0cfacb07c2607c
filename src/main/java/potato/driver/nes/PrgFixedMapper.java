/*
 * NES mapper with a fixed 32K PRG image and no bank switching. One 16K bank is mirrored into both
 * halves, and otherwise the first two banks are used. CHR bank 0 fills the pattern area when CHR
 * ROM exists. writePpu folds name tables, keeps palette mirrors and stores CHR RAM writes. With no
 * mirroring flag set, init ends the process.
 */
package potato.driver.nes;

import potato.driver.PotatoNES;

public final class PrgFixedMapper extends Mapper {
	public byte REGION_PRG[][];
	
	public PrgFixedMapper(PotatoNES nes) {
		super(nes);
	}

	@Override
	public final void init() {
		this.REGION_PRG = new byte[2][];
		// Both halves point to the same array, so 0xC010 reads the same byte as 0x8010.
		if(nes.iPrg16KBanksCount == 1)
		{		
			this.REGION_PRG[0] = nes.REGION_PRG[0];
			this.REGION_PRG[1] = nes.REGION_PRG[0];
		}
		else
		{
			this.REGION_PRG[0] = nes.REGION_PRG[0];
			this.REGION_PRG[1] = nes.REGION_PRG[1];
		}

		if(nes.iChr8KBanksCount != 0)
		{		
			System.arraycopy(nes.REGION_CHR[0], 0, nes.ppu_vram, 0, 0x2000);
		}
		
		// Mirroring type: 1 = four-screen, 2 = vertical, 3 = horizontal
		if(nes.b4Screen)
		{
			nes.iMirroringType = 1;
		}
		else if (nes.bVMirroring)
		{
			nes.iMirroringType = 2;
		}
		else if (nes.bHMirroring)
		{
			nes.iMirroringType = 3;
		}
		else
		{
			System.out.println("Unknown mirroring, exiting");
			System.exit(0);
		}
	}
	
	@Override
	public final int readPrg(int address) {
		address &= 0x7FFF;
		//PRG-ROM 
		return this.REGION_PRG[(address >> 14)][address & 0x3FFF] & 0xFF;
	}
	
	/**
	 * Writes are ignored; the PRG layout never changes after init.
	 */
	@Override
	public final void writePrg(int address, int data) {
		
	}
	
	@Override
	public final void writePpu(int address, int data) {
		address = address & 0x3FFF;
		nes.bPpuEntrant = true;
		
		if(((address >> 8) & 0xFF) >= 0x20 && ((address >> 8) & 0xFF) <= 0x3E)
		{
			address &= 0x2FFF;
			// The page is address bits 10-11; e.g. 0x2805 becomes 0x2005 vertical or 0x2405
			// horizontal, and 0x3000-0x3EFF folds to 0x2000-0x2EFF.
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
			// The mask maps 0x3F20-0x3FFF onto 0x3F00-0x3F1F, and a write to 0x3F00 is copied into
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
		
		// Writes the final address again; pattern writes land only in CHR RAM, whose tile is then
		// decoded again, while CHR ROM keeps its data.
		if(address >= 0x2000 || nes.iChr8KBanksCount == 0)
		{
			nes.ppu_vram[address] = (byte)(data & 0xFF);
		}
		if(address < 0x2000 && nes.iChr8KBanksCount == 0)
		{
			// Each tile is 16 bytes, so 0x0A37 marks tile 0xA3.
			nes.markTileDirty(address >> 4);
		}
		
		nes.bPpuEntrant = false;
	}

}
