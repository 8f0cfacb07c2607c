/*
 * Decodes a 16-bit Z80 address space for the MegaDrive, routing each byte access to mirrored RAM,
 * the YM2612, the VDP or PSG, a nine-write bank register, or the machine's memory through a 32K
 * window at 0x8000. Only the bank register state is saved; the devices come from the machine at
 * construction.
 */
package potato.driver;

import java.io.IOException;

import potato.cpu.z80.PortAccess;
import potato.gpu.VdpPorts;
import potato.soundchip.SN76489;
import potato.soundchip.YM2612;
import potato.system.Saveable;
import potato.system.StateReader;
import potato.system.StateWriter;

// GenesisMemoryMap
// MegaDrive memory map implementation

final class GenesisMemoryMap implements MemoryDevice, PortAccess, Saveable
{
	PotatoGEN machine;
	int[] ram;
	YM2612 ym2612;
	VdpPorts vdp;
	SN76489 psg;

	/**
	 * Next slot of serialBits; it wraps after 8, and wrapping back to 0 commits a bank.
	 */
	private int serialIndex = 0;
	private int[] serialBits = new int[9];
	private int serialValue;

	public final void saveState(StateWriter sw) throws IOException
	{
		sw.writeInt(serialIndex);
		sw.writeArray(serialBits);
		sw.writeInt(serialValue);

	}

	/**
	 * Reads fields in the order saveState writes them.
	 */
	public final void loadState(StateReader sr) throws IOException
	{
		serialIndex = sr.readInt();
		sr.readArray(serialBits);
		serialValue = sr.readInt();
	}

	public GenesisMemoryMap(PotatoGEN gen, int[] ram)
	{
		machine = gen;
		this.ram = ram;
		ym2612 = gen.ym2612;
		psg = gen.sn76489;
		vdp = gen.gpu;
	}

	public final int readMemory(int address)
	{
		address &= 0xffff;

		if (address < 0x4000) // ram
		{
			// The 8K of RAM is mirrored: 0x2000 and 0x0000 share a cell.
			address &= 0x1fff;
			return ram[address];
		} else if (address < 0x6000) // ym2612
		{
			// Four YM2612 registers, mirrored through the whole range.
			address &= 3;
			return ym2612.read(address);
		} else if (address < 0x7f00) // Unmapped
			return 0xff;
		else if (address < 0x8000) // VDP
		{
			address &= 31;
			return vdp.readByte(address);
		}

		// Cartridge ROM (bank swappable)
		return machine.readMemory(serialValue + (address & 0x7fff));
	}

	public final void writeMemory(int address, int value)
	{
		address &= 0xffff;

		if (address < 0x4000) // ram
		{
			address &= 0x1fff;
			ram[address] = (value & 0xff);
			return;
		} else if (address < 0x6000) // ym2612
		{
			address &= 3;
			ym2612.write(address, value);
			return;
		} else if (address < 0x6100) // Bank register
		{
			// 9 bit shift register for (kind of) serial processing
			serialBits[serialIndex++] = value & 1;
			serialIndex %= 9;

			// If 9 bits received, push value into bank register
			if (serialIndex == 0)
			{
				serialValue = 0;

				// Bit i goes to bit i+15: a first write of 1 and then eight 0s gives 0x8000, so
				// address 0x8123 then reaches machine address 0x8123.
				for (int i = 8; i >= 0; i--)
				{
					if (serialBits[i] != 0)
						serialValue |= (1 << (i + 15));
				}
			}
			return;
		} else if (address < 0x7f00) // Unmapped
			return;
		else if (address < 0x8000) // VDP
		{
			// Offsets 0x00-0x0f reach the VDP; 0x10-0x1f all write the PSG.
			address &= 0x1f;
			if (address < 0x10)
				vdp.writeByte(address, value);
			else
				psg.write(value);
			return;
		}

		// Cartridge ROM (bank swappable)
		machine.writeMemory(serialValue + (address & 0x7fff), value);
	}

	public final void writePort(int port, int data)
	{}

	public final int readPort(int port)
	{
		return 0xff;
	}
}
