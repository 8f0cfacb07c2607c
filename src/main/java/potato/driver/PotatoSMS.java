package potato.driver;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import potato.cpu.z80.PortAccess;
import potato.cpu.z80.Z80Cpu;
import potato.gpu.Vdp;
import potato.soundchip.SN76489;
import potato.soundchip.YM2413;
import potato.system.FileChooser;
import potato.system.Saveable;
import potato.system.StateReader;
import potato.system.StateWriter;

/**
 * Sega 8-bit machine driver: owns the Z80, the VDP, both sound chips and the memory map, and
 * answers the CPU's port and mapper-register accesses.
 */
public class PotatoSMS extends PotatoDriver implements PortAccess,
	MemoryDevice, Saveable
{
	public Z80Cpu z80;
	Vdp gpu;
	SN76489 sn76489 = null;
	YM2413 ym2413 = null;

	/*
	 * Memory map: three 16K banks mapped from the (currently loaded) cartridge
	 * ROM, two 16K cartridge RAM pages that can replace bank 2, and 8K of
	 * system RAM. Banks are switched by writes to 0xfffc ~ 0xffff.
	 */
	private int bank0;
	private int bank1;
	private int bank2;
	private int[][] cart_ram;
	private boolean frame_two_rom;
	private int cart_ram_page;
	private int numberOfPages;
	private int memory[][];

	/* Controllers input */
	private boolean paused;
	private int pad1;
	public int pad2;
	private int port_f2;
	private int port_3f;
	protected boolean europe = true;

	/* Yamaha chip latch */
	private int fmLatch;

	private int gunPending = 0;
	public boolean lightGun = false;

	protected int ggstart;

	// Mappers
	private boolean mapperCodeMasters = false;
	private boolean mapperKorean = false;

	private int mcr = 0xab;

	int lastCounterH = 0;
	int lastCounterV = 0;

	private int[][] romData;

	MemoryBus memSpace;
	MemoryBus ioSpace;

	MemoryZone zoneLowRom;
	MemoryZone zoneBank0;
	MemoryZone zoneBank1;
	MemoryZone zoneBank2;
	MemoryZone zoneRamLow;
	MemoryZone zoneRamMirror;
	MemoryZone zoneMapperRegs;
	MemoryZone zoneCodeMastersReg;
	MemoryZone ioVdpAddress;
	MemoryZone ioVdpData;
	MemoryZone ioPsg;
	MemoryZone ioFm;
	MemoryZone ioPad;
	MemoryZone ioReg;

	@Override
	public void saveState(StateWriter sw) throws IOException
	{
		super.saveState(sw);

		sw.writeDevice(gpu);
		sw.writeInt(bank0);
		sw.writeInt(bank1);
		sw.writeInt(bank2);
		sw.writeBoolean(frame_two_rom);
		sw.writeInt(cart_ram_page);
		sw.writeInt(numberOfPages);

		sw.writeArray(memory[3]);
		for (int i = 0; i < cart_ram.length; i++)
			sw.writeArray(cart_ram[i]);

		sw.writeBoolean(paused);
		sw.writeInt(pad1);
		sw.writeInt(pad2);
		sw.writeInt(port_f2);
		sw.writeInt(port_3f);
		sw.writeBoolean(europe);
		sw.writeInt(fmLatch);
		sw.writeInt(gunPending);
		sw.writeBoolean(lightGun);
		sw.writeInt(ggstart);
		sw.writeBoolean(mapperCodeMasters);
		sw.writeBoolean(mapperKorean);
		sw.writeInt(mcr);
		sw.writeInt(lastCounterH);
		sw.writeInt(lastCounterV);
	}

	@Override
	public void loadState(StateReader sr) throws IOException
	{
		super.loadState(sr);

		sr.readDevice(gpu);
		bank0 = sr.readInt();
		bank1 = sr.readInt();
		bank2 = sr.readInt();
		frame_two_rom = sr.readBoolean();
		cart_ram_page = sr.readInt();
		numberOfPages = sr.readInt();

		sr.readArray(memory[3]);
		for (int i = 0; i < cart_ram.length; i++)
			sr.readArray(cart_ram[i]);

		// Must follow the arrays and bank numbers and precede nothing that reads memory; it
		// re-points the bank zones at the restored pages so the zones do not keep backing from
		// before the load.
		updateMemoryMap();

		paused = sr.readBoolean();
		pad1 = sr.readInt();
		pad2 = sr.readInt();
		port_f2 = sr.readInt();
		port_3f = sr.readInt();
		europe = sr.readBoolean();
		fmLatch = sr.readInt();
		gunPending = sr.readInt();
		lightGun = sr.readBoolean();
		ggstart = sr.readInt();
		mapperCodeMasters = sr.readBoolean();
		mapperKorean = sr.readBoolean();
		mcr = sr.readInt();
		lastCounterH = sr.readInt();
		lastCounterV = sr.readInt();
	}

	public final void updateMemoryMap()
	{
		// Bank numbers come from writes already reduced modulo numberOfPages, so each is a valid
		// romData index.
		memory[0] = romData[bank0];
		zoneBank0.setBacking(memory[0], null, false);
		memory[1] = romData[bank1];
		zoneBank1.setBacking(memory[1], null, false);
		if (frame_two_rom)
		{
			memory[2] = romData[bank2];
			zoneBank2.setBacking(memory[2], null, false);
		} else
		{
			// Cartridge RAM in bank 2 is writable; ROM banks are not.
			memory[2] = cart_ram[cart_ram_page];
			zoneBank2.setBacking(memory[2], null, true);
		}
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
		return 256;
	}

	@Override
	public int getActiveBottom()
	{
		return 192;
	}

	@Override
	public int getScreenHeight()
	{
		return 192;
	}

	@Override
	public int getScreenWidth()
	{
		return 256;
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

	public PotatoSMS()
	{
		// memory[3] is the 8K system RAM, and 0x4000 leaves room for the register mirror indices
		// 0x3ffc to 0x3fff.
		memory = new int[4][0x4000];
		cart_ram = new int[2][0x4000];

		romData = new int[4][0x4000];
		for (int i = 0; i < romData.length; i++)
			romData[i] = null;
		// Placeholder until loadRom sets the real page count; it keeps the modulo in writeMemory
		// from dividing by zero.
		numberOfPages = 2;

		memSpace = new MemoryBus(16);
		ioSpace = new MemoryBus(8);
	}

	@Override
	public final double getFrameProgress()
	{
		// Fraction of the current frame already emulated (262 lines of 228 cycles)
		frameProgress = currentScanline * 228.0;
		frameProgress += 228 - z80.cyclesLeft;
		frameProgress /= 59736.0;

		return frameProgress;
	}

	@Override
	public void hardReset()
	{
		super.hardReset();

		z80 = new Z80Cpu(memSpace, this, false);
		addCpu(z80);

		gpu = new Vdp(Vdp.MODE_SMS, pixels, z80);
		sn76489 = new SN76489(3579545, 22050);
		addSoundChip(sn76489);
		ym2413 = new YM2413(3579545, getSoundSamplingRate());
		addSoundChip(ym2413);
	}

	@Override
	public Vector getSupportedDevices()
	{
		Vector v;

		v = new Vector();
		v.addElement("sms");
		v.addElement("sg");

		return v;
	}

	public final void initMemoryZones()
	{
		// Zones are matched in order, so the fixed first 1K from page 0 must be added before the
		// bank 0 zone that would otherwise cover it.
		zoneLowRom = new MemoryZone(0x0000, 0x03ff, 0x03ff, 0, romData[0],
				null, false);
		zoneBank0 = new MemoryZone(0x0400, 0x3fff, 0x3fff, 0, memory[0], null,
				false);
		zoneBank1 = new MemoryZone(0x4000, 0x7fff, 0x3fff, 0, memory[1], null,
				false);

		// Single-byte zone at 0x8000 routed to this device so a write there reaches writeMemory
		// (index 0 after masking) for the Codemasters bank select; added for Codemasters images
		// only, so that cartridge RAM in bank 2 keeps its first byte on other games.
		zoneCodeMastersReg = new MemoryZone(0x8000, 0x8000, 0x3fff, 0, null, this, true);
		zoneBank2 = new MemoryZone(0x8000, 0xbfff, 0x3fff, 0, memory[2], null,
				true);
		// Base 0x2000 places system RAM after the 8K mirror slot inside memory[3]; the mirror at
		// 0xe000 uses the same base, so both ranges hit the same bytes.
		zoneRamLow = new MemoryZone(0xc000, 0xdfff, 0x1fff, 0x2000, memory[3],
				null, true);
		zoneRamMirror = new MemoryZone(0xe000, 0xfffb, 0x1fff, 0x2000,
				memory[3], null, true);
		// Writes land in memory[3] and are also forwarded to writeMemory, whose masked index
		// 0x3ffc to 0x3fff selects the mapper register; readMemory returns them from memory[3].
		zoneMapperRegs = new MemoryZone(0xfffc, 0xffff, 0x3fff, 0, memory[3], this, true);

		memSpace.clearZones();
		memSpace.addZone(zoneLowRom);
		memSpace.addZone(zoneBank0);
		memSpace.addZone(zoneBank1);
		if (mapperCodeMasters)
			memSpace.addZone(zoneCodeMastersReg);
		// Korean mapper: a single-byte zone at 0xa000 (index 0x2000) for its bank 2 select.
		if (mapperKorean)
			memSpace.addZone(new MemoryZone(0xa000, 0xa000, 0x3fff, 0, null, this, true));
		memSpace.addZone(zoneBank2);
		memSpace.addZone(zoneRamLow);
		memSpace.addZone(zoneRamMirror);
		memSpace.addZone(zoneMapperRegs);
	}

	@Override
	public void resetRegisters()
	{
		cart_ram_page = 0;
		frame_two_rom = true;
		paused = false;
		mouseBtnPressed = false;
		pad2 = 0xff;
		pad1 = 0xff;

		if (romData != null)
		{
			// The bank numbers follow the pages, so that a state load maps the same ones.
			memory[0] = romData[bank0 = 0];
			bank1 = bank2 = 0;
			// Guards indexing past short ROMs; with one page, banks 1 and 2 keep their previous
			// arrays.
			if (numberOfPages > 1)
				memory[1] = romData[bank1 = 1];
			if (numberOfPages > 2)
				memory[2] = romData[bank2 = 2];
		}

		initMemoryZones();
		if (z80 != null)
			z80.reset();
	}

	// Detect SMS mapper
	public final void detectMapper(int[][] rom)
	{
		// A single-page ROM has no banking, so no mapper is needed.
		if (numberOfPages <= 1)
			return;

		int scoreCodeMasters = 0;
		int scoreKorean = 0;
		int scoreDefault = 0;

		for (int page = 0; page < 2; page++)
		{
			for (int index = 0; index < 0x4000; index++)
			{
				// 0x32 is the Z80 "LD (nn),A" opcode; the following little-endian word is the
				// target address, so stores to 0xffff, 0x8000 and 0xa000 count as votes for each
				// mapper.
				if (rom[page][index] != 0x32)
					continue;

				// The operand may run into the next page; one past the end of the ROM is not read.
				int next = (page << 14) + index + 1;
				if (next + 1 >= numberOfPages << 14)
					continue;
				int word = (rom[(next + 1) >> 14][(next + 1) & 0x3fff] << 8);
				word |= rom[next >> 14][next & 0x3fff];
				word &= 0xffff;

				if (word == 0xffff)
				{
					// Skip the operand so its bytes are not rescanned as opcodes.
					index += 2;
					scoreDefault++;
				} else if (word == 0x8000)
				{
					index += 2;
					scoreCodeMasters++;
				} else if (word == 0xa000)
				{
					index += 2;
					scoreKorean++;
				}
			}
		}

		// A rival mapper wins only by beating the standard one by more than two stores, or when
		// the standard one is never seen.
		if (scoreCodeMasters > scoreDefault + 2
				|| (scoreCodeMasters > 0 && scoreDefault == 0))
		{
			System.out.println("CODEMASTERS MAPPER !");
			mapperCodeMasters = true;
		} else if (scoreKorean > scoreDefault + 2
				|| (scoreKorean > 0 && scoreDefault == 0))
		{
			System.out.println("KOREAN MAPPER !");
			mapperKorean = true;
		}
	}

	@Override
	public final void renderScanline(int line, boolean render)
	{
		// Light gun status
		if (lightGun)
		{
			if (getMouseY() == line)
			{
				gunPending = 1;
				// The gun line splits the scanline: 100 cycles up to the beam, then 128 more,
				// keeping the total at 228.
				z80.execute(100);
			}
			if (getMouseY() == line)
				z80.execute(128);
			else
				z80.execute(228);
		} else
			z80.execute(228);

		// GPU work
		gpu.renderScanline(line, render);
	}

	@Override
	public final void onEnd()
	{

	}

	@Override
	public final void setControlState(int input)
	{
		switch (input)
		{
			case P1_BUTTON_1:
				// Pad bits are active low: pressing clears a bit, and clearControlState sets it again on
				// release.
				pad1 &= ~0x10;
				break;
			case P1_BUTTON_2:
				pad1 &= ~0x20;
				break;

			case P1_BUTTON_3:
				ggstart = 0;
				break;

			case P1_LEFT:
				pad1 &= ~0x04;
				break;
			case P1_RIGHT:
				pad1 &= ~0x08;
				break;
			case P1_UP:
				pad1 &= ~0x01;
				break;
			case P1_DOWN:
				pad1 &= ~0x02;
				break;

			case P2_BUTTON_1:
				pad2 &= ~0x04;
				break;
			case P2_BUTTON_2:
				pad2 &= ~0x08;
				break;
			case P2_LEFT:
				pad2 &= ~0x01;
				break;
			case P2_RIGHT:
				pad2 &= ~0x02;
				break;

			case P2_UP:
				pad1 &= ~0x40;
				break;
			case P2_DOWN:
				pad1 &= ~0x80;
				break;

			// Light gun
			case 51:
				lightGun = true;
				break;

			// Pause raises the NMI once per press; paused blocks repeats until the release clears
			// it.
			case P0_CUSTOM_0:
				if (paused == false)
				{
					z80.triggerNmi();
					paused = true;
				}
				break;
		}
	}

	@Override
	public final void clearControlState(int input)
	{
		switch (input)
		{
			case P1_BUTTON_1:
				pad1 |= 0x10;
				break;
			case P1_BUTTON_2:
				pad1 |= 0x20;
				break;

			case P1_BUTTON_3:
				ggstart = 0xff;
				break;

			case P1_LEFT:
				pad1 |= 0x04;
				break;
			case P1_RIGHT:
				pad1 |= 0x08;
				break;
			case P1_UP:
				pad1 |= 0x01;
				break;
			case P1_DOWN:
				pad1 |= 0x02;
				break;

			case P2_BUTTON_1:
				pad2 |= 0x04;
				break;
			case P2_BUTTON_2:
				pad2 |= 0x08;
				break;
			case P2_LEFT:
				pad2 |= 0x01;
				break;
			case P2_RIGHT:
				pad2 |= 0x02;
				break;

			case P2_UP:
				pad1 |= 0x40;
				break;
			case P2_DOWN:
				pad1 |= 0x80;
				break;

			case P0_CUSTOM_0:
				if (paused == true)
					paused = false;
				break;
		}
	}

	public final int getPad1Input()
	{
		if (!lightGun)
			return pad1;
		else
		{
			if (!mouseBtnPressed)
				return 0x30;

			return 0xcf;
		}
	}

	public final int getPad2Input()
	{
		return pad2;
	}

	public final int getMouseX()
	{
		return mouseX;
	}

	public final int getMouseY()
	{
		return mouseY;
	}

	public final boolean isMouseButtonPressed()
	{
		return mouseBtnPressed;
	}

	public final void clearMouseButton()
	{
		mouseBtnPressed = false;
	}

	public int getUnmappedValue()
	{
		return 0xff;
	}

	private final int readLastOpcode()
	{
		// Read last executed opcode
		int address = (z80.getRegister("PC") - 1) & 0xffff;
		int opcode = memSpace.readMemory(address);

		opcode &= 0x00ff;

		// Outgoing data
		return opcode;
	}

	public void writePort(int port, int value)
	{
		// Port byte
		port &= 0xff;

		// Value byte
		value &= 0xff;

		// Only address bits 7, 6 and 0 (plus bit 1 for the lower ports) are decoded, so many port
		// numbers mirror each register.
		switch (port & 0xc3)
		{
			case 0x00:
			case 0x02: // Memory control register (mcr)
				mcr = value;
				break;

			case 0x01:
			case 0x03: // i/o control register
				// Keeps the direction bits 0-3 and moves the TH output levels (bits 5 and 7) to bits 6
				// and 7, where port 0xDD reads them.
				port_3f = (value & 0x0f) | ((value & 0x20) << 1) | (value & 0x80);
				break;

			case 0x40:
			case 0x41:
			case 0x42:
			case 0x43:
				sn76489.write(value);
				break;

			case 0x80:
			case 0x82:
				gpu.writeData(value);
				break;

			case 0x81:
			case 0x83:
				gpu.writeControl(value);
				break;

			// Yamaha Chip
			case 0xc0:
				fmLatch = value & 63;
				break;

			case 0xc1:
				ym2413.writeRegister(fmLatch, value);
				break;

			case 0xc2:
				port_f2 = value & 1;
				break;

			default:
				System.out.println("Write to unmapped port 0x"
						+ Integer.toHexString(port));
		}
	}

	public int readPort(int port)
	{
		int value = 0xff;

		// Port byte
		port &= 0xff;

		switch (port & 0xc3)
		{
			case 0x00:
				value = readLastOpcode();
				break;

			case 0x01:
			case 0x03:
				value = 0xff;
				break;

			case 0x40:
			case 0x42:
				value = gpu.gpu_current_scanline;
				if (value > 0xda)
					value -= 6;
				break;

			// HV
			case 0x41:
			case 0x43:
				if (!lightGun)
					value = gpu.gpu_current_scanline;
				else
					return lastCounterH;
				break;

			case 0x80:
			case 0x82:
				value = gpu.readData();
				break;

			case 0x81:
			case 0x83:
				value = gpu.readStatus();
				break;

			// Controller #1
			case 0xc0:
				value = getPad1Input();
				if (lightGun)
				{
					// TH (hack)
					if (isMouseButtonPressed())
						value &= 0xef;
					else
						value |= 0x10;
				}
				break;

			// Controller #2
			case 0xc1:
				int pad2_local = (pad2 & 0x3f);
				if ((port_3f & 8) == 0)
					value = pad2_local | (port_3f & 0xc0);
				else
					value = pad2_local | (pad2 | 0x80);

				if (lightGun)
				{
					// Update TH
					value |= 0x40;

					if ((port_3f & 2) != 0)
					{
						if (gunPending != 0)
						{
							// Horizontal counter values cover pixel pairs with a 16 offset, so
							// mouse x 100 latches 66.
							lastCounterH = 16 + (getMouseX() / 2);
							lastCounterV = getMouseY();
							value &= 0xffffffbf;
							gunPending++;

							// The gun stays asserted for four reads of this port and then rearms.
							if (gunPending == 5)
								gunPending = 0;
						}
					}
				}
				break;

			case 0xc2:
				value = port_f2;
				break;

			default:
				System.out.println("Read from unmapped port " + port);
		}

		return value & 0xff;
	}

	public final void writeMemory(int address, int value)
	{
		// Zones pass masked offsets, so 0x3ffc to 0x3fff here stand for 0xfffc to 0xffff, 0
		// stands for 0x8000 and 0x2000 for 0xa000.
		int index = address & 0xffff;
		switch (index)
		{
			case 0x0000:
				// Codemasters mapper: bank 2 select (0x8000)
				if (mapperCodeMasters && value != 0)
				{
					// A zero write does not select page 0 here; it is ignored.
					memory[2] = romData[bank2 = value % numberOfPages];
					zoneBank2.setBacking(memory[2], null, false);
				}
				break;

			case 0x2000:
				// Korean mapper: bank 2 select (0xa000)
				if (mapperKorean)
				{
					memory[2] = romData[bank2 = value % numberOfPages];
					zoneBank2.setBacking(memory[2], null, false);
				}
				break;

			case 0x3ffc:
				// Frame 2 control (0xfffc): ROM or cartridge RAM
				if ((value & 0x08) == 0x08)
				{
					frame_two_rom = false;

					// Change active cartridge RAM page
					// (0/1)
					if ((value & 0x04) == 0x04)
					{
						cart_ram_page = 1;
						memory[2] = cart_ram[cart_ram_page];
						zoneBank2.setBacking(memory[2], null, true);
					} else
					{
						cart_ram_page = 0;
						memory[2] = cart_ram[cart_ram_page];
						zoneBank2.setBacking(memory[2], null, true);
					}
				} else
				{
					frame_two_rom = true;
					// Bank 2 shows the ROM page last selected again.
					memory[2] = romData[bank2];
					zoneBank2.setBacking(memory[2], null, false);
				}
				break;

			case 0x3ffd:
				// Bank 0 (0x0000 ~ 0x3fff)
				bank0 = value % numberOfPages;
				memory[0] = romData[bank0];
				zoneBank0.setBacking(memory[0], null, false);
				break;

			case 0x3ffe:
				// Bank 1 (0x4000 ~ 0x7fff)
				bank1 = value % numberOfPages;
				memory[1] = romData[bank1];
				zoneBank1.setBacking(memory[1], null, false);
				break;

			case 0x3fff:
				// Bank 2 (0x8000 ~ 0xbfff) ROM or cartridge
				// RAM; the ROM page is kept for when the RAM is switched off
				bank2 = value % numberOfPages;
				if (frame_two_rom)
				{
					memory[2] = romData[bank2];
					zoneBank2.setBacking(memory[2], null, false);
				} else
				{
					memory[2] = cart_ram[cart_ram_page];
					zoneBank2.setBacking(memory[2], null, true);
				}
				break;

			default:
				break;
		}
	}

	public final int readMemory(int address)
	{
		int index = address & 0x3fff;
		switch (index)
		{
			case 0:
				// 0x8000 reads the first byte of bank 2
				return memory[2][0];

			case 0x2000:
				// 0xa000 reads its byte of bank 2
				return memory[2][0x2000];

			case 0x3ffc:
			case 0x3ffd:
			case 0x3ffe:
			case 0x3fff:
				// The address reaching here already has the base offset added, so it indexes
				// memory[3] directly.
				return memory[3][address];

			default:
				return 0;
		}
	}

	@Override
	public final void loadRom(InputStream is, int fileSize)
	{
		try
		{
			// A size that is not a whole number of kilobytes is taken to carry a 512-byte copier
			// header.
			if (fileSize % 1024 != 0)
			{
				System.out.println("cut header");
				is.skipNBytes(512);
				fileSize -= 512;
			}

			system.crc.reset();

			// A last page short of 16K (or a ROM under 16K) is filled up with zeros.
			this.numberOfPages = (fileSize + 0x3fff) / 0x4000;
			byte[][] tmpBuffer = new byte[numberOfPages][0x4000];
			this.romData = new int[numberOfPages][0x4000];

			for (int i = 0; i < fileSize; i += 0x4000)
			{
				// Reads until the page is full or the file ends, however few bytes each read gives.
				is.readNBytes(tmpBuffer[i / 0x4000], 0, 0x4000);
				system.crc.update(tmpBuffer[i / 0x4000]);

				for (int j = 0; j < 0x4000; j++)
					romData[i / 0x4000][j] = tmpBuffer[i / 0x4000][j] & 0xff;
				FileChooser.bytesLoaded += 0x4000;
			}

			this.crc32 = system.crc.getValue();

			System.gc();

			memory[0] = romData[0];
			memory[1] = romData[1 % numberOfPages];

			// Auto-detect mapper for ROMs requiring it
			detectMapper(romData);
		} catch (Exception e)
		{
			throw new IllegalArgumentException("Cannot read the ROM: " + e);
		}
	}
}
