import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The TED as programs use it: the display modes as Ppu draws them, the raster interrupt and the
 * timers. The processor waits in a loop in RAM while the frames run.
 */
public class PpuTest
{
	private final Ppu ppu = new Ppu();
	private final Cpu6502 cpu = ppu.memory;
	private final int[] pixels = new int[360 * 240];

	@BeforeEach
	public void setUp() throws Exception
	{
		ppu.baseUrl = new File(".").toURI().toURL();
		ppu.romPath = "stubs/plus4.rom";
		ppu.attach(null);
		// JMP $0400, with interrupts off
		poke(0x0400, 0x4C, 0x00, 0x04);
		cpu.programCounter = 0x0400;
		cpu.statusFlags = 4;
		// 40x25 text: colours at $0800, codes at $0C00, characters from RAM at $3000
		store(0xFF06, 0x1B);
		store(0xFF07, 0x08);
		store(0xFF12, 0x00);
		store(0xFF13, 0x30);
		store(0xFF14, 0x08);
		store(0xFF15, 0x71);
		store(0xFF16, 0x45);
		store(0xFF17, 0x26);
		store(0xFF18, 0x57);
		store(0xFF19, 0x6E);
		for (int i = 0; i < 0x400; i++)
		{
			cpu.memory[0x0800 + i] = 0;
			cpu.memory[0x0C00 + i] = 0x20;
		}
		for (int i = 0x2000; i < 0x4000; i++) cpu.memory[i] = 0;
	}

	private void poke(int address, int... bytes)
	{
		for (int i = 0; i < bytes.length; i++) cpu.memory[address + i] = bytes[i];
	}

	/** a store as the processor makes it */
	private void store(int address, int value)
	{
		cpu.writeIoRegister(address, value);
	}

	private void frames(int count)
	{
		for (int i = 0; i < count; i++) ppu.renderFrame(pixels, 0);
	}

	/** the pixel at x, y of the 320x200 display window, which starts at 20, 24 of the frame */
	private int pixel(int x, int y)
	{
		return pixels[(24 + y) * 360 + 20 + x];
	}

	@Test
	public void textDrawsCharactersAndReversesCodesFrom128()
	{
		poke(0x3008, 0xC0);
		poke(0x0C00, 0x01, 0x81);
		poke(0x0800, 0x32, 0x43);
		frames(2);
		assertEquals(0x32, pixel(0, 0));
		assertEquals(0x71, pixel(2, 0));
		assertEquals(0x71, pixel(8, 0));
		assertEquals(0x43, pixel(10, 0));
		assertEquals(0x43, pixel(15, 7));
	}

	@Test
	public void multicolourTextDrawsPairsWhereTheColourHasBit3()
	{
		store(0xFF07, 0x18);
		poke(0x3008, 0x1B);
		poke(0x0C00, 0x01, 0x01);
		poke(0x0800, 0x3A, 0x32);
		frames(2);
		int[] expected = { 0x71, 0x71, 0x45, 0x45, 0x26, 0x26, 0x32, 0x32, 0x71, 0x71, 0x71, 0x32, 0x32, 0x71, 0x32, 0x32 };
		for (int x = 0; x < 16; x++) assertEquals(expected[x], pixel(x, 0), "x " + x);
	}

	@Test
	public void extendedColourTextTakesTheBackgroundFromTheTopBitsOfTheCode()
	{
		store(0xFF06, 0x5B);
		poke(0x3008, 0x80);
		poke(0x0C00, 0x01, 0x41, 0x81, 0xC1);
		poke(0x0800, 0x32, 0x32, 0x32, 0x32);
		frames(2);
		assertEquals(0x32, pixel(0, 0));
		assertEquals(0x71, pixel(1, 0));
		assertEquals(0x45, pixel(9, 0));
		assertEquals(0x26, pixel(17, 0));
		assertEquals(0x57, pixel(25, 0));
		assertEquals(0x32, pixel(24, 0));
	}

	@Test
	public void hiresBitmapTakesItsColoursFromLuminanceAndColourMemory()
	{
		store(0xFF06, 0x3B);
		store(0xFF12, 0x08);
		poke(0x2000, 0xC0);
		poke(0x0800, 0x53);
		poke(0x0C00, 0x21);
		frames(2);
		assertEquals(0x32, pixel(0, 0));
		assertEquals(0x51, pixel(2, 0));
		assertEquals(0x51, pixel(0, 1));
	}

	@Test
	public void multicolourBitmapDrawsPairs()
	{
		store(0xFF06, 0x3B);
		store(0xFF07, 0x18);
		store(0xFF12, 0x08);
		poke(0x2000, 0x1B);
		poke(0x0800, 0x53);
		poke(0x0C00, 0x21);
		frames(2);
		int[] expected = { 0x71, 0x71, 0x32, 0x32, 0x51, 0x51, 0x45, 0x45 };
		for (int x = 0; x < 8; x++) assertEquals(expected[x], pixel(x, 0), "x " + x);
	}

	@Test
	public void invalidModeBlanksTheDisplayLineByLine()
	{
		// extended colour and multicolour together
		store(0xFF06, 0x5B);
		store(0xFF07, 0x18);
		Arrays.fill(pixels, -1);
		frames(2);
		assertEquals(0, pixel(0, 0));
		assertEquals(0, pixel(319, 199));
		assertEquals(0x6E, pixels[(24 + 200) * 360 + 100]);
	}

	@Test
	public void scrollRegistersMoveTheText()
	{
		poke(0x3008, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80);
		poke(0x0C00, 0x01);
		frames(2);
		assertEquals(0, pixel(0, 7));
		assertEquals(0x71, pixel(0, 8));
		store(0xFF06, 0x1C);
		store(0xFF07, 0x0B);
		frames(2);
		assertEquals(0, pixel(3, 1));
		assertEquals(0x71, pixel(4, 1));
		assertEquals(0, pixel(3, 8));
		assertEquals(0x71, pixel(3, 9));
	}

	@Test
	public void narrowerScreenShowsMoreBorder()
	{
		for (int i = 0; i < 1000; i++) cpu.memory[0x0C00 + i] = 0x01;
		poke(0x3008, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
		frames(2);
		assertEquals(0x6E, pixels[23 * 360 + 20]);
		assertEquals(0x6E, pixels[24 * 360 + 19]);
		assertEquals(0, pixel(0, 0));
		assertEquals(0, pixel(319, 199));
		// 38 columns and 24 rows
		store(0xFF06, 0x13);
		store(0xFF07, 0x00);
		frames(2);
		assertEquals(0x6E, pixel(7, 10));
		assertEquals(0, pixel(8, 10));
		assertEquals(0, pixel(311, 10));
		assertEquals(0x6E, pixel(312, 10));
		assertEquals(0x6E, pixel(100, 2));
		assertEquals(0, pixel(100, 3));
		assertEquals(0, pixel(100, 196));
		assertEquals(0x6E, pixel(100, 197));
	}

	/** an interrupt handler at $0500 that ORs $FF09 into $3801, acknowledges it and counts in $3800 */
	private void handler()
	{
		// LDA $FF09 ; STA $FF09 ; ORA $3801 ; STA $3801 ; INC $3800 ; RTI
		poke(0x0500, 0xAD, 0x09, 0xFF, 0x8D, 0x09, 0xFF, 0x0D, 0x01, 0x38, 0x8D, 0x01, 0x38, 0xEE, 0x00, 0x38, 0x40);
		// the vector at $FFFE from RAM, with the ROM switched off
		store(0xFF3F, 0);
		poke(0xFFFE, 0x00, 0x05);
		cpu.statusFlags = 0;
	}

	@Test
	public void rasterInterruptComesOnceAFrameAtItsLine()
	{
		handler();
		store(0xFF0B, 100);
		store(0xFF0A, 0x02);
		frames(1);
		int count = cpu.memory[0x3800];
		frames(3);
		assertEquals(count + 3, cpu.memory[0x3800]);
		assertEquals(0x82, cpu.memory[0x3801] & 0x82);
		// switched off: no more interrupts and no flag
		store(0xFF0A, 0);
		frames(2);
		assertEquals(count + 3, cpu.memory[0x3800]);
		assertEquals(0, cpu.memory[0xFF09] & 0x02);
	}

	@Test
	public void timersCountDownAndFlagTheirInterrupts()
	{
		handler();
		// timer 2 from $FFFF, read back after one frame of 312 lines
		store(0xFF02, 0xFF);
		store(0xFF03, 0xFF);
		frames(1);
		int timer2 = cpu.memory[0xFF02] + 256 * cpu.memory[0xFF03];
		assertTrue(timer2 < 0xFFFF - 15000 && timer2 > 0xFFFF - 20000, "timer 2 at " + timer2);
		// not enabled: the bits are set, but no interrupt is taken
		frames(10);
		assertEquals(0x58, cpu.memory[0xFF09] & 0xD8);
		assertEquals(0, cpu.memory[0x3800]);
		// a write clears only the bits written
		store(0xFF09, 0x10);
		assertEquals(0x48, cpu.memory[0xFF09] & 0xD8);
		// enabled, each one interrupts
		for (int bit : new int[] { 0x08, 0x10, 0x40 })
		{
			store(0xFF09, 0xFF);
			store(0xFF0A, bit);
			cpu.memory[0x3801] = 0;
			frames(5);
			assertEquals(0x80 | bit, cpu.memory[0x3801] & (0x80 | bit), "bit " + bit);
		}
	}
}
