package potato.driver.gb;

import potato.driver.PotatoGB;

/**
 * Mapper with a 9-bit ROM bank number and up to 16 RAM banks of 8KB.
 */
public final class WideRomBankMapper extends Mapper {
	byte[][] romBanks;
	private int romBank;
	private int ramBank;
	private int romBankCount;
	private int ramBankMask;
	private byte[][] ramBanks = new byte[16][0x2000];
	private boolean ramEnabled;
	
	public WideRomBankMapper(PotatoGB gb) {
		super(gb);
	}

	@Override
	public final void reset() {
		
	}
	
	@Override
	public final void update() {
		this.romBanks = gameBoy.rom;
		romBank = 0x01;
		ramBank = 0x00;
		romBankCount = romBanks.length;
		// On rumble cartridges (types 0x1C-0x1E) bit 3 of the RAM bank register drives the motor.
		ramBankMask = (romBanks[0][0x147] & 0xFF) >= 0x1C ? 0x07 : 0x0F;
	}
	
	@Override
	public final int readRom(int address) {
		return romBanks[romBank][address] & 0xFF;
	}
	
	@Override
	public final void writeRegister(int address, int value) {
		value &= 0xFF;
		if(address < 0x2000) {
			if((value & 0xF) == 0xA) {
				ramEnabled = true;
				return;
			}
			ramEnabled = false;
			return;
		}
		if(address < 0x3000) {
			// Keeps only bit 8 and replaces the low eight bits, so the two registers can be
			// written in either order.
			romBank &= 0x100;
			// Unlike the other mappers, bank 0 is not remapped to 1 here.
			romBank |= value & 0xFF;
			romBank %= romBankCount;
			return;
		}
		if(address < 0x4000) {
			romBank &= 0xFF;
			// Only bit 0 of the value is used, as bank bit 8; e.g. 0x1 with low byte 0x05 gives
			// bank 0x105 before the modulo.
			romBank |= (value & 0x01) << 8;
			romBank %= romBankCount;
			return;
		}
		if(address < 0x6000) {
			// Four bits give up to 16 RAM banks, matching the size of ramBanks; three on rumble
			// cartridges.
			ramBank = value & ramBankMask;
		}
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
