package potato.driver;

import java.io.Serializable;

/*
 * MemoryZone: a single entry in a MemoryBus. This is pretty much
 * what you would call a "MAP"; it can map into a buffer or memory area or map
 * to another device.
 */
public final class MemoryZone implements Serializable
{
	public final int startAddress;

	public final int endAddress;
	public final int mask;
	public final int baseOffset;
	public MemoryDevice device;
	public int[] dataBuffer;
	public boolean canWrite;

	// Map a buffer
	public MemoryZone(int rangeStart, int rangeEnd, int mask, int base, int[] buffer,
			MemoryDevice dev, boolean write)
	{
		// Map address range
		startAddress = rangeStart;
		endAddress = rangeEnd;

		// Address mask / offset
		this.mask = mask;

		// Store pointer to data buffer and connected device
		dataBuffer = buffer;
		device = dev;

		// Write enable flag
		canWrite = write;

		// Base start offset in buffer
		baseOffset = base;
	}

	/**
	 * MemoryBus copies zone fields when a zone is added, yet dispatches through the zone object,
	 * so backing changes here take effect on the next access.
	 */
	public final void setBacking(int[] buffer, MemoryDevice dev, boolean write)
	{
		dataBuffer = buffer;
		device = dev;
		canWrite = write;
	}

	public final int readByte(int address)
	{	
		// Masked address
		address &= mask;
		address += baseOffset;

		// If no buffer is defined, we just give away the request
		// to the designated "device"
		if (dataBuffer != null)
		{
			return dataBuffer[address] & 0xff;
		} else
			return device.readMemory(address) & 0xff;
	}

	public final void writeByte(int address, int value)
	{
		// Masked address
		address &= mask;
		address += baseOffset;

		// Address is now masked,can be used in buffers; a read-only zone keeps its buffer
		if (dataBuffer != null && canWrite)
			dataBuffer[address] = value & 0xff;

		if (device != null)
			device.writeMemory(address, value & 0xff);
	}
}
