package potato.driver.gb;

import potato.driver.PotatoGB;

/**
 * Banked mapper with up to 4 RAM banks of 8KB and a selectable ROM/RAM banking mode.
 */
public final class RamBankMapper extends Mapper {
	byte[][] romBanks;
	private static final int MODE_ROM_BANK = 0x00;
	private static final int MODE_RAM_BANK = 0x01;
	private int bankMode;
	private int romBank;
	private int ramBank;
	private int romBankCount;
	private byte[][] ramBanks = new byte[4][0x2000];
	private boolean ramEnabled;
	
	public RamBankMapper(PotatoGB gb) {
		super(gb);
	}

	@Override
	public final void reset() {
		
	}
	
	@Override
	public final void update() {
		this.romBanks = gameBoy.rom;
		// update rebinds to the current ROM and resets banking, so it must run after gameBoy.rom
		// is loaded; an empty ROM gives romBankCount 0 and later modulos throw.
		bankMode = MODE_ROM_BANK;
		romBank = 0x01;
		ramBank = 0x00;
		romBankCount = romBanks.length;
	}
	
	@Override
	public final int readRom(int address) {
		return romBanks[romBank][address] & 0xFF;
	}
	
	@Override
	public final void writeRegister(int address, int value) {
		if(address < 0x2000) {
			// Only a low nibble of 0xA enables RAM; any other value, including 0x0B, disables it.
			if((value & 0xF) == 0xA) {
				ramEnabled = true;
				return;
			} 
			ramEnabled = false;
			return;
		}
		if(address < 0x4000) {
			int bank = value & 0x1F;
			if(bank == 0x00) {
				bank = 0x01;
			}
			// Bits 5-6 of the current bank survive and the low five bits are replaced, so a later
			// upper-bits write combines with this one; the modulo keeps the index below
			// romBankCount.
			romBank = ((romBank & 0x60) | (bank & 0x1F)) % romBankCount;
			return;
		}
		if(address < 0x6000) {
			int bankBits = value & 0x03;
			switch(bankMode) {
				case MODE_ROM_BANK: {
					// In ROM mode the two bits become bank bits 5-6, e.g. bankBits 2 with low bits 3
					// gives bank 0x43 before the modulo.
					romBank = ((bankBits << 5) | (romBank & 0x1F)) % romBankCount;
					return;
				}
				case MODE_RAM_BANK: {
					// In RAM mode the two bits select RAM bank 0-3.
					ramBank = bankBits;
					return;
				}
			}
			return;
		}
		//Bank mode select written to
		bankMode = value & 0x01;
	}
	
	@Override
	public final int readRam(int address) {
		if(ramEnabled) {
			return ramBanks[ramBank][address] & 0xFF;
		}
		return 0xFF;
	}
	
	@Override
	public final void writeRam(int address, int value) {
		if(ramEnabled) {
			ramBanks[ramBank][address] = (byte) (value & 0xFF);
		}
	}

}
