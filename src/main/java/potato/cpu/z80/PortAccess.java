package potato.cpu.z80;

/*
    The Z80 CPU emulator requires access to a PortAccess object implementing
    this interface.
*/
public interface PortAccess
{
    /**
     * The CPU core calls these for all memory and I/O accesses; addresses and values are plain
     * ints.
     */
    void writeMemory(int address, int val);
    int readMemory(int address);
    void writePort(int address, int val);
    int readPort(int address);
}
