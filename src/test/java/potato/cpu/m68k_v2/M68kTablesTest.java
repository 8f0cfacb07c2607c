/*
 * Checks M68kTables: that each opcode pattern in dispatchTable names the expected instruction
 * class, that dispatch returns the exception codes the CPU acts on, and that a few instructions
 * give the right results. Most tests write code at 0xff0000 on the driver's bus and run one
 * instruction through run(), which calls dispatch without the execute loop. The last test uses
 * execute itself to check a pending interrupt after STOP.
 */
package potato.cpu.m68k_v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import potato.driver.PotatoGEN;

class M68kTablesTest
{
	private final M68kCpu cpu;

	/**
	 * Supervisor mode is set so that privileged instructions such as STOP run instead of giving
	 * code 2, as RTE and RESET do below once the flag is cleared.
	 */
	M68kTablesTest()
	{
		PotatoGEN gen = new PotatoGEN();
		gen.hardReset();
		cpu = new M68kCpu(gen);
		cpu.supervisorFlag = true;
	}

	/** Runs one instruction placed at 0xff0000 through dispatch, as execute does, and returns its code. */
	private int run(int... words)
	{
		for (int i = 0; i < words.length; i++)
			cpu.bus.writeWord(0xff0000 + 2 * i, words[i]);
		// pc and instructionPc both point just past the opcode word, where the extension words
		// were written.
		cpu.opcode = words[0];
		cpu.pc = cpu.instructionPc = 0xff0002;
		return M68kTables.dispatch(cpu, words[0]);
	}

	@Test
	void eachPatternReachesItsInstruction()
	{
		String[] cases = { "003C ORI to CCR", "007C unimplemented", "0040 ORI", "0048 unimplemented", "023C ANDI to CCR",
			"027C ANDI to SR", "0250 ANDI", "0440 SUBI", "0680 ADDI", "0A3C EORI to CCR", "0A7C EORI to SR", "0A40 EORI",
			"0C40 CMPI", "0C7A unimplemented", "0E50 unimplemented", "0800 BTST/BCHG/BCLR/BSET",
			"083A BTST/BCHG/BCLR/BSET", "087A unimplemented", "0100 BTST/BCHG/BCLR/BSET", "013C BTST/BCHG/BCLR/BSET",
			"017C unimplemented", "0108 unimplemented", "3001 MOVE", "2009 MOVE", "1009 unimplemented", "3041 unimplemented",
			"33FC MOVE", "3E3C MOVE", "39FC unimplemented", "4000 NEGX", "40C0 MOVE from SR", "4180 CHK", "4100 unimplemented",
			"41D0 LEA", "41C0 unimplemented", "4240 unimplemented", "4440 unimplemented", "44C0 MOVE to CCR", "4640 NOT",
			"46FC MOVE to SR", "4800 NBCD", "4840 SWAP", "4850 PEA", "4848 unimplemented", "4880 EXT", "48C7 EXT",
			"48E7 MOVEM", "4898 unimplemented", "4CDF MOVEM", "4CA0 unimplemented", "4A40 TST", "4AC0 unimplemented",
			"4AFC ILLEGAL", "4E4F TRAP", "4E56 LINK", "4E5E unimplemented", "4E67 MOVE USP", "4E70 RESET", "4E71 NOP",
			"4E72 STOP", "4E73 RTE", "4E74 unimplemented", "4E75 RTS", "4E76 TRAPV", "4E77 RTR", "4E90 JSR", "4EBA JSR",
			"4E80 unimplemented", "4ED0 JMP", "51C8 DBcc", "57C0 Scc", "57FC unimplemented", "5048 ADDQ", "5008 unimplemented",
			"5340 SUBQ", "60FE BRA", "6100 BSR", "66FA Bcc", "7001 MOVEQ", "7100 unimplemented", "80FC DIVU", "81C0 DIVS",
			"8109 SBCD", "8041 OR", "8150 OR", "8140 unimplemented", "90C8 SUBA", "9049 SUB", "9148 unimplemented", "9150 SUB",
			"B1FC CMPA", "B041 unimplemented", "B348 CMPM", "B340 EOR", "C0C1 MULU", "C1FC MULS", "C041 unimplemented",
			"C141 unimplemented", "D0C8 ADDA", "D03C ADD", "D140 unimplemented", "D150 ADD", "E048 shift/rotate",
			"E0D0 shift/rotate", "E0C0 unimplemented", "E8D0 unimplemented", "A000 unimplemented", "F000 unimplemented" };
		for (String c : cases)
		{
			// The first four characters are the opcode in hex and the text after the space is the
			// expected name. For example, "4E71 NOP" gives op 0x4E71 and the name NOP.
			int op = Integer.parseInt(c.substring(0, 4), 16);
			assertEquals(c.substring(5), M68kTables.opcodeNames[M68kTables.dispatchTable[op]], c);
		}
	}

	@Test
	void exceptionCodesAreTheOnesDecodeAndExecuteTakes()
	{
		// -1 means no exception is taken. The other values are the codes returned for each case.
		assertEquals(4, run(0x4AFC), "ILLEGAL");
		assertEquals(7, run(0x4E43), "TRAP #3");
		assertEquals(-1, run(0x4E76), "TRAPV, V clear");
		cpu.overflowFlag = true;
		assertEquals(6, run(0x4E76), "TRAPV, V set");
		// CHK compares the low word of D1 (0x10000 | 5 gives 5) with the bound: a bound of 5
		// passes, while 4 gives code 3.
		cpu.dataRegisters[1] = 0x10000 | 5;
		assertEquals(-1, run(0x43BC, 5), "CHK #5,D1 with 5");
		assertEquals(3, run(0x43BC, 4), "CHK #4,D1 with 5");
		assertEquals(8, run(0x80FC, 0), "DIVU #0,D0");
		assertEquals(-1, run(0x4E71), "NOP");
		assertEquals(5, run(0x4E72, 0x2300), "STOP #$2300");
		// STOP loads its operand into the status register before returning its code.
		assertEquals(0x2300, cpu.getStatusRegister());
		cpu.supervisorFlag = false;
		assertEquals(2, run(0x4E73), "RTE in user mode");
		assertEquals(2, run(0x4E70), "RESET in user mode");
		assertEquals(M68kCpu.UNIMPLEMENTED_SENTINEL, run(0x4240), "CLR has no op class");
		assertEquals(M68kCpu.UNIMPLEMENTED_SENTINEL, run(0xA000), "line A");
	}

	@Test
	void bitTestsReachTheByteTheyName()
	{
		// The displacement after BTST's bit number counts from its own word: 0xff0004 + 4 holds 0x01.
		run(0x083A, 0, 4, 0, 0x0100);
		assertFalse(cpu.zeroFlag, "BTST #0,4(PC)");
		run(0x083B, 0, 4, 0, 0x0100);
		assertFalse(cpu.zeroFlag, "BTST #0,4(PC,D0.W)");
		// 0x0310 is BTST D1,(A0). For a memory operand only the bit number modulo 8 counts, so -1
		// tests bit 7 of the byte at 0xff0010, which is 0x80 from the word written.
		cpu.dataRegisters[1] = -1;
		cpu.addressRegisters[0] = 0xff0010;
		cpu.bus.writeWord(0xff0010, 0x8000);
		run(0x0310);
		assertFalse(cpu.zeroFlag, "BTST D1,(A0) with D1 = -1 tests bit 7");
	}

	@Test
	void resultsOfNbcdDivsAndAnEmptyMovem()
	{
		run(0x4800);
		assertEquals(0, cpu.dataRegisters[0], "NBCD D0 of 0 with X clear");
		assertFalse(cpu.carryFlag);
		// 40000 / 1 gives a quotient of 40000, which is above 32767, so it doesn't fit a signed
		// word and V is set.
		cpu.dataRegisters[0] = 40000;
		run(0x81FC, 1);
		assertTrue(cpu.overflowFlag, "DIVS #1,D0: 40000 is no signed word");
		// The mask word 0 selects no register, yet pc must still pass both extension words:
		// 0xff0002 + 4 = 0xff0006.
		run(0x4CA8, 0, 0x10);
		assertEquals(0xff0006, cpu.pc, "MOVEM.W $10(A0),(no register) passes its displacement");
	}

	@Test
	void anInterruptRaisedWhileMaskedWakesAStop()
	{
		// While the mask is 7, setInterruptLevel(6) only records the level. STOP #$2300 then
		// lowers the mask, and execute takes the waiting level 6, setting the mask to 6 and
		// leaving the stopped state.
		cpu.interruptMask = 7;
		cpu.setInterruptLevel(6);
		assertEquals(7, cpu.interruptMask, "masked");
		run(0x4E72, 0x2300);
		// run dispatches without going through execute, so the stopped state is set by hand before
		// execute runs.
		cpu.stopped = true;
		cpu.execute(488);
		assertEquals(6, cpu.interruptMask, "level 6 taken once STOP #$2300 lowered the mask");
		assertFalse(cpu.stopped);
	}
}
