/*
 * NES mapper that holds PRG as four 8K slots and fills them by copying. Register writes are
 * decoded from address bits 13-15 and bit 0. A write at 0x8000 chooses the target register, CHR
 * inversion and PRG mode, and a write at 0x8001 then runs updateBanks with those settings. So
 * 0x8000 must be written before 0x8001. clock() counts down while rendering and requests an IRQ
 * when the count runs out.
 */
package potato.driver.nes;

import potato.driver.PotatoNES;

public final class IrqMapper 
        extends Mapper {
	public byte REGION_PRG[][];
	int bankRegister;
	int prgMode;
	boolean chrMode;
	int bankData;
	int irqCounter;
	int irqReload;
	boolean irqEnabled;

	public IrqMapper(PotatoNES nes) {
		super(nes);
	}
	
	@Override
	public final void init() {
		/* PRG is held as four 8K banks */
		this.REGION_PRG = new byte[4][0x2000];

		//Start with them in the right locations
		System.arraycopy(nes.REGION_PRG[0], 0, this.REGION_PRG[0], 0, 0x2000);
		// Slots 0-1 take the two halves of the first 16K bank, and slots 2-3 take the last 16K
		// bank.
		System.arraycopy(nes.REGION_PRG[0], 0x2000, this.REGION_PRG[1], 0, 0x2000);
		System.arraycopy(nes.REGION_PRG[nes.iPrg16KBanksCount - 1], 0, this.REGION_PRG[2], 0, 0x2000);
		System.arraycopy(nes.REGION_PRG[nes.iPrg16KBanksCount - 1], 0x2000, this.REGION_PRG[3], 0, 0x2000);

		// With no CHR ROM the pattern area is left as CHR RAM, filled by writePpu.
		if (nes.iChr8KBanksCount != 0) {
			System.arraycopy(nes.REGION_CHR[0], 0, nes.ppu_vram, 0, 0x2000);
		}

		irqEnabled = false;
		irqReload = 0;
		irqCounter = 0;

		// Mirroring type: 1 = four-screen, 2 = vertical, 3 = horizontal
		if(nes.b4Screen)
		{
			nes.iMirroringType = 1;
		}
		else if (nes.bVMirroring)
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
		// Bits 13-14 pick the slot; e.g. 0xE010 masks to 0x6010 and reads slot 3 at offset 0x0010.
		address &= 0x7FFF;
		//PRG-ROM
		return this.REGION_PRG[(address >> 13)][address & 0x1FFF] & 0xFF;
	}

	@Override
	public final void writePrg(int address, int data) {
		data &= 0xFF;
		// The address is moved into 0x8000-0xFFFF. The mask keeps the top three bits and bit 0, so
		// 0x9FFE decodes as 0x8000 and 0xA123 as 0xA001.
		address = (address & 0x7FFF) + 0x8000;
		switch(address & 0xE001)
		{
			case 0x8000:
				bankRegister = data & 0x07;
				chrMode = (data & 0x80) != 0;
				// prgMode 0 or 2 is the slot that register 6 loads. The opposite slot, 2 -
				// prgMode, gets the first 8K of the last 16K bank.
				prgMode = (data & 0x40) != 0 ? 2 : 0;
				//Restore $C000-$DFFF
				System.arraycopy(nes.REGION_PRG[nes.iPrg16KBanksCount - 1], 0, this.REGION_PRG[2 - prgMode], 0, 0x2000);
				break;

			case 0x8001:
				// The data goes to bankData, which updateBanks then uses as the bank number for
				// the selected register.
				bankData = data;
				updateBanks();
				break;

			case 0xA000:
				// A clear bit 0 means vertical mirroring. Four-screen still takes precedence.
				nes.bVMirroring = (data & 1) == 0;
				if(nes.b4Screen)
				{
					nes.iMirroringType = 1;
				}
				else if (nes.bVMirroring)
				{
					nes.iMirroringType = 2;
				}
				else
				{
					nes.iMirroringType = 3;
				}
				break;

			case 0xA001:
				// Bit 7 enables save RAM.
				nes.bEnableSaveRAM = (data & 0x80) != 0;
				break;

			case 0xC000:
				irqReload = data;
				break;

			case 0xC001:
				// Clears the counter: the next clock reloads it from irqReload.
				irqCounter = -1;
				break;

			case 0xE000:
				irqEnabled = false;
				break;

			case 0xE001:
				irqEnabled = true;
				break;
		}
	}

	@Override
	public final void writePpu(int address, int data) {
		address = address & 0x3FFF;

		switch((address >> 8) & 0xFF)
		{
			case 0x00:
			case 0x01:
			case 0x02:
			case 0x03:
			case 0x04:
			case 0x05:
			case 0x06:
			case 0x07:
			case 0x08:
			case 0x09:
			case 0x0A:
			case 0x0B:
			case 0x0C:
			case 0x0D:
			case 0x0E:
			case 0x0F:
			case 0x10:
			case 0x11:
			case 0x12:
			case 0x13:
			case 0x14:
			case 0x15:
			case 0x16:
			case 0x17:
			case 0x18:
			case 0x19:
			case 0x1A:
			case 0x1B:
			case 0x1C:
			case 0x1D:
			case 0x1E:
			case 0x1F:
				// Pattern writes are stored only for CHR RAM. address >> 4 is the 16-byte tile
				// index; e.g. 0x1234 marks tile 0x123.
				if(nes.iChr8KBanksCount == 0) //CHR-RAM
				{
					nes.markTileDirty(address >> 4);
					nes.ppu_vram[address] = (byte) data;
				}
				break;

			case 0x20:
			case 0x21:
			case 0x22:
			case 0x23:
			case 0x24:
			case 0x25:
			case 0x26:
			case 0x27:
			case 0x28:
			case 0x29:
			case 0x2A:
			case 0x2B:
			case 0x2C:
			case 0x2D:
			case 0x2E:
			case 0x2F:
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
				address &= 0x2FFF;
				// Shift by 10 is the same 0x400-byte page split as above; four-screen keeps all
				// four pages.
				int iPage = (address & 0xFFF) >> 10;
				int iOffset = address - (0x2000 + (iPage << 10));
				switch(nes.iMirroringType)
				{
					case 0:
						iPage &= 0x00;
						break;

					case 2:
						iPage &= 0x01;
						break;

					case 3:
						iPage = (iPage >> 1) & 0x01;
						break;
				}
				// Vertical keeps page bit 0 and horizontal keeps bit 1; e.g. 0x2805 is stored at
				// 0x2005 or 0x2405.
				nes.ppu_vram[0x2000 + (iPage << 10) + iOffset] = (byte) data;
				break;

			case 0x3F:
			 	// The byte is stored before the mirror copies, so they take the new 0x3F00 value.
			 	int ppuAddr = address & 0xFF1F;
			 	nes.ppu_vram[ppuAddr] = (byte) data;
            	if(ppuAddr == 0x3F00) {
					nes.ppu_vram[0x3F04] = nes.ppu_vram[0x3F00];
					nes.ppu_vram[0x3F08] = nes.ppu_vram[0x3F00];
					nes.ppu_vram[0x3F0C] = nes.ppu_vram[0x3F00];
					nes.ppu_vram[0x3F10] = nes.ppu_vram[0x3F00];
					nes.ppu_vram[0x3F14] = nes.ppu_vram[0x3F00];
					nes.ppu_vram[0x3F18] = nes.ppu_vram[0x3F00];
					nes.ppu_vram[0x3F1C] = nes.ppu_vram[0x3F00];

					nes.setPaletteEntry(0x00,data);
					nes.setPaletteEntry(0x04,data);
					nes.setPaletteEntry(0x08,data);
					nes.setPaletteEntry(0x0C,data);
					nes.setPaletteEntry(0x10,data);
					nes.setPaletteEntry(0x14,data);
					nes.setPaletteEntry(0x18,data);
					nes.setPaletteEntry(0x1C,data);

                } else {
					nes.setPaletteEntry(ppuAddr & 0x001F, data);
                    }
				nes.ppu_vram[ppuAddr] = (byte) data;
                break;
		}
	}

	/**
	 * A 2K CHR window is copied as two 1K halves. If the first half ends an 8K bank, as offset
	 * 0x1C00 does, the second half comes from the start of the next bank, wrapping to bank 0 after
	 * the last. Nothing is copied without CHR ROM.
	 */
	private final void loadChrBanks2K(int firstBank, int firstOffset, int destOffset)
	{
		if(nes.iChr8KBanksCount != 0)
		{
			int firstDest = destOffset;
			nes.markTilesDirty(firstDest, firstDest + 0x800);
			/* Lower 1K bank */
			System.arraycopy(nes.REGION_CHR[firstBank], firstOffset, nes.ppu_vram, firstDest, 0x400);
			firstDest += 0x400;
			firstOffset += 0x400;
			/* If this overflows a bank, increment and reset offset */
			if (firstOffset == 0x2000)
			{
				firstBank = (firstBank + 1) % nes.iChr8KBanksCount;
				firstOffset = 0;
			}
			/* Carry over into next bank, 1K at a time */
			System.arraycopy(nes.REGION_CHR[firstBank], firstOffset, nes.ppu_vram, firstDest, 0x400);
		}
	}
	/**
	 * A 1K CHR window is copied, and only those 64 tiles are marked for decoding again.
	 */
	private final void loadChrBank1K(int firstBank, int firstOffset, int destOffset)
	{ 
		if(nes.iChr8KBanksCount != 0)
		{
			System.arraycopy(nes.REGION_CHR[firstBank], firstOffset, nes.ppu_vram, destOffset, 0x400);
			nes.markTilesDirty(destOffset, destOffset + 0x400);
		}
	}
	/**
	 * An 8K half of a 16K bank is copied into a slot; firstOffset is 0 or 0x2000.
	 */
	private final void loadPrgBank(int firstBank, int firstOffset, int destBank)
	{
		System.arraycopy(nes.REGION_PRG[firstBank], firstOffset, this.REGION_PRG[destBank], 0, 0x2000);
	}
	/**
	 * Registers 0-1 load 2K CHR windows and 2-5 load 1K windows. chrMode swaps which half of the
	 * pattern table each group uses. Register 6 loads the PRG slot given by prgMode after
	 * restoring the other switchable slot, and register 7 loads slot 1.
	 */
	private final void updateBanks()
	{
		int chrBank, bank;
		// bankData bits 3 and up pick the 8K CHR bank and bits 0-2 the 1K slot inside it; e.g.
		// 0x0D gives bank 1, offset 0x1400.
		chrBank = nes.iChr8KBanksCount != 0 ? (bankData >> 3) % nes.iChr8KBanksCount : 0;
		int offset = (bankData & 7) * 0x400;
		switch(bankRegister)
		{
			case 0x0:
				loadChrBanks2K(chrBank, offset, chrMode ? 0x1000 : 0);
				break;

			case 0x1:
				loadChrBanks2K(chrBank, offset, chrMode ? 0x1800 : 0x800);
				break;

			case 0x2:
				loadChrBank1K(chrBank, offset, chrMode ? 0x0000 : 0x1000);
				break;

			case 0x3:
				loadChrBank1K(chrBank, offset, chrMode ? 0x0400 : 0x1400);
				break;

			case 0x4:
				loadChrBank1K(chrBank, offset, chrMode ? 0x0800 : 0x1800);
				break;

			case 0x5:
				loadChrBank1K(chrBank, offset, chrMode ? 0x0C00 : 0x1C00);
				break;

			case 0x6:
				// bankData counts 8K banks; e.g. 5 gives 16K bank 2 at offset 0x2000.
				bank = (bankData >> 1) % nes.iPrg16KBanksCount;
				offset = (bankData & 1) * 0x2000;
				//Reset $C000 - $DFFF
				System.arraycopy(nes.REGION_PRG[nes.iPrg16KBanksCount - 1], 0, this.REGION_PRG[2 - prgMode], 0, 0x2000);
				loadPrgBank(bank, offset, prgMode);
				break;

			case 0x7:
				bank = (bankData >> 1) % nes.iPrg16KBanksCount;
				offset = (bankData & 1) * 0x2000;
				//Reset $C000 - $DFFF
				System.arraycopy(nes.REGION_PRG[nes.iPrg16KBanksCount - 1], 0, this.REGION_PRG[2 - prgMode], 0, 0x2000);
				loadPrgBank(bank, offset, 1);
				break;
		}
	}

	/**
	 * Counting happens only while the IRQ is enabled, on scanlines 0-239 with rendering on. A
	 * counter below zero, left by a 0xC001 write, is first reloaded. The post-decrement fires on
	 * the old value 0, so with irqReload 2 the IRQ comes on the third counted call, then it
	 * reloads.
	 */
	@Override
	public final void clock()
	{
		if (irqEnabled && nes.currentScanline < 240 &&	(nes.isBackgroundEnabled() || nes.isSpritesEnabled())) {
				if (irqCounter < 0)
					irqCounter = irqReload;
				if(irqCounter-- == 0){
					irqCounter = irqReload; 
					nes.requestIrq();
				}

		}
	}
}
