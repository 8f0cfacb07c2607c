/*
 * Base for Game Boy cartridge mappers: it keeps the emulator that subclasses take ROM from and
 * declares the bank-register and ROM/RAM access methods.
 */
package potato.driver.gb;

import potato.driver.PotatoGB;

public abstract class Mapper {
	PotatoGB gameBoy;
	
	public Mapper(PotatoGB gameBoy) {
		this.gameBoy = gameBoy;
	}
	
	public void reset() {
		
	}
	
	public abstract void update();
	
	public abstract int readRom(int address);
	
	public abstract void writeRegister(int address, int value);
	
	public abstract int readRam(int address);
	
	public abstract void writeRam(int address, int value);

}
