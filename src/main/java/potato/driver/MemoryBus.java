/*
 * Keeps an ordered list of address zones and forwards each masked byte read or write to the
 * first-added zone whose inclusive range holds the address; that zone applies its own mask, offset
 * and backing. A per-4K-block start index lets the search skip zones that cannot cover the block.
 * An address that no zone covers ends the process.
 */
package potato.driver;

import java.io.Serializable;

/*
 * MemoryBus: assigns address ranges to memory zones and dispatches
 * reads and writes to them.
 */
public final class MemoryBus implements MemoryDevice, Serializable
{
	private final int addressBits;
	private final int bitMask;
	private MemoryZone zones[] = null;
	private int freeIndex = 0;
	private int startAddress[] = null;
	private int endAddress[] = null;
	private MemoryDevice device[] = null;
	private int dataBuffer[][] = null;
	private int mask[];
	private int baseOffset[];
	/**
	 * Search start for each 4K block, filled in by addZone.
	 */
	private int precalcEntries[] = null;
	public boolean canWrite[];
	private int lastFetchIndex;

	public MemoryBus(int addressBits)
	{
		this.addressBits = addressBits;

		bitMask = (1 << addressBits) - 1;
		// Zone capacity is half the address count, e.g. 32768 for 16 bits; callers must stay under
		// it.
		int maxSize = (1 << addressBits) / 2;
		zones = new MemoryZone[maxSize];

		startAddress = new int[maxSize];
		endAddress = new int[maxSize];
		device = new MemoryDevice[maxSize];
		dataBuffer = new int[maxSize][];
		mask = new int[maxSize];
		baseOffset = new int[maxSize];
		canWrite = new boolean[maxSize];
		lastFetchIndex = 0;

		precalcEntries = new int[16];
	}

	public final void addZone(MemoryZone zone)
	{
		zones[freeIndex] = zone;

		startAddress[freeIndex] = zone.startAddress;
		endAddress[freeIndex] = zone.endAddress;
		device[freeIndex] = zone.device;
		dataBuffer[freeIndex] = zone.dataBuffer;
		mask[freeIndex] = zone.mask;
		baseOffset[freeIndex] = zone.baseOffset;
		canWrite[freeIndex] = zone.canWrite;

		freeIndex++;

		int precalc;
		
		// Update zone cache: first zone reaching into each 4K block
		for(int block=0;block<16;block++)
		{
			// A zone that starts inside the block counts too, so findZone never starts past a
			// zone added before the one covering the block's first address.
			precalc=(block<<12);
			boolean ok=false;
			
			for(int i=0;i<freeIndex;i++)
			{
				// With zones 0x0000-0x03ff, 0x0400-0x3fff, 0x4000-0x7fff, 0x8000-0x8000 and
				// 0x8000-0xbfff added in that order, block 8 (0x8000-0x8fff) maps to index 3, so
				// 0x8000 hits the one-byte zone and 0x8001 moves on to index 4.
				if((precalc+0xfff>=startAddress[i] && precalc<=endAddress[i])&&ok==false)
				{
					precalcEntries[block]=i;
					ok=true;
				}
			}
		}
	}

	public final void clearZones()
	{
		int maxSize = (1 << addressBits) / 2;

		zones = new MemoryZone[maxSize];
		startAddress = new int[maxSize];
		endAddress = new int[maxSize];
		device = new MemoryDevice[maxSize];
		dataBuffer = new int[maxSize][];
		mask = new int[maxSize];
		baseOffset = new int[maxSize];
		canWrite = new boolean[maxSize];

		freeIndex = 0;
		lastFetchIndex = 0;
	}

	private int readCached(int address)
	{
		address &= this.bitMask;

		// Reuses the last zone while the address stays in its range, searching only on a miss.
		if (address < startAddress[lastFetchIndex]
				|| address > endAddress[lastFetchIndex])
			lastFetchIndex = findZone(address);

		return zones[lastFetchIndex].readByte(address);
	}

	private final int findZone(int address)
	{
		// The top four of sixteen address bits pick the block; narrower buses always use block 0.
		int precalc=(address>>12) & 15;
		
		for(int i=precalcEntries[precalc];i<this.freeIndex;i++)
		{
			if(address>=startAddress[i] && address<=endAddress[i])
			{
				return i;
			}
		}
		System.out.println("Unmapped address : 0x"+Integer.toHexString(address));
		System.exit(-1);
		return 0;
	}

	public final int readMemory(int address)
	{
		address &= bitMask;
		int zone = findZone(address);
		return zones[zone].readByte(address);
	}

	public final void writeMemory(int address, int data)
	{
		address &= bitMask;
		int zone = findZone(address);
		zones[zone].writeByte(address,data);
		
	}
}
