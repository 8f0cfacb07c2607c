package potato.driver;

import java.io.IOException;
import java.io.InputStream;

import potato.cpu.m68k_v2.M68kCpu;
import potato.cpu.z80.Z80Cpu;
import potato.gpu.VdpPorts;
import potato.soundchip.SN76489;
import potato.soundchip.YM2612;
import potato.system.FileChooser;
import potato.system.Saveable;
import potato.system.StateReader;
import potato.system.StateWriter;

/**
 * Mega Drive driver: owns the 68000 and its memory map, the Z80 on GenesisMemoryMap, the VDP, the
 * YM2612, the PSG and the two 3-button pads.
 */
public class PotatoGEN extends PotatoDriver implements Saveable
{
	M68kCpu m68k;
	Z80Cpu z80;
	YM2612 ym2612;
	SN76489 sn76489;
	VdpPorts gpu;
	GenesisMemoryMap map;

	/* Cartridge ROM, the 64K work RAM at 0xff0000 and the Z80's 8K RAM, one byte per int */
	private int[] rom = new int[0];
	private int[] ram = new int[0x10000];
	private int[] z80Ram = new int[0x2000];

	/* Z80 bus request (0xa11100) and reset (0xa11200): the Z80 runs when neither holds it */
	private boolean z80BusRequest;
	private boolean z80Reset;

	/*
	 * Pads: the buttons held (UP 0x01, DOWN 0x02, LEFT 0x04, RIGHT 0x08, B 0x10, C 0x20, A 0x40,
	 * START 0x80), and the data (0xa10003/5) and control (0xa10009/b) registers of each port.
	 */
	private int[] buttons = new int[2];
	private int[] padData = new int[2];
	private int[] padControl = new int[2];
	// Pad bit of the button codes 0x10-0x1f (P1) and 0x20-0x2f (P2), by their low nibble
	private static final int[] PAD_BITS = { 0x40, 0x10, 0x20, 0, 0, 0, 0, 0, 0x04, 0x08, 0x01, 0x02, 0x80, 0, 0, 0 };

	@Override
	public void saveState(StateWriter sw) throws IOException
	{
		super.saveState(sw);

		// loadState reads in this same order, so any change here must be made there too.
		sw.writeDevice(gpu);
		sw.writeDevice(map);
		sw.writeIntArray(ram);
		sw.writeIntArray(z80Ram);
		sw.writeBoolean(z80BusRequest);
		sw.writeBoolean(z80Reset);
		sw.writeIntArray(padData);
		sw.writeIntArray(padControl);
	}

	@Override
	public void loadState(StateReader sr) throws IOException
	{
		super.loadState(sr);

		sr.readDevice(gpu);
		sr.readDevice(map);
		sr.readIntArray(ram);
		sr.readIntArray(z80Ram);
		z80BusRequest = sr.readBoolean();
		z80Reset = sr.readBoolean();
		sr.readIntArray(padData);
		sr.readIntArray(padControl);
	}

	@Override
	public int getFrameRate()
	{
		return 60;
	}

	@Override
	public int getActiveLeft()
	{
		return 0;
	}

	@Override
	public int getActiveTop()
	{
		return 0;
	}

	@Override
	public int getActiveRight()
	{
		return 320;
	}

	@Override
	public int getActiveBottom()
	{
		return 224;
	}

	@Override
	public int getScreenHeight()
	{
		return 224;
	}

	@Override
	public int getScreenWidth()
	{
		return 320;
	}

	@Override
	public int getScanlineCount()
	{
		return 262;
	}

	@Override
	public int getSoundSamplingRate()
	{
		return 22050;
	}

	@Override
	public int getSoundBitDepth()
	{
		return 16;
	}

	@Override
	public final float getSpeedFactor()
	{
		return 1.0f;
	}

	@Override
	public int getSoundChannels()
	{
		return 2;
	}

	@Override
	public void hardReset()
	{
		super.hardReset();

		// The memory map copies the chips and the VDP in its constructor, so they come first.
		ym2612 = new YM2612(7670453);
		sn76489 = new SN76489(3579545, getSoundSamplingRate());
		m68k = new M68kCpu(this);
		gpu = new VdpPorts(pixels, null, m68k, this);
		map = new GenesisMemoryMap(this, z80Ram);
		z80 = new Z80Cpu(map, map, false);
		addCpu(m68k);
		addCpu(z80);
		addSoundChip(ym2612);
		addSoundChip(sn76489);
	}

	@Override
	public void resetRegisters()
	{
		z80BusRequest = false;
		// The Z80 starts held in reset until the 68000 writes 1 to 0xa11200.
		z80Reset = true;
		for (int i = 0; i < 2; i++)
			buttons[i] = padData[i] = padControl[i] = 0;

		// Reads the stack pointer and the start address from the ROM, so it follows loadRom.
		m68k.reset();
		z80.reset();
	}

	@Override
	public final void renderScanline(int line, boolean render)
	{
		gpu.setHBlank(false);
		// 488 68000 cycles a line, over 262 lines at 60 frames, is 7,671,360 a second, near the
		// 7,670,453 clock given to the YM2612. 404 of them run before the horizontal blank.
		m68k.execute(404);
		gpu.setHBlank(true);
		m68k.execute(84);

		// 228 Z80 cycles a line gives 3,584,160 a second, near its 3,579,545 clock. The Z80 gets
		// no cycles at all while bus request or reset holds it.
		if (!z80BusRequest && !z80Reset)
			z80.execute(228);

		// Raises the 68000's level 4 (line) and level 6 (vertical blank) interrupts.
		gpu.renderScanline(line, render);

		// The Z80's interrupt is held for one line as the vertical blank starts.
		if (line == 224)
			z80.triggerInterrupt(0xff);
		else if (line == 225)
			z80.irqLine = 0;
	}

	@Override
	public final void setControlState(int input)
	{
		if (input >= 0x10 && input < 0x30)
			buttons[(input >> 4) - 1] |= PAD_BITS[input & 15];
	}

	@Override
	public final void clearControlState(int input)
	{
		if (input >= 0x10 && input < 0x30)
			buttons[(input >> 4) - 1] &= ~PAD_BITS[input & 15];
	}

	/**
	 * With TH (bit 6) high the pad gives C B RIGHT LEFT DOWN UP, with TH low START A 0 0 DOWN UP,
	 * active low. TH follows the data register when the control register makes it an output. Bits
	 * set in the control register read back the data register.
	 */
	private int readPad(int port)
	{
		// A port whose control bit 6 is clear leaves TH as an input, which reads high.
		int th = (padControl[port] & 0x40) != 0 ? padData[port] & 0x40 : 0x40;
		int held = ~buttons[port];
		// With TH low, A (0x40) and START (0x80) shift down to bits 4 and 5, and bit 6 reads 0.
		// Nothing held with TH low gives 0x33.
		int in = th != 0 ? 0x40 | (held & 0x3f) : ((held >> 2) & 0x30) | (held & 0x03);

		// The mask drops the high bits that ~buttons sets.
		return ((padData[port] & padControl[port]) | (in & ~padControl[port])) & 0xff;
	}

	public final int readByte(int address)
	{
		address &= 0xffffff;

		if (address < 0x400000) // cartridge ROM
			return address < rom.length ? rom[address] : 0xff;
		if (address >= 0xe00000) // work RAM, mirrored
			return ram[address & 0xffff];
		if (address >= 0xc00000) // VDP; the PSG above it cannot be read
			return (address & 0x1f) < 0x10 ? gpu.readByte(address & 0x1f) : 0xff;
		if (address >= 0xa00000 && address < 0xa10000) // Z80 RAM, then the YM2612
		{
			if ((address & 0xffff) < 0x4000)
				return z80Ram[address & 0x1fff];
			// Four YM2612 registers, mirrored through 0xa04000-0xa05fff. Reads from 0xa06000 up
			// return 0xff.
			return (address & 0xffff) < 0x6000 ? ym2612.read(address & 3) : 0xff;
		}

		switch (address)
		{
			case 0xa10001: // version: overseas, NTSC, no expansion unit
				return 0xa0;
			case 0xa10003:
			case 0xa10005:
				// 0xa10003 maps to port 0 and 0xa10005 to port 1.
				return readPad((address - 0xa10003) >> 1);
			case 0xa10009:
			case 0xa1000b:
				return padControl[(address - 0xa10009) >> 1];
			case 0xa11100: // bit 0 clear: the 68000 has the Z80's bus
				return z80BusRequest ? 0 : 1;
		}
		return 0xff;
	}

	public final int readWord(int address)
	{
		address &= 0xffffff;

		if (address < 0x400000)
			return address + 1 < rom.length ? (rom[address] << 8) | rom[address + 1] : 0xffff;
		if (address >= 0xe00000)
			return (ram[address & 0xffff] << 8) | ram[(address + 1) & 0xffff];
		if (address >= 0xc00000)
			return (address & 0x1f) < 0x10 ? gpu.readWord(address & 0x1f) : 0xffff;

		// 8-bit devices give their byte in both halves; the I/O registers sit at odd addresses.
		int value = readByte(address >= 0xa10000 && address < 0xa10020 ? address | 1 : address);
		return (value << 8) | value;
	}

	public final void writeByte(int address, int value)
	{
		address &= 0xffffff;
		value &= 0xff;

		if (address >= 0xe00000)
			ram[address & 0xffff] = value;
		else if (address >= 0xc00000)
		{
			int port = address & 0x1f;
			// Only odd addresses in 0x10-0x17 reach the PSG, and other writes there are ignored.
			if (port < 0x10)
				gpu.writeByte(port, value);
			else if (port < 0x18 && (port & 1) != 0)
				sn76489.write(value);
		}
		else if (address >= 0xa00000 && address < 0xa10000)
		{
			if ((address & 0xffff) < 0x4000)
				z80Ram[address & 0x1fff] = value;
			else if ((address & 0xffff) < 0x6000)
				ym2612.write(address & 3, value);
		}
		else
			switch (address)
			{
				case 0xa10003:
				case 0xa10005:
					padData[(address - 0xa10003) >> 1] = value;
					break;
				case 0xa10009:
				case 0xa1000b:
					padControl[(address - 0xa10009) >> 1] = value;
					break;
				case 0xa11100:
					z80BusRequest = (value & 1) != 0;
					break;
				case 0xa11200: // 0 holds the Z80 in reset, 1 lets it start again from 0
					// The Z80 restarts only when reset is released, not on repeated writes of 1.
					if (z80Reset && (value & 1) != 0)
						z80.reset();
					z80Reset = (value & 1) == 0;
					break;
			}
	}

	public final void writeWord(int address, int value)
	{
		address &= 0xffffff;

		if (address >= 0xe00000)
		{
			ram[address & 0xffff] = (value >> 8) & 0xff;
			ram[(address + 1) & 0xffff] = value & 0xff;
		}
		else if (address >= 0xc00000 && (address & 0x1f) < 0x10)
			gpu.writeWord(address & 0x1f, value & 0xffff);
		else if (address >= 0xc00000 || (address >= 0xa10000 && address < 0xa10020))
			writeByte(address | 1, value); // the PSG and the I/O registers take the low byte
		else
			writeByte(address, value >> 8); // Z80 space, bus request and reset take the high byte
	}

	/** The Z80's bank window onto the 68000's space. */
	public final int readMemory(int address)
	{
		return readByte(address);
	}

	public final void writeMemory(int address, int value)
	{
		writeByte(address, value);
	}

	@Override
	public final void loadRom(InputStream is, int fileSize)
	{
		try
		{
			byte[] data = is.readAllBytes();
			system.crc.reset();
			system.crc.update(data);
			this.crc32 = system.crc.getValue();

			rom = new int[data.length];
			for (int i = 0; i < data.length; i++)
				rom[i] = data[i] & 0xff;
			FileChooser.bytesLoaded += data.length;
		} catch (IOException e)
		{
			System.out.println("Error - File cannot be read or is corrupt");
		}
	}
}
