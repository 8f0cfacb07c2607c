package potato.driver.gb;

import potato.driver.PotatoGB;

/**
 * Only uses Bank 1; RAM only on ROM+RAM cartridges (types 0x08 and 0x09).
 */
public final class FixedRomMapper extends Mapper {
	byte[][] romBanks;
	private byte[] ram;
	
	public FixedRomMapper(PotatoGB gb) {
		super(gb);
	}

	@Override
	public final void reset() {
		
	}
	
	@Override
	public final void update() {
		this.romBanks = gameBoy.rom;
		ram = (romBanks[0][0x147] & 0xFF) >= 0x08 ? new byte[0x2000] : null;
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
		// Without cartridge RAM, reads return 0xFF and writes are ignored.
		return ram != null ? ram[address] & 0xFF : 0xFF;
	}
	
	@Override
	public final void writeRam(int address, int value) {
		if(ram != null) {
			ram[address] = (byte) value;
		}
	}

}
