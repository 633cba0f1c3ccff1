import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The processor rules that programs rest on, run through executeInstruction.
 */
public class Cpu6502Test
{
	private final Cpu6502 cpu = new Cpu6502();

	/** puts code at 0x0600, points PC at it and runs the given number of instructions */
	private void run(int steps, int... code)
	{
		for (int i = 0; i < code.length; i++) cpu.memory[0x600 + i] = code[i];
		cpu.programCounter = 0x600;
		for (int i = 0; i < steps; i++) cpu.executeInstruction();
	}

	@Test
	public void zeroPageIndexedAddressesWrapWithinPageZero()
	{
		cpu.indexX = 0x20;
		cpu.indexY = 0x20;
		cpu.memory[0x10] = 0x5A;
		// STY $F1,X ; LDX $F0,Y ; STX $F2,Y
		run(3, 0x94, 0xF1, 0xB6, 0xF0, 0x96, 0xF2);
		assertEquals(0x5A, cpu.indexX);
		assertEquals(0x20, cpu.memory[0x11]);
		assertEquals(0x5A, cpu.memory[0x12]);
	}

	@Test
	public void decimalModeAddsAndSubtractsDigits()
	{
		// SED ; CLC ; LDA #$15 ; ADC #$27
		run(4, 0xF8, 0x18, 0xA9, 0x15, 0x69, 0x27);
		assertEquals(0x42, cpu.accumulator);
		assertEquals(0, cpu.statusFlags & 1);
		// LDA #$99 ; ADC #$01: 100 leaves 00 and the carry
		run(2, 0xA9, 0x99, 0x69, 0x01);
		assertEquals(0x00, cpu.accumulator);
		assertEquals(1, cpu.statusFlags & 1);
		// SEC ; LDA #$42 ; SBC #$15
		run(3, 0x38, 0xA9, 0x42, 0xE9, 0x15);
		assertEquals(0x27, cpu.accumulator);
		assertEquals(1, cpu.statusFlags & 1);
		// LDA #$00 ; SBC #$01 borrows: 99 with C clear
		run(2, 0xA9, 0x00, 0xE9, 0x01);
		assertEquals(0x99, cpu.accumulator);
		assertEquals(0, cpu.statusFlags & 1);
	}

	@Test
	public void unlistedSubtractionsBorrowLikeSbc()
	{
		// SEC ; LDA #$10 ; SBC #$01 in its second form, $EB
		run(3, 0x38, 0xA9, 0x10, 0xEB, 0x01);
		assertEquals(0x0F, cpu.accumulator);
		assertEquals(0x605, cpu.programCounter);
		// ISC $80 takes the incremented $1F off $10, which borrows
		cpu.memory[0x80] = 0x1E;
		run(3, 0x38, 0xA9, 0x10, 0xE7, 0x80);
		assertEquals(0x1F, cpu.memory[0x80]);
		assertEquals(0xF1, cpu.accumulator);
		assertEquals(0, cpu.statusFlags & 1);
	}

	@Test
	public void jsrPushesTheReturnAddressLessOneHighByteFirst()
	{
		cpu.memory[0x700] = 0x60;
		// JSR $0700
		run(1, 0x20, 0x00, 0x07);
		assertEquals(0x700, cpu.programCounter);
		assertEquals(0x06, cpu.memory[0x1FF]);
		assertEquals(0x02, cpu.memory[0x1FE]);
		assertEquals(0x1FD, cpu.stackPointer);
		cpu.executeInstruction();
		assertEquals(0x603, cpu.programCounter);
		assertEquals(0x1FF, cpu.stackPointer);
	}

	@Test
	public void brkAndRtiSaveAndRestorePcAndStatus()
	{
		cpu.rom[0x7FFE] = 0x00;
		cpu.rom[0x7FFF] = 0x07;
		cpu.memory[0x700] = 0x40;
		cpu.statusFlags = 0x81;
		// BRK and its padding byte
		run(1, 0x00, 0xEA);
		assertEquals(0x700, cpu.programCounter);
		assertEquals(0x06, cpu.memory[0x1FF]);
		assertEquals(0x02, cpu.memory[0x1FE]);
		assertEquals(0x81, cpu.memory[0x1FD]);
		assertEquals(4, cpu.statusFlags & 4);
		cpu.executeInstruction();
		assertEquals(0x602, cpu.programCounter);
		assertEquals(0x81, cpu.statusFlags);
		assertEquals(0x1FF, cpu.stackPointer);
	}

	@Test
	public void phpAndPlpKeepTheStatusOnTheStack()
	{
		cpu.statusFlags = 0xC3;
		// PHP ; CLC ; CLV ; PLP
		run(3, 0x08, 0x18, 0xB8);
		assertEquals(0xC3, cpu.memory[0x1FF]);
		assertEquals(0x82, cpu.statusFlags);
		cpu.memory[0x603] = 0x28;
		cpu.executeInstruction();
		assertEquals(0xC3, cpu.statusFlags);
		assertEquals(0x1FF, cpu.stackPointer);
	}

	@Test
	public void romBankingFollowsFf3eAndFf3f()
	{
		cpu.rom[0x4000] = 0x11;
		cpu.memory[0xC000] = 0x22;
		// LDA $C000 ; STA $FF3F ; LDX $C000 ; STA $FF3E ; LDY $C000
		run(5, 0xAD, 0x00, 0xC0, 0x8D, 0x3F, 0xFF, 0xAE, 0x00, 0xC0, 0x8D, 0x3E, 0xFF, 0xAC, 0x00, 0xC0);
		assertEquals(0x11, cpu.accumulator);
		assertEquals(0x22, cpu.indexX);
		assertEquals(0x11, cpu.indexY);
	}
}
