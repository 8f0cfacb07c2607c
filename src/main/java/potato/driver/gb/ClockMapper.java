/*
 * Game Boy cartridge mapper with a switchable ROM bank, four 8K RAM banks, and clock registers
 * that are read and written through the RAM window. writeRegister decodes the address: below
 * 0x2000 enables RAM, below 0x4000 picks the ROM bank, below 0x6000 picks a RAM bank or clock
 * register, and higher addresses latch the clock. readRam and writeRam then go to the selected RAM
 * bank or clock field. update() loads romBanks, so it must run before readRom.
 */
package potato.driver.gb;

import potato.driver.PotatoGB;

/**
 * Mapper for games with a Real Time Clock (RTC)
 */
public final class ClockMapper extends Mapper {
	byte[][] romBanks;
	private int romBank;
	private int ramBank;
	private int romBankCount;
	private byte[][] ramBanks = new byte[4][0x2000];
	private boolean ramEnabled;
	//RTC extensions
	private boolean rtcSelected = false;
	private int latchValue;
	private int prevLatch;
	private int rtcRegister;
	
	//RTC registers
	private int seconds;
	private int minutes;
	private int hours;
	private int days;
	private int dayCarry;
	
	public ClockMapper(PotatoGB gb) {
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
		seconds = minutes = hours = days = dayCarry = 0;
	}
	
	@Override
	public final int readRom(int address) {
		return romBanks[romBank][address] & 0xFF;
	}

	@Override
	public final void writeRegister(int address, int value) {
		if(address < 0x2000) {
			if((value & 0x0F) == 0x0A) {
				ramEnabled = true;
				return;
			}
			ramEnabled = false;
			return;
		}
		if(address < 0x4000) {
			// Seven bank bits are used. Zero becomes 1, then the result wraps on the bank count;
			// e.g. 0x45 with 32 banks selects bank 5.
			int bank = (value & 0x7F);
			if(bank == 0x00) {
				bank = 0x01;
			}
			romBank = bank % romBankCount;
			return;
		}
		if(address < 0x6000) {
			// Nibbles 0-3 select RAM and 0x08-0x0C select a clock register. Any other nibble
			// leaves the current selection as it is.
			int nibble = value & 0x0F;
			if(nibble <= 0x03) {
				ramBank = nibble;
				rtcSelected = false;
				return;
			}
			if(nibble >= 0x08 && nibble <= 0x0C) {
				rtcSelected = true;
				rtcRegister = nibble;
			}
			return;
		}
		//Latch value written
		prevLatch = latchValue;
		latchValue = (value & 0x01);
		// Only a change of bit 0 from 0 to 1 latches, so writing 1 twice in a row latches once.
		if(latchValue == 0x01 && prevLatch == 0x00) {
			latchClock();
		}
	}
	
	/**
	 * Whole seconds of System.nanoTime, whose origin is arbitrary, are split into fields. days
	 * keeps the low 8 bits of the day count modulo 365, and dayCarry keeps bit 8; e.g. 300 days
	 * gives days 44 and dayCarry 1.
	 */
	private final void latchClock() {
		long time = System.nanoTime();
		
		long tempClock;
		tempClock = (time / 1000000000L);
		
		seconds = (int) ((tempClock % 60) & 0xFF);
		tempClock /= 60;
		minutes = (int) ((tempClock % 60) & 0xFF);
		tempClock /= 60;
		hours = (int) ((tempClock % 24) & 0xFF);
		tempClock /= 24;
		days = (int) ((tempClock % 365) & 0xFF);
		dayCarry = (int) (((tempClock % 365) >> 8) & 0x01);
	}
	
	@Override
	public final int readRam(int address) {
		if(ramEnabled) {
			if(!rtcSelected) {
				return ramBanks[ramBank][address] & 0xFF;
			}
			switch(rtcRegister) {
				case 0x08: {
					return seconds & 0xFF;
				}
				case 0x09: {
					return minutes & 0xFF;
				}
				case 0x0A: {
					return hours & 0xFF;
				}
				case 0x0B: {
					return days & 0xFF;
				}
				case 0x0C: {
					return dayCarry & 0xFF;
				}
			}
		}
		// Reads return 0xFF while RAM is disabled, whichever bank or clock register is selected.
		return 0xFF;
	}
	
	@Override
	public final void writeRam(int address, int value) {
		if(ramEnabled) {
			if(!rtcSelected) {
				ramBanks[ramBank][address] = (byte) (value & 0xFF);
				return;
			}
			switch(rtcRegister) {
				case 0x08: {
					seconds = value & 0xFF;
					break;
				}
				case 0x09: {
					minutes = value & 0xFF;
					break;
				}
				case 0x0A: {
					hours = value & 0xFF;
					break;
				}
				case 0x0B: {
					days = value & 0xFF;
					break;
				}
				case 0x0C: {
					dayCarry = value & 0xFF;
				}
			}
		}
	}

}
