/*
 * Emulates the handheld variant on top of PotatoSMS. It adds three serial-port registers, which
 * are saved and restored after the parent's state and cleared on register reset. It answers I/O
 * ports 0x00 to 0x05 itself and passes every other port to the parent. It also fixes the screen
 * geometry, 60 fps timing and stereo sound settings, and rebuilds the Vdp in MODE_GG on each hard
 * reset.
 */
package potato.driver;

import java.io.IOException;
import java.util.Vector;

import potato.gpu.Vdp;
import potato.system.Saveable;
import potato.system.StateReader;
import potato.system.StateWriter;

public class PotatoGG extends PotatoSMS implements Saveable
{

	int sio_Config = 0;
	int sio_Data_Direction_NMIe = 0;
	int sio_Data_01 = 0;

	@Override
	public final void saveState(StateWriter sw) throws IOException
	{
		super.saveState(sw);

		// The three fields follow the parent's state and must stay in the same order that
		// loadState reads them.
		sw.writeInt(sio_Config);
		sw.writeInt(sio_Data_Direction_NMIe);
		sw.writeInt(sio_Data_01);
	}

	@Override
	public final void loadState(StateReader sr) throws IOException
	{
		super.loadState(sr);

		sio_Config = sr.readInt();
		sio_Data_Direction_NMIe = sr.readInt();
		sio_Data_01 = sr.readInt();
	}

	@Override
	public final void hardReset()
	{
		super.hardReset();

		// The VDP is rebuilt on each hard reset in MODE_GG, using the current static pixel buffer
		// and the z80.
		gpu = new Vdp(Vdp.MODE_GG, pixels, z80);
		ggstart = 0xFF;
	}

	@Override
	public final void resetRegisters()
	{
		super.resetRegisters();

		sio_Config = 0;
		sio_Data_Direction_NMIe = 0;
		sio_Data_01 = 0;
	}

	@Override
	public final int getFrameRate()
	{
		return 60;
	}

	@Override
	public final int getActiveLeft()
	{
		return 48;
	}

	@Override
	public final int getActiveTop()
	{
		return 24;
	}

	@Override
	public final int getActiveRight()
	{
		return 208;
	}

	@Override
	public final int getActiveBottom()
	{
		return 168;
	}

	@Override
	public final int getScreenWidth()
	{
		return 256;
	}

	@Override
	public final int getScreenHeight()
	{
		return 192;
	}

	@Override
	public final int getScanlineCount()
	{
		return 262;
	}

	@Override
	public final int getSoundSamplingRate()
	{
		return 22050;
	}

	@Override
	public final int getSoundBitDepth()
	{
		return 16;
	}

	@Override
	public final int getSoundChannels()
	{
		return 2;
	}

	@Override
	public final int getUnmappedValue()
	{
		return ggstart;
	}

	@Override
	public final int readPort(int port)
	{
		port &= 0xFF;

		switch (port)
		{
		case 0x00:
			// Bit 6 (value 64) is set when europe is true and cleared otherwise; for example,
			// ggstart 0xFF reads as 0xFF or 0xBF.
			return europe ? (ggstart | 64) : (ggstart & ~64);

		case 0x01:
			return sio_Data_01 & 0x7F;

		case 0x02:
			return sio_Data_Direction_NMIe;

		case 0x03:
			return 0;

		case 0x04:
			return 0;

		case 0x05:
			{
				final int value = sio_Config;
				// Reading clears the two low bits after taking the value, so a flag set by a write
				// to port 0x01 or 0x03 is seen once; for example, config 0x09 reads 0x09 and
				// leaves 0x08.
				sio_Config &= ~((1) | (1 << 1));
				return value;
			}
		}

		return super.readPort(port) & 0xFF;
	}

	@Override
	public final void writePort(final int port, int value)
	{
		final int data = value & 0xFF;

		switch (port & 0xFF)
		{
		case 0x01:
			sio_Config |= 1;
			sio_Data_01 = data & 0x7F;
			break;

		case 0x02:
			sio_Data_Direction_NMIe = data;
			break;

		case 0x03:
			sio_Config |= 1;
			break;

		case 0x04:
			break;

		case 0x05:
			// Only bits 3 to 7 of the data are ORed in, so this write never clears a bit already
			// set.
			sio_Config |= data & 0xF8;
			break;

		default:
			super.writePort(port, value);
			break;
		}
	}

	@Override
	public final Vector getSupportedDevices()
	{
		Vector devices = new Vector();

		devices.addElement("gg");

		return devices;
	}
}
