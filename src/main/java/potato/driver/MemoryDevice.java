package potato.driver;

// MemoryDevice
// Interface for MemoryBus compatible objects
public interface MemoryDevice
{
	abstract public int readMemory(int address);

	abstract public void writeMemory(int address, int data);
}
