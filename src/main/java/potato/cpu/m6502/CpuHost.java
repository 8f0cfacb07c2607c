package potato.cpu.m6502;

/*
    The 6502 CPU emulator requires access to a CpuHost object implementing
    this interface.
*/
public interface CpuHost
{
    /**
     * The CPU core calls these for all memory accesses; addresses are 16-bit, values 0 to 255.
     */
    void writeMemory(int address, int data);
    /**
     * The read side of writeMemory, with the same address and value ranges.
     */
    int readMemory(int address);
}
