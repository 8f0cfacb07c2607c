package potato.cpu.huc6280;

/**
 * The PC Engine's bus as the HuC6280 sees it. The host keeps the memory page registers (MPRs);
 * addresses are logical (0x0000-0xFFFF) and go through them.
 */
public interface PceBusListener {

	/** Fast path through the page table: only for banks mapped to an array (ROM, work RAM). */
	int readMemory(int address);

	/** Fast 16-bit little-endian read, for vectors. */
	int readMemory16(int address);

	/** Fast write through the page table: only for work RAM. */
	void writeMemory(int address, int data);

	/** Safe path: any bank, including the battery RAM (0xF7) and the I/O page (0xFF). */
	int readBankedMemory(int address);

	/**
	 * The write side of readBankedMemory, for any bank, including I/O.
	 */
	void writeBankedMemory(int address, int data);

	/** Maps a bank into an MPR (TAM). */
	void mapPage(int mpr, int bank);

	/** Returns the bank mapped in an MPR (TMA). */
	int getPageIndex(int mpr);

	/** ST0, ST1 and ST2: the VDC's register select and data ports, whatever the MPRs hold. */
	void writeVdcRegisterSelect(int data);

	/**
	 * ST1: the low byte of the VDC data port.
	 */
	void writeVdcDataLow(int data);

	/**
	 * ST2: the high byte of the VDC data port.
	 */
	void writeVdcDataHigh(int data);
}
