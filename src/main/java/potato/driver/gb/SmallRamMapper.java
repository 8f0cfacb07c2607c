/*
 * Game Boy cartridge mapper with a four-bit ROM bank number and 512 four-bit RAM cells. Bit 8 of a
 * register write address chooses the register: clear below 0x2000 sets RAM enable, and set in
 * 0x2000-0x3FFF selects the ROM bank. Other writes are ignored. update() must run before readRom.
 */
package potato.driver.gb;

import potato.driver.PotatoGB;

/**
 * Mapper with a 4-bit ROM bank number and only 512 half-bytes of RAM.
 */
public final class SmallRamMapper extends Mapper {
	byte[][] romBanks;
	private int romBank;
	private int romBankCount;
	private byte[] ram = new byte[0x200];
	private boolean ramEnabled;
	
	public SmallRamMapper(PotatoGB gb) {
		super(gb);
	}

	@Override
	public final void reset() {
		
	}

	@Override
	public final void update() {
		this.romBanks = gameBoy.rom;
		romBank = 0x01;
		romBankCount = romBanks.length;
	}
	
	@Override
	public final int readRom(int address) {
		return romBanks[romBank][address] & 0xFF;
	}
	
	@Override
	public final void writeRegister(int address, int value) {
		int registerBit = (address & 0x100) >> 8;
		if(address < 0x2000) {
			if(registerBit == 0x00) {
				ramEnabled = (value & 0xF) == 0xA;
			}
			return;
		}
		if(address < 0x4000) {
			if(registerBit == 0x01) {
				int bank = value & 0x0F;
				if(bank == 0x00) {
					bank = 0x01;
				}
				// A written 0 becomes bank 1; e.g. 0x10 masks to 0 and selects bank 1.
				romBank = (bank & 0x0F) % romBankCount;
			}
			return;
		}
	}
	
	@Override
	public final int readRam(int address) {
		if(ramEnabled) {
			// The nine-bit mask repeats the RAM every 0x200 bytes, so 0x0345 reads cell 0x145.
			// Only the low nibble is returned.
			return ram[address & 0x1FF] & 0x0F;
		}
		return 0xFF;
	}
	
	@Override
	public final void writeRam(int address, int value) {
		if(ramEnabled) {
			ram[address & 0x1FF] = (byte) (value & 0x0F);
		}
	}

}
