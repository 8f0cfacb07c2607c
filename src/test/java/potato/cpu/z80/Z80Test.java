package potato.cpu.z80;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import potato.driver.MemoryDevice;

/**
 * These tests expect Z, N, H and C in bits 7 to 4 of F, as 0x80, 0x40, 0x20 and 0x10. Reset puts
 * PC at 0x100.
 */
class Z80Test
{
    private final int[] mem = new int[0x10000];

    /** A CPU after reset (PC = 0x100) with the code at 0x100. */
    private Z80 cpu(int... code)
    {
        for (int i = 0; i < code.length; i++)
            mem[0x100 + i] = code[i];
        return new Z80(new MemoryDevice()
        {
            public int readMemory(int address)
            {
                return mem[address];
            }

            public void writeMemory(int address, int data)
            {
                mem[address] = data;
            }
        });
    }

    /** Runs one instruction (or one interrupt call). */
    private static void step(Z80 z)
    {
        // With cyclesLeft cleared, a slice of one T-state runs exactly one instruction or one
        // interrupt call.
        z.cyclesLeft = 0;
        z.execute(1);
    }

    /** AF after running the given instructions from the AF given. */
    private int af(int af, int instructions, int... code)
    {
        Z80 z = cpu(code);
        z.setRegister("AF", af);
        for (int i = 0; i < instructions; i++)
            step(z);
        return z.getRegister("AF");
    }

    @Test
    void flags()
    {
        // 0x3A + 0xC6 = 0x100, which gives 0 with a carry. The low nibbles A + 6 also carry.
        assertEquals(0x00B0, af(0x3A00, 1, 0xC6, 0xC6)); // ADD: Z H C
        assertEquals(0x00B0, af(0xE110, 1, 0xCE, 0x1E)); // ADC with carry in
        assertEquals(0x2F60, af(0x3E00, 1, 0xD6, 0x0F)); // SUB: N H
        assertEquals(0x1040, af(0x3B10, 1, 0xDE, 0x2A)); // SBC with carry in
        assertEquals(0x3E50, af(0x3E00, 1, 0xFE, 0x40)); // CP: A kept, N C
        // 0x0F + 1 carries from bit 3. The C flag of the input 0x10 stays.
        assertEquals(0x1030, af(0x0F10, 1, 0x3C)); // INC: H, C kept
        assertEquals(0x00C0, af(0x0100, 1, 0x3D)); // DEC: Z N
        assertEquals(0x0F00, af(0xF0F0, 1, 0xCB, 0x37)); // SWAP
        assertEquals(0x0110, af(0x8000, 1, 0x07)); // RLCA clears Z
        assertEquals(0x0090, af(0x8000, 1, 0xCB, 0x17)); // RL A: Z C
        assertEquals(0xC010, af(0x8100, 1, 0xCB, 0x2F)); // SRA keeps bit 7
        assertEquals(0x7FB0, af(0x7F10, 1, 0xCB, 0x7F)); // BIT 7,A: Z H, C kept

        // ADD HL,BC: H from bit 11, Z kept
        Z80 z = cpu(0x09);
        z.setRegister("HL", 0x8A23);
        z.setRegister("BC", 0x0605);
        z.setRegister("AF", 0x0080);
        step(z);
        assertEquals(0x9028, z.getRegister("HL"));
        // 0xA23 + 0x605 = 0x1028 carries out of bit 11, which sets H. Z (0x80) from the input is
        // kept: 0xA0.
        assertEquals(0x00A0, z.getRegister("AF"));

        // LD HL,SP+2 and ADD SP,8: H and C from the low byte, Z always clear
        z = cpu(0xF8, 0x02, 0xE8, 0x08);
        z.setRegister("SP", 0xFFF8);
        step(z);
        assertEquals(0xFFFA, z.getRegister("HL"));
        // 0xF8 + 0x02 carries from neither bit 3 nor bit 7, so F is 0.
        assertEquals(0x0100, z.getRegister("AF"));
        step(z);
        assertEquals(0x0000, z.getRegister("SP"));
        // 0xF8 + 0x08 carries from bit 3 and bit 7, which sets H and C: 0x30.
        assertEquals(0x0130, z.getRegister("AF"));
    }

    @Test
    void daa()
    {
        // 0x45 + 0x38 = 0x7D. DAA adds 6 to give 0x83.
        assertEquals(0x8300, af(0x4500, 2, 0xC6, 0x38, 0x27)); // 45 + 38 = 83
        assertEquals(0x4540, af(0x8300, 2, 0xD6, 0x38, 0x27)); // 83 - 38 = 45
        assertEquals(0x0090, af(0x9900, 2, 0xC6, 0x01, 0x27)); // 99 + 1 = 00, carry
        assertEquals(0x9950, af(0x0000, 2, 0xD6, 0x01, 0x27)); // 00 - 1 = 99, carry
    }

    @Test
    void interrupts()
    {
        // EI, NOP; VBlank and timer pending: the one after EI runs first, then the lowest bit
        mem[0x40] = 0xD9; // RETI
        Z80 z = cpu(0xFB, 0x00, 0x00);
        // Bits 0 and 2 are both enabled and requested. Bit 0 calls 0x40 and bit 2 calls 0x50.
        z.setInterruptEnable(0x05);
        z.setInterruptFlags(0x05);
        step(z);
        assertEquals(0x101, z.getRegister("PC"));
        step(z);
        // EI takes effect one instruction late, so the NOP at 0x101 still runs.
        assertEquals(0x102, z.getRegister("PC"));
        step(z);
        assertEquals(0x40, z.getRegister("PC"));
        // Only the serviced bit is cleared, which leaves bit 2 requested.
        assertEquals(0x04, z.getInterruptFlags());
        assertEquals(0xFFFC, z.getRegister("SP"));
        step(z); // RETI enables at once
        assertEquals(0x102, z.getRegister("PC"));
        step(z);
        assertEquals(0x50, z.getRegister("PC"));
        assertEquals(0, z.getInterruptFlags());

        // HALT with IME off: an enabled request wakes it without a call
        z = cpu(0x76, 0x3C);
        z.setInterruptEnable(0x01);
        // With nothing requested, HALT stays put whatever the slice.
        z.execute(100);
        assertEquals(0x101, z.getRegister("PC"));
        z.requestInterrupt(0);
        z.execute(4);
        assertEquals(0x102, z.getRegister("PC"));
        assertEquals(0x0200, z.getRegister("AF") & 0xFF00);
        // IME is off, so the request stays in IF and no call is made. INC A runs next instead.
        assertEquals(0x01, z.getInterruptFlags());
    }

    @Test
    void timer()
    {
        // two NOPs in 8 clocks; TAC 5 steps TIMA every 16 clocks
        Z80 z = cpu(0x00, 0x00, 0xFB, 0x76);
        // Each NOP takes 4 clocks.
        z.execute(8);
        assertEquals(0x102, z.getRegister("PC"));
        z.setTimerModulo(0x80);
        z.setTimerCounter(0xFE);
        z.setTimerControl(0x05);
        z.setInterruptEnable(0x04);
        // This slice steps TIMA once, from 0xFE to 0xFF, and the next 4 clocks overflow it.
        z.execute(28);
        assertEquals(0xFF, z.getTimerCounter());
        z.execute(4);
        // overflow: TMA reloaded, timer interrupt requested, HALT left for 0x50
        assertEquals(0x80, z.getTimerCounter());
        assertEquals(0x04, z.getInterruptFlags());
        step(z);
        assertEquals(0x50, z.getRegister("PC"));

        // TAC bit 2 clear stops it
        int tima = z.getTimerCounter();
        // TAC 0x01 has bit 2 clear.
        z.setTimerControl(0x01);
        z.execute(1000);
        assertEquals(tima, z.getTimerCounter());
    }
}
