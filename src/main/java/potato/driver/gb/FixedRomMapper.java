package potato.driver.gb;

import potato.driver.PotatoGB;

/**
 * Only uses Bank 1, and no RAM.
 */
public final class FixedRomMapper extends Mapper {
	byte[][] romBanks;
	
	public FixedRomMapper(PotatoGB gb) {
		super(gb);
	}

	@Override
	public final void reset() {
		
	}
	
	@Override
	public final void update() {
		this.romBanks = gameBoy.rom;
	}
	
	@Override
	public final int readRom(int address) {
		// Every ROM read, including addresses from the start of the ROM, comes from bank 1, so the
		// ROM needs at least two banks.
		return romBanks[0x01][address] & 0xFF;
	}
	
	@Override
	public final void writeRegister(int address, int value) {
		
	}
	
	@Override
	public final int readRam(int address) {
		// No cartridge RAM: reads return 0xFF and writes are ignored.
		return 0xFF;
	}
	
	@Override
	public final void writeRam(int address, int value) {
		
	}

}
