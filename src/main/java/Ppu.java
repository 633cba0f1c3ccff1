/*
 * Runs a line-by-line emulation loop. stepCycle executes one instruction on the Cpu6502 held in
 * memory and adds its cycles to the current line's count. When the count reaches the line's cycle
 * period, it advances the line registers and raises timer and raster interrupt flags. runLine
 * repeats stepCycle until a line ends, then renderScanline draws that line from memory registers
 * into an int pixel buffer; renderFrame does this for 312 lines. Key events fill keyState with
 * active-low masks, which applyBitMasks and updateJoyMask fold into memory.padBits. attach must
 * run first: it loads romPath, resets memory and builds the six slot tables that stepCycle reads
 * through currentTiming.
 */
import java.awt.Event;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

public final class Ppu
{
	/**
	 * Number of buffer entries per line. bufferOffset advances by it after each line, drawBorders
	 * uses it to reach the right border, and the drawable area is the first 240 lines of it.
	 */
	public int pixelsPerLine = 340 + 20;
	/**
	 * Loaded by attach into memory.rom at offset 0. It is resolved against baseUrl unless it
	 * starts with one of the absolute prefixes loadFile checks.
	 */
	public String romPath;
	/**
	 * Read only by writeCommand, which runs right after a pending file load at the end of a frame.
	 */
	public String command;
	/**
	 * May be null. stepCycle then skips sample generation, and renderFrame skips the delayed audio
	 * register updates.
	 */
	public Synthesizer synthesizer;
	/**
	 * 0x00 until the half-line sample of the current line has been taken, then 0x01 until the
	 * line-end sample resets it.
	 */
	public int halfLineFlag = 0x00;
	/**
	 * Reset to 0 at the start of each renderFrame and kept below 624 by the modulo in stepCycle.
	 */
	public int sampleIndex;
	/**
	 * Set in advanceScanline to one more than the 9-bit line value in 0xff1c/0xff1d, and set back
	 * to 0 once it passes 311.
	 */
	public int scanline;
	/**
	 * Number of 'p' slots in the current timing table; a line ends when dotAccumulator reaches it.
	 */
	public int cyclePeriod;
	/**
	 * Cycles already spent in the current line. After each step it also indexes currentTiming,
	 * whose entry becomes 0xff1e.
	 */
	public int dotAccumulator;
	/**
	 * 7 after stepCycle takes an interrupt. The next step adds it to both dotAccumulator and
	 * frameCycles, then clears it.
	 */
	public int extraCycles;
	/**
	 * Filled by advanceScanline: entry n is n times 0xe40000 / cyclePeriod for n up to 24, and
	 * entries from 25 on stay 0.
	 */
	public int[] stepTable = new int[256];
	/**
	 * When set, renderFrame loads programCounter from the word at 0xfffc before running the frame,
	 * then clears the flag.
	 */
	public boolean resetPending = false;
	/**
	 * The 0xff1e value from before this step's new timing entry is written; stepCounters measures
	 * elapsed positions from it.
	 */
	public int lastPosition;
	
	/**
	 * Holds a timer's value from before the subtraction in stepCounters, so a result larger than
	 * it can be detected as a wrap.
	 */
	public int prevValue;
	
	public int lineCounter = 0;
	/**
	 * Index of the first screen cell of the current text row. It advances by 40, mod 1024, after a
	 * row's last line, and is -40 at frame end so that the first advance gives 0.
	 */
	public int rowStart = 0;
	
	// pairs of key state index and pad row, terminated by 255
	public final int[] bitMaskTable =
	{
	    1,  2,
	    10, 7,
	    11, 8,
	    2,  1,
	    3,  1,
	    4,  1,
	    5,  1,
	    6,  1,
	    7,  8,
	    20, 6,
	    21, 6,
	    22, 7,
	    23, 7,
	    9,  8,
	    8,  1,
	    42, 7,
	    93, 7,
	    91, 6,
	    44, 6,
	    46, 6,
	    47, 7,
	    64, 1,
	    59, 7,
	    61, 7,
	    45, 6,
	    43, 7,
	    65, 2,
	    66, 4,
	    67, 3,
	    68, 3,
	    69, 2,
	    70, 3,
	    71, 4,
	    72, 4,
	    73, 5,
	    74, 5,
	    75, 5,
	    76, 6,
	    77, 5,
	    78, 5,
	    79, 5,
	    80, 6,
	    81, 8,
	    82, 3,
	    83, 2,
	    84, 3,
	    85, 4,
	    86, 4,
	    87, 2,
	    88, 3,
	    89, 4,
	    90, 2,
	    32, 8,
	    13, 1,
	    49, 8,
	    50, 8,
	    51, 2,
	    52, 2,
	    53, 3,
	    54, 3,
	    55, 4,
	    56, 4,
	    57, 5,
	    48, 5,
	    255,0
	};
	/**
	 * 1024 entries where 0xff means released and a pressed key clears one bit. Index 1 holds the
	 * shift mask. All entries stay 0 until attach sets them to 0xff.
	 */
	public int[] keyState;
	/**
	 * Each of the six strings has 114 characters. fillSlots walks them and records a position for
	 * every 'p', ignoring all other characters. C and D have 'p' where A and B have 'S', and E and
	 * F have 'p' in most places, so their tables hold more slots.
	 */
	public final String patternA = "pppp-p-p-p-SFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFpRpRpRpRpRppppppppppppp";
	public final String patternB = "-p-p-p-p-p-SFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFSFpRpRpRpRpRp-p-p-p-p-p-p";
	public final String patternC = "pppp-p-p-p-pFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpRpRpRpRpRppppppppppppp";
	public final String patternD = "-p-p-p-p-p-pFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpFpRpRpRpRpRp-p-p-p-p-p-p";
	public final String patternE = "ppppppppppppppppppppppppppppppppppppppppppppppppppppppppppppppppppppppppppppppppppppppppppppRpRpRpRpRppppppppppppp";
	public final String patternF = "-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-p-pRpRpRpRpRp-p-p-p-p-p-p";
	/**
	 * Filled by fillSlots with up to 114 positions; only the first slotCountA entries are
	 * meaningful. Each table below follows the same pattern.
	 */
	public int[] slotTableA = new int[114];
	public int slotCountA;
	public int[] slotTableB = new int[114];
	public int slotCountB;
	public int[] slotTableC = new int[114];
	public int slotCountC;
	public int[] slotTableD = new int[114];
	public int slotCountD;
	public int[] slotTableE = new int[114];
	public int slotCountE;
	public int[] slotTableF = new int[114];
	public int slotCountF;
	/**
	 * Points at one of the six slot tables, chosen by selectTimingTable (or by attach for the
	 * first line). stepCycle indexes it with dotAccumulator.
	 */
	public int[] currentTiming;
	
	
	/**
	 * Character codes and colors of the current row. renderScanline refreshes them on the row's
	 * first line, and advanceScanline at frame end. The extended-color and multicolor renderers
	 * read them; renderText reads memory directly.
	 */
	public int[] rowCodes = new int[40];
	public int[] rowColors = new int[40];
	/**
	 * 1 when bit 4 of 0xff06 was clear on the last drawn line outside the display window. It is
	 * recomputed only there, so a change made mid-screen shows from the next such line.
	 */
	public int displayOff;
	
	/**
	 * Nonzero requests a load: at the next frame end with vblankCount at 5 or more, pendingFile is
	 * loaded at its embedded address and the command is typed in.
	 */
	public int loadPending = 0;
	public String pendingFile = "";
	/**
	 * Set to 2 when an enabled interrupt is raised. stepCycle decrements it while bit 7 of 0xff09
	 * is set and delivers the interrupt when it reaches 0.
	 */
	public int irqDelay;
	/**
	 * 2 after advanceScanline finds an enabled raster match; stepCycle consumes it once and sets
	 * it back to 0.
	 */
	public int rasterPending = 0;
	
	/**
	 * Holds RAM in memory, the rom array, padBits, the timers and the CPU registers used
	 * throughout. It is created in the constructor.
	 */
	public Cpu6502 memory;
	/**
	 * Base for relative names in loadFile; it must be set before romPath or pendingFile is loaded
	 * by a relative name.
	 */
	public URL baseUrl;
	
	/**
	 * Line within the current 8-line character row, 0 to 7. It is rebuilt after each line from
	 * 0xff1f.
	 */
	public int lineInRow = 0;
	/**
	 * Start of the current line in buffer. It is negative while above the top, and a line is drawn
	 * only while it lies inside the first 240 lines.
	 */
	public int bufferOffset = 0;
	/**
	 * Incremented at each frame end and folded to 5 bits. Bit 4 drives the cursor flash, and the
	 * low 4 bits are written into 0xff1f.
	 */
	public int frameSeq = 0;
	/**
	 * Counts frame ends since construction. A pending load waits until it reaches 5.
	 */
	public int vblankCount = 0;
	
	/**
	 * Writes a one-bit-clear mask into the keyState entry that bitMaskTable routes to a pad row.
	 * It also rewrites keyState[1] from the shift bit of modifiers on every call. Codes with no
	 * case only update shift, and the method always returns true. Example: 'a' or 'A' sets
	 * keyState[65] to 0xfb; bitMaskTable pairs 65 with row 2, so the next refresh clears bit 2 of
	 * padBits[2].
	 */
	public final boolean pressKey(int keyCode, int modifiers)
	{
		boolean shiftHeld = (modifiers & 1) != 0;
		if (shiftHeld)
		{
			keyState[1] = 0x7f;
		}
		else
		{
			keyState[1] = 0xff;
		}
		switch (keyCode)
		{
			case Event.BACK_SPACE:
				keyState[8] = 0xfe;
				break;
			// Event.ENTER is '\n'. Code 13 is listed too, so either line ending reaches index 13.
			case Event.ENTER:
			case 13:
				keyState[13] = 0xfd;
				break;
			case Event.ESCAPE:
				keyState[10] = 0xef;
				break;
			case ' ':
				keyState[32] = 0xef;
				break;
			case '!':
			case '1':
				keyState[49] = 0xfe;
				break;
			case '"':
			case '2':
				keyState[50] = 0xf7;
				break;
			case '#':
			case '3':
			case 163:
				keyState[51] = 0xfe;
				break;
			case '$':
			case '4':
				keyState[52] = 0xf7;
				break;
			case '%':
			case '5':
				keyState[53] = 0xfe;
				break;
			case '&':
			case '7':
				keyState[55] = 0xfe;
				break;
			case '(':
			case '9':
				keyState[57] = 0xfe;
				break;
			case ')':
			case '0':
				keyState[48] = 0xf7;
				break;
			case '*':
				keyState[42] = 0xfd;
				break;
			case '+':
				keyState[43] = 0xbf;
				break;
			case ',':
			case '<':
				keyState[44] = 0x7f;
				break;
			case '-':
				keyState[45] = 0xbf;
				break;
			case '.':
			case '>':
				keyState[44] = 0xef;
				break;
			case '/':
			case '?':
				keyState[47] = 0x7f;
				break;
			case '6':
			case '^':
				keyState[54] = 0xf7;
				break;
			case '8':
				keyState[56] = 0xf7;
				break;
			case ';':
				keyState[59] = 0xfb;
				break;
			case '=':
				keyState[61] = 0xdf;
				break;
			case '@':
				keyState[64] = 0x7f;
				break;
			case 'A':
			case 'a':
				keyState[65] = 0xfb;
				break;
			case 'B':
			case 'b':
				keyState[66] = 0xef;
				break;
			case 'C':
			case 'c':
				keyState[67] = 0xef;
				break;
			case 'D':
			case 'd':
				keyState[68] = 0xfb;
				break;
			case 'E':
			case 'e':
				keyState[69] = 0xbf;
				break;
			case 'F':
			case 'f':
				keyState[70] = 0xdf;
				break;
			case 'G':
			case 'g':
				keyState[71] = 0xfb;
				break;
			case 'H':
			case 'h':
				keyState[72] = 0xdf;
				break;
			case 'I':
			case 'i':
				keyState[73] = 0xfd;
				break;
			case 'J':
			case 'j':
				keyState[74] = 0xfb;
				break;
			case 'K':
			case 'k':
				keyState[75] = 0xdf;
				break;
			case 'L':
			case 'l':
				keyState[76] = 0xfb;
				break;
			case 'M':
			case 'm':
				keyState[77] = 0xef;
				break;
			case 'N':
			case 'n':
				keyState[78] = 0x7f;
				break;
			case 'O':
			case 'o':
				keyState[79] = 0xbf;
				break;
			case 'P':
			case 'p':
				keyState[80] = 0xfd;
				break;
			case 'Q':
			case 'q':
				keyState[81] = 0xbf;
				break;
			case 'R':
			case 'r':
				keyState[82] = 0xfd;
				break;
			case 'S':
			case 's':
				keyState[83] = 0xdf;
				break;
			case 'T':
			case 't':
				keyState[84] = 0xbf;
				break;
			case 'U':
			case 'u':
				keyState[85] = 0xbf;
				break;
			case 'V':
			case 'v':
				keyState[86] = 0x7f;
				break;
			case 'W':
			case 'w':
				keyState[87] = 0xfd;
				break;
			case 'X':
			case 'x':
				keyState[88] = 0x7f;
				break;
			case 'Y':
			case 'y':
				keyState[89] = 0xfd;
				break;
			case 'Z':
			case 'z':
				keyState[90] = 0xef;
				break;
			case '[':
				keyState[91] = 0xdf;
				break;
			case '\\':
				keyState[7] = 0xdf;
				break;
			case ']':
				keyState[93] = 0xfb;
				break;
			case '`':
				keyState[9] = 0x7f;
				break;

			/* key codes above 1000 are java.awt.Event action keys */

			case Event.UP:
				keyState[21] = 0xf7;
				break;
			case Event.DOWN:
				keyState[20] = 0xfe;
				break;
			case Event.LEFT:
				keyState[22] = 0xfe;
				break;
			case Event.RIGHT:
				keyState[23] = 0xf7;
				break;
			case Event.F1:
				keyState[2] = 0xef;
				break;
			case Event.F2:
				keyState[3] = 0xdf;
				break;
			case Event.F3:
				keyState[4] = 0xbf;
				break;
			case Event.F4:
				keyState[5] = 0xf7;
				break;
		}
		return true;
	}

	/**
	 * Mirrors pressKey. Each case writes 0xff back to the same index its press case used, so a key
	 * code must map to the same index in both switches, or the key stays held.
	 */
	public final boolean releaseKey(int keyCode, int modifiers)
	{
		boolean shiftHeld = (modifiers & 1) != 0;
		if (shiftHeld)
		{
			keyState[1] = 0x7f;
		}
		else
		{
			keyState[1] = 0xff;
		}
		switch (keyCode)
		{
			case Event.BACK_SPACE:
				keyState[8] = 0xff;
				break;
			case Event.ENTER:
			case 13:
				keyState[13] = 0xff;
				break;
			case Event.ESCAPE:
				keyState[10] = 0xff;
				break;
			case ' ':
				keyState[32] = 0xff;
				break;
			case '!':
			case '1':
				keyState[49] = 0xff;
				break;
			case '"':
			case '2':
				keyState[50] = 0xff;
				break;
			case '#':
			case '3':
			case 163:
				keyState[51] = 0xff;
				break;
			case '$':
			case '4':
				keyState[52] = 0xff;
				break;
			case '%':
			case '5':
				keyState[53] = 0xff;
				break;
			case '&':
			case '7':
				keyState[55] = 0xff;
				break;
			case '(':
			case '9':
				keyState[57] = 0xff;
				break;
			case ')':
			case '0':
				keyState[48] = 0xff;
				break;
			case '*':
				keyState[42] = 0xff;
				break;
			case '+':
				keyState[43] = 0xff;
				break;
			case ',':
			case '<':
				keyState[44] = 0xff;
				break;
			case '-':
				keyState[45] = 0xff;
				break;
			case '.':
			case '>':
				keyState[44] = 0xff;
				break;
			case '/':
			case '?':
				keyState[47] = 0xff;
				break;
			case '6':
			case '^':
				keyState[54] = 0xff;
				break;
			case '8':
				keyState[56] = 0xff;
				break;
			case ';':
				keyState[59] = 0xff;
				break;
			case '=':
				keyState[61] = 0xff;
				break;
			case '@':
				keyState[64] = 0xff;
				break;
			case 'A':
			case 'a':
				keyState[65] = 0xff;
				break;
			case 'B':
			case 'b':
				keyState[66] = 0xff;
				break;
			case 'C':
			case 'c':
				keyState[67] = 0xff;
				break;
			case 'D':
			case 'd':
				keyState[68] = 0xff;
				break;
			case 'E':
			case 'e':
				keyState[69] = 0xff;
				break;
			case 'F':
			case 'f':
				keyState[70] = 0xff;
				break;
			case 'G':
			case 'g':
				keyState[71] = 0xff;
				break;
			case 'H':
			case 'h':
				keyState[72] = 0xff;
				break;
			case 'I':
			case 'i':
				keyState[73] = 0xff;
				break;
			case 'J':
			case 'j':
				keyState[74] = 0xff;
				break;
			case 'K':
			case 'k':
				keyState[75] = 0xff;
				break;
			case 'L':
			case 'l':
				keyState[76] = 0xff;
				break;
			case 'M':
			case 'm':
				keyState[77] = 0xff;
				break;
			case 'N':
			case 'n':
				keyState[78] = 0xff;
				break;
			case 'O':
			case 'o':
				keyState[79] = 0xff;
				break;
			case 'P':
			case 'p':
				keyState[80] = 0xff;
				break;
			case 'Q':
			case 'q':
				keyState[81] = 0xff;
				break;
			case 'R':
			case 'r':
				keyState[82] = 0xff;
				break;
			case 'S':
			case 's':
				keyState[83] = 0xff;
				break;
			case 'T':
			case 't':
				keyState[84] = 0xff;
				break;
			case 'U':
			case 'u':
				keyState[85] = 0xff;
				break;
			case 'V':
			case 'v':
				keyState[86] = 0xff;
				break;
			case 'W':
			case 'w':
				keyState[87] = 0xff;
				break;
			case 'X':
			case 'x':
				keyState[88] = 0xff;
				break;
			case 'Y':
			case 'y':
				keyState[89] = 0xff;
				break;
			case 'Z':
			case 'z':
				keyState[90] = 0xff;
				break;
			case '[':
				keyState[91] = 0xff;
				break;
			case '\\':
				keyState[7] = 0xff;
				break;
			case ']':
				keyState[93] = 0xff;
				break;
			case '`':
				keyState[9] = 0xff;
				break;

			/* key codes above 1000 are java.awt.Event action keys */

			case Event.UP:
				keyState[21] = 0xff;
				break;
			case Event.DOWN:
				keyState[20] = 0xff;
				break;
			case Event.LEFT:
				keyState[22] = 0xff;
				break;
			case Event.RIGHT:
				keyState[23] = 0xff;
				break;
			case Event.F1:
				keyState[2] = 0xff;
				break;
			case Event.F2:
				keyState[3] = 0xff;
				break;
			case Event.F3:
				keyState[4] = 0xff;
				break;
			case Event.F4:
				keyState[5] = 0xff;
				break;
		}
		return true;
	}

	/**
	 * Rebuilds pad rows 0 to 8 from 0xff on each call, so a released key's bit reappears without
	 * any explicit clearing. Rows 9 and 10 belong to updateJoyMask and are left alone.
	 */
	private void applyBitMasks()
	{
		memory.padBits[0] = 0xff;
		memory.padBits[1] = 0xff;
		memory.padBits[2] = 0xff;
		memory.padBits[3] = 0xff;
		memory.padBits[4] = 0xff;
		memory.padBits[5] = 0xff;
		memory.padBits[6] = 0xff;
		memory.padBits[7] = 0xff;
		memory.padBits[8] = 0xff;

		// Space and the four arrow keys are saved because the joystick branch blanks them.
		// Restoring them afterwards leaves keyState intact for updateJoyMask.
		int[] saved = new int[5];
		
		saved[0] = keyState[32];
		saved[1] = keyState[20];
		saved[2] = keyState[21];
		saved[3] = keyState[22];
		saved[4] = keyState[23];
		
		if (memory.joy1Enabled != 0 ||
			memory.joy2Enabled != 0)
		{
			// keep the joystick keys out of the keyboard matrix
			keyState[32] = 0xff; 
			keyState[20] = 0xff;
			keyState[21] = 0xff;
			keyState[22] = 0xff;
			keyState[23] = 0xff;
		}			

		// Walks pairs until the 255 key sentinel. Each pair ANDs into its row, so keys sharing a
		// row combine: masks 0xfe and 0xfd on one row give 0xfc.
		for (int index = 0; ; index += 2)
		{
			final int key = bitMaskTable[index];
		    if (key == 255)
				break;
		    final int addr = bitMaskTable[index + 1];
			memory.padBits[addr] &= keyState[key];
		}
		
		if (memory.joy1Enabled != 0 ||
			memory.joy2Enabled != 0)
		{
			keyState[32] = saved[0];
			keyState[20] = saved[1];
			keyState[21] = saved[2];
			keyState[22] = saved[3];
			keyState[23] = saved[4];
		}			
	}

	/**
	 * Converts one 114-character pattern into slot positions, so s must have at least 114
	 * characters. position starts at 207 and steps by 2 mod 228, so index 10 gives 227 and index
	 * 11 gives 1. The 114 steps cover one full 228 cycle, and every position stays odd. Returns
	 * the number of 'p' characters, which becomes a cycle period.
	 */
	private static int fillSlots(String s, int[] slots)
	{
		int count = 0;
		int position = 207;
		for (int index = 0; index < 114; ++index)
		{
			if (s.charAt(index) == 'p')
			{
				slots[count] = position;
				++count;
			}
			position += 2;
			if (position >= 228)
			{
				position -= 228;
			}
		}
		return count;
	}
	
	/**
	 * Must run before selectTimingTable or stepCycle, since both read the counts and tables filled
	 * here.
	 */
	private void initSlotTables()
	{
		slotCountA = fillSlots(patternA, slotTableA);
		slotCountB = fillSlots(patternB, slotTableB);
		slotCountC = fillSlots(patternC, slotTableC);
		slotCountD = fillSlots(patternD, slotTableD);
		slotCountE = fillSlots(patternE, slotTableE);
		slotCountF = fillSlots(patternF, slotTableF);
	}

	/**
	 * Public hook that rebuilds the pad rows from the current keyState.
	 */
	public final void refresh()
	{
		applyBitMasks();
	}

	/**
	 * Only allocates state. attach must follow before keys, the CPU or the timing tables are used.
	 */
	public Ppu()
	{
		keyState = new int[1024];

		loadPending = 0;
		pendingFile = "";
		memory = new Cpu6502();
	}
	
	/**
	 * Reads bytes one at a time into buffer from offset until size bytes are read or the stream
	 * ends, masking each to 0 to 255. A size of 0 means up to 65536. The loop exits through the
	 * size countdown or end of stream, and the returned count may be less than size. Any
	 * exception, including writing past the buffer's end, is printed and rethrown.
	 */
	private static int readStream(InputStream stream, int[] buffer,
		int offset, int size) throws Exception
	{
		try
		{
			if (size == 0)
			{
				size = 65536;
			}

			BufferedInputStream input = new BufferedInputStream(stream, size);
			
			int totalBytesRead = 0;
			int remainingSize = size;
			while (remainingSize > 0)
			{
				int value = input.read();
				if (value == -1)
					break;
				buffer[offset++] = value & 255;
				++totalBytesRead;
				--size;
				if (size == 0)
				{
					break;
				}
			}										
			return totalBytesRead;
		}
		catch (Exception exception)
		{
			System.err.println(exception);
			exception.printStackTrace();
			throw exception;
		}
	}
	
	/**
	 * Loads a file into buffer. With offset -1, the first two bytes give a little-endian load
	 * address and start pointers are stored afterwards. Every failure is printed and swallowed, so
	 * a failed load leaves buffer partly written and bytesRead as far as it got.
	 */
	public final void loadFile(String fileName, int[] buffer, int offset)
	{
		int[] header = new int[2];
		int bytesRead;
		int origOffset = offset;
		int startAddress = offset;
		bytesRead = 0;
		
		try
		{
			URL url;
			if (fileName.startsWith("http:////") || fileName.startsWith("ftp:////") ||
				fileName.startsWith("file:////"))
					url = new URL(fileName);
			else
					url = new URL(baseUrl, fileName);
				InputStream stream;
				try
				{
					stream = url.openStream();
					if (offset == -1)
					{
						try
						{
							// the load address is read from the file
							bytesRead = readStream(stream, header, 0, 2);
							// Low byte first: header bytes 0x01 and 0x10 give 0x1001.
							offset = header[0] + 256 * header[1];
							startAddress = offset;
						}
						catch (Exception exc)
						{
							System.err.println("IO Error: " + exc.getMessage());
						}
					}
					try
					{
						bytesRead = readStream(stream, buffer, offset, 0);
					}
					catch (Exception exc)
					{
						System.err.println("IO Error: " + exc.getMessage());
					}										
					stream.close();
									
				}
				catch (Exception exc)
				{
					System.err.println("IO Error: " + exc.getMessage());
				}
		}
		catch (Exception exc)
		{
			System.err.println("IO Error: " + exc.getMessage());
		}

		// The start pointer is always stored as 0x1001, whatever the header said; the end pointers
		// use the real end. Example: load address 0x1001 with 500 bytes read stores 0x11f5 at 0x2d
		// and 0x9d.
		if (origOffset == -1)
		{
			// store start and end addresses of the loaded program
			memory.storeWord(0x2b, 0x1001);
			memory.storeWord(0x2d, startAddress + bytesRead);
			memory.storeWord(0x9d, startAddress + bytesRead);
		}
	}
	
	/**
	 * Loads romPath into rom at 0, clears line and scroll state, releases all keys and pad
	 * rows, resets memory and builds the timing tables. The tables must exist before the first
	 * stepCycle reads currentTiming.
	 */
	public final void attach(Synthesizer synthesizer)
	{
		this.synthesizer = synthesizer;
		loadFile(romPath, memory.rom, 0);
		dotAccumulator = 0;
		scanline = 0;
		extraCycles = 0;
		// Placeholder only; initSlotTables below runs and cyclePeriod is replaced by slotCountC.
		cyclePeriod = 109;
		rasterPending = 0;
		lineInRow = 0;
		lineCounter = 0;
		bufferOffset = 0;
		rowStart = 0;
		for (int index = 0; index < 1024; ++index)
		{
			keyState[index] = 0xff;
		}
		memory.reset();
		memory.storeByte(0xff08, 0xff);
		// rom index 0x7f08 is 0xff08 minus 0x8000, the same pairing advanceScanline keeps for
		// 0xff1c to 0xff1f.
		memory.rom[0x7f08] = 0xff;
		// Rows 9 and 10, the joystick rows, are released here too, unlike in applyBitMasks.
		memory.padBits[0] = 0xff;
		memory.padBits[1] = 0xff;
		memory.padBits[2] = 0xff;
		memory.padBits[3] = 0xff;
		memory.padBits[4] = 0xff;
		memory.padBits[5] = 0xff;
		memory.padBits[6] = 0xff;
		memory.padBits[7] = 0xff;
		memory.padBits[8] = 0xff;
		memory.padBits[9] = 0xff;
		memory.padBits[10] = 0xff;
		initSlotTables();
		cyclePeriod = slotCountC;
		currentTiming = slotTableC;
	}
	
	/**
	 * Writes the command, or "run" when command is null, from 0x527 on, with a to z upper-cased by
	 * subtracting 32 and a closing 0x0d. 0xef gets the length including 0x0d, so "run" gives 4.
	 */
	private void writeCommand()
	{
		String text;
		if (command == null)
		{
			text = "run";
		}
		else
		{
			text = command;
		}
		// Length is written first, then one byte per character from 0x527, then 0x0d; only
		// characters 97 to 122 are changed.
		memory.writeIoRegister(0xef, 1 + text.length());
		for (int index = 0; index < text.length(); ++index)
		{
			int ch = text.charAt(index);
			if (ch >= 97 && ch <= 122)
			{
				ch -= 32;
			}
			memory.writeIoRegister(0x527 + index, ch);
		}
		memory.writeIoRegister(0x527 + text.length(), 0x0d);
	}
	
	/**
	 * Converts the advance of 0xff1e since lastPosition into timer ticks. A position lower than
	 * before means it wrapped at 0xe4, so from 220 to 4 gives (228 - 220) + 4 = 12. Each timer
	 * keeps its count in bits 16 to 31 and loses elapsed << 14 per step, so 12 positions take off
	 * 3 counts. Bits 16 to 23 and 24 to 31 are then mirrored into the register pair.
	 */
	private void stepCounters()
	{
		int elapsed;
		if (lastPosition > memory.memory[0xff1e])
		{
			elapsed = (0xe4 - lastPosition) + memory.memory[0xff1e];
		}
		else
		{
			elapsed = memory.memory[0xff1e] - lastPosition;
		}
		// Timer 1 alone is reloaded from sharedLatch on a wrap. It sets bit 3 of 0xff09, and adds
		// bit 7 with a 2-step irqDelay only when bit 3 of 0xff0a enables it.
		if (memory.timer1Stopped == 0)
		{
			prevValue = memory.timer1;
			memory.timer1 -= elapsed << 14;
			if (memory.timer1 > prevValue)
			{
				// counter wrapped: reload and raise its interrupt flag
				memory.timer1 += memory.sharedLatch;
				if ((memory.memory[0xff0a] & 8) != 0)
				{
					memory.memory[0xff09] |= 0x88;
					irqDelay = 2;
				}
				else
				{
					memory.memory[0xff09] |= 8;
				}
			}
			memory.memory[0xff00] = (memory.timer1 >> 16) & 255;
			memory.memory[0xff01] = (memory.timer1 >> 24) & 255;
		}		
		// Timer 2 uses bit 4 of 0xff09 and 0xff0a and is not reloaded on a wrap.
		if (memory.timer2Stopped == 0)
		{
			prevValue = memory.timer2;
			memory.timer2 -= elapsed << 14;
			if (memory.timer2 > prevValue)
			{
				if ((memory.memory[0xff0a] & 0x10) != 0)
				{
					memory.memory[0xff09] |= 0x90;
					irqDelay = 2;
				}
				else
				{
					memory.memory[0xff09] |= 0x10;
				}
			}
			memory.memory[0xff02] = (memory.timer2 >> 16) & 255;
			memory.memory[0xff03] = (memory.timer2 >> 24) & 255;
		}		
		// Timer 3 uses bit 6 of 0xff09 and 0xff0a and is not reloaded on a wrap.
		if (memory.timer3Stopped == 0)
		{
			prevValue = memory.timer3;
			memory.timer3 -= elapsed << 14;
			if (memory.timer3 > prevValue)
			{
				if ((memory.memory[0xff0a] & 0x40) != 0)
				{
					memory.memory[0xff09] |= 0xc0;
					irqDelay = 2;
				}
				else
				{
					memory.memory[0xff09] |= 0x40;
				}
			}
			memory.memory[0xff04] = (memory.timer3 >> 16) & 255;
			memory.memory[0xff05] = (memory.timer3 >> 24) & 255;
		}
	}

	/**
	 * Reads only the arrow keys (indexes 0x14 to 0x17) and space (0x20). Each pressed direction
	 * clears the same bit in both joystick bytes, while space clears bit 6 of padBits[9] but bit 7
	 * of padBits[10]. Example: up plus space gives 0xfe & 0xbf = 0xbe and 0xfe & 0x7f = 0x7e. Both
	 * bytes are rebuilt from 255 on every call.
	 */
	public final void updateJoyMask()
	{
		int joyPadState = 0;
		int joystick2 = 255;
		int joystick1 = 255;
		
		if (keyState[0x15] != 0xff)
		{
			joyPadState |= 1;
		}
		if (keyState[0x14] != 0xff)
		{
			joyPadState |= 2;
		}
		if (keyState[0x16] != 0xff)
		{
			joyPadState |= 4;
		}
		if (keyState[0x17] != 0xff)
		{
			joyPadState |= 8;
		}
		if (keyState[0x20] != 0xff)
		{
			joyPadState |= 0x10;
		}
		if ((joyPadState & 1) != 0)
		{
			joystick1 = 0xfe;
			joystick2 = 0xfe;
		}
		if ((joyPadState & 2) != 0)
		{
			joystick1 &= 0xfd;
			joystick2 &= 0xfd;
		}
		if ((joyPadState & 4) != 0)
		{
			joystick1 &= 0xfb;
			joystick2 &= 0xfb;
		}
		if ((joyPadState & 8) != 0)
		{
			joystick1 &= 0xf7;
			joystick2 &= 0xf7;
		}
		if ((joyPadState & 0x10) != 0)
		{
			joystick1 &= 0xbf;
			joystick2 &= 0x7f;
		}
		memory.padBits[9] = joystick1;
		memory.padBits[10] = joystick2;
	}

	/**
	 * Paints both side borders of one line in the color from 0xff19. The left block covers entries
	 * 0 to 19 of the line, and the right block ends at entry pixelsPerLine - 1. At 360 per line
	 * this leaves entries 20 to 339 for the wide display, or 28 to 331 when bit 3 of 0xff07 is
	 * clear.
	 */
	private void drawBorders(final int[] buffer, int origPixelOffset)
	{
		int borderColor = memory.memory[0xff19] & 0xff;

		int index = origPixelOffset;
		int value = borderColor;

		int i0 = index++; 
		int i1 = index++; 
		int i2 = index++; 
		int i3 = index++; 
		int i4 = index++; 
		int i5 = index++; 
		int i6 = index++; 
		int i7 = index++; 
		int i8 = index++; 
		int i9 = index++;
		int i10 = index++; 
		int i11 = index++; 
		int i12 = index++; 
		int i13 = index++; 
		int i14 = index++; 
		int i15 = index++; 
		int i16 = index++; 
		int i17 = index++; 
		int i18 = index++; 

		buffer[index++] = value;
		buffer[i18] = value;
		buffer[i17] = value;
		buffer[i16] = value;
		buffer[i15] = value;
		buffer[i14] = value;
		buffer[i13] = value;
		buffer[i12] = value;
		buffer[i11] = value;
		buffer[i10] = value;
		buffer[i9] = value;
		buffer[i8] = value;
		buffer[i7] = value;
		buffer[i6] = value;
		buffer[i5] = value;
		buffer[i4] = value;
		buffer[i3] = value;
		buffer[i2] = value;
		buffer[i1] = value;
		buffer[i0] = value;
			
		if ((memory.memory[0xff07] & 8) == 0)
		{
			// narrow display: cover 8 more pixels on each side
			int i_0 = index++; 
			int i_1 = index++; 
			int i_2 = index++; 
			int i_3 = index++; 
			int i_4 = index++; 
			int i_5 = index++; 
			int i_6 = index++; 

			buffer[index++] = value;
			buffer[i_6] = value;
			buffer[i_5] = value;
			buffer[i_4] = value;
			buffer[i_3] = value;
			buffer[i_2] = value;
			buffer[i_1] = value;
			buffer[i_0] = value;

			// index is 28 past the line start here, so this jumps to pixelsPerLine - 28, where the
			// 8-pixel inner right strip begins.
			index = index + pixelsPerLine - 56;
			
			i0 = index++; 
			i1 = index++; 
			i2 = index++; 
			i3 = index++; 
			i4 = index++; 
			i5 = index++; 
			i6 = index++; 

			buffer[index++] = value;
			buffer[i6] = value;
			buffer[i5] = value;
			buffer[i4] = value;
			buffer[i3] = value;
			buffer[i2] = value;
			buffer[i1] = value;
			buffer[i0] = value;
		}
		else
		{
			// index is 20 past the line start here, so this jumps to pixelsPerLine - 20, the start
			// of the right border.
			index = index + pixelsPerLine - 40;
		}
		
		int I0 = index++; 
		int I1 = index++; 
		int I2 = index++; 
		int I3 = index++; 
		int I4 = index++; 
		int I5 = index++; 
		int I6 = index++; 
		int I7 = index++;
		int I8 = index++; 
		int I9 = index++; 
		int I10 = index++; 
		int I11 = index++; 
		int I12 = index++; 
		int I13 = index++; 
		int I14 = index++; 
		int I15 = index++; 
		int I16 = index++; 
		int I17 = index++; 
		int I18 = index++; 

		buffer[index] = value;
		buffer[I18] = value;
		buffer[I17] = value;
		buffer[I16] = value;
		buffer[I15] = value;
		buffer[I14] = value;
		buffer[I13] = value;
		buffer[I12] = value;
		buffer[I11] = value;
		buffer[I10] = value;
		buffer[I9] = value;
		buffer[I8] = value;
		buffer[I7] = value;
		buffer[I6] = value;
		buffer[I5] = value;
		buffer[I4] = value;
		buffer[I3] = value;
		buffer[I2] = value;
		buffer[I1] = value;
		buffer[I0] = value;
	}
	
	/**
	 * Renders one line of bitmap graphics.
	 */
	private void renderBitmap(final int[] buffer)
	{
		// Display entries start 20 into the line and are shifted right by the low 3 bits of
		// 0xff07. The bitmap base is bits 3-5 of 0xff12 times 0x400, so 0x08 gives 0x2000. Each
		// cell has 8 bytes, hence rowStart << 3, plus skip for the row inside the cell.
		int origBufferOffset = bufferOffset + 20;
		int pixelOffset = origBufferOffset + (memory.memory[0xff07] & 7);
		// Row within the cell after vertical scroll: lineInRow 3 with scroll 5 gives (3 - 5) & 7 =
		// 6.
		int skip = ((lineInRow - (memory.memory[0xff06] & 7)) & 7);
		int screenOffset = ((memory.memory[0xff14] & 0xf8) << 8) + rowStart;
		int bitmapOffset = (memory.memory[0xff12] & 0x38) << 10;
		bitmapOffset += (rowStart << 3) + skip;

		if ((memory.memory[0xff07] & 0x10) == 0)
		{
			// two colors per cell
			for (int index = 0; index < 40; ++index)
			{
				int temp = memory.memory[bitmapOffset];
				bitmapOffset += 8;
				int luminance = memory.memory[screenOffset];
				int color = memory.memory[screenOffset + 1024];
				screenOffset++;
				// Example: luminance 0x35 and color 0x7a give color0 0x3a and color1 0x57.
				int color0 = luminance & 0xf0 | color & 0xf;
				int color1 = (luminance & 0xf) << 4 | (color & 0xf0) >> 4;

				// An all-0 or all-1 byte is written in one block. Otherwise bits are read from bit
				// 7 down, with a clear bit giving color0.
				if (temp == 0)
				{
					buffer[pixelOffset + 7] = color0;
					buffer[pixelOffset + 6] = color0;
					buffer[pixelOffset + 5] = color0;
					buffer[pixelOffset + 4] = color0;
					buffer[pixelOffset + 3] = color0;
					buffer[pixelOffset + 2] = color0;
					buffer[pixelOffset + 1] = color0;
					buffer[pixelOffset + 0] = color0;
					pixelOffset += 8;
				}
				else if (temp == 255)
				{
					buffer[pixelOffset + 7] = color1;
					buffer[pixelOffset + 6] = color1;
					buffer[pixelOffset + 5] = color1;
					buffer[pixelOffset + 4] = color1;
					buffer[pixelOffset + 3] = color1;
					buffer[pixelOffset + 2] = color1;
					buffer[pixelOffset + 1] = color1;
					buffer[pixelOffset + 0] = color1;
					pixelOffset += 8;
				}
				else
				{
					if ((temp & 128) == 0) {
						buffer[pixelOffset++] = color0; } else { buffer[pixelOffset++] = color1; };
					if ((temp & 64) == 0) {
						buffer[pixelOffset++] = color0; } else { buffer[pixelOffset++] = color1; };
					if ((temp & 32) == 0) {
						buffer[pixelOffset++] = color0; } else { buffer[pixelOffset++] = color1; };
					if ((temp & 16) == 0) {
						buffer[pixelOffset++] = color0; } else { buffer[pixelOffset++] = color1; };
					if ((temp & 8) == 0) {
						buffer[pixelOffset++] = color0; } else { buffer[pixelOffset++] = color1; };
					if ((temp & 4) == 0) {
						buffer[pixelOffset++] = color0; } else { buffer[pixelOffset++] = color1; };
					if ((temp & 2) == 0) {
						buffer[pixelOffset++] = color0; } else { buffer[pixelOffset++] = color1; };
					if ((temp & 1) == 0) {
						buffer[pixelOffset++] = color0; } else { buffer[pixelOffset++] = color1; };
				}
			}
		}
		else
		{
			// multicolor: two bits per double-width pixel
			int background0 = memory.memory[0xff15] & 0xff;
			int background1 = memory.memory[0xff16] & 0xff;
			for (int index = 0; index < 40; ++index)
			{
				int temp = memory.memory[bitmapOffset];
				bitmapOffset += 8;

				// An empty cell still advances screenOffset so later cells keep their own
				// attributes. Bit pairs map 00 to background0, 01 to color1, 10 to color0 and 11
				// to background1.
				if (temp == 0)
				{
					screenOffset++;
					buffer[pixelOffset + 7] = background0;
					buffer[pixelOffset + 6] = background0;
					buffer[pixelOffset + 5] = background0;
					buffer[pixelOffset + 4] = background0;
					buffer[pixelOffset + 3] = background0;
					buffer[pixelOffset + 2] = background0;
					buffer[pixelOffset + 1] = background0;
					buffer[pixelOffset + 0] = background0;
					pixelOffset += 8;
				}
				else
				{
					int luminance = memory.memory[screenOffset];
					int color = memory.memory[screenOffset + 1024];
					screenOffset++;
					int color0 = luminance & 0xf0 | color & 0xf;
					int color1 = (luminance & 0xf) << 4 | (color & 0xf0) >> 4;
					int pixel;

					switch (temp & 0xc0)
					{
						case 0:
							pixel = background0;
							break;
						case 0x40:
							pixel = color1;
							break;
						case 0x80:
							pixel = color0;
							break;
						default:
							pixel = background1;
							break;
					}
					buffer[pixelOffset++] = pixel;
					buffer[pixelOffset++] = pixel;

					switch (temp & 0x30)
					{
						case 0:
							pixel = background0;
							break;
						case 0x10:
							pixel = color1;
							break;
						case 0x20:
							pixel = color0;
							break;
						default:
							pixel = background1;
							break;
					}
					buffer[pixelOffset++] = pixel;
					buffer[pixelOffset++] = pixel;

					switch (temp & 0xc)
					{
						case 0:
							pixel = background0;
							break;
						case 4:
							pixel = color1;
							break;
						case 8:
							pixel = color0;
							break;
						default:
							pixel = background1;
							break;
					}
					buffer[pixelOffset++] = pixel;
					buffer[pixelOffset++] = pixel;

					switch (temp & 3)
					{
						case 0:
							pixel = background0;
							break;
						case 1:
							pixel = color1;
							break;
						case 2:
							pixel = color0;
							break;
						default:
							pixel = background1;
							break;
					}
					buffer[pixelOffset++] = pixel;
					buffer[pixelOffset++] = pixel;
				}
			}
		}
		// Borders go on last, so up to 7 pixels pushed past the display area by the horizontal
		// shift are painted over.
		drawBorders(buffer, origBufferOffset - 20);
	}
	
	/**
	 * Draws 40 text cells. A cell's color lies 1024 entries below its code, which is
	 * screenOffset - 1025 after the increment. With 0xff07 bit 7 clear, codes of 0x7f and above
	 * swap the two colors and use the low 128 characters.
	 */
	private void renderText(int[] source, int charsetOffset, int screenOffset, int bufferOffset, int[] buffer)	
	{
		boolean flashState = (((frameSeq & 16) != 0));
		// 10-bit cursor cell: 0xff0c low bits 1 with 0xff0d 0x28 gives 296, row 7 column 16.
		int cursorPosition = ((memory.memory[0xff0d] | ((memory.memory[0xff0c] & 3) << 8)));
		final int backgroundColor = memory.memory[0xff15] & 0xff;
		
		for (int index = 0; index < 40; ++index)
		{
			int tile = memory.memory[screenOffset++];
			int color0;
			int color1;
			if (tile < 0x7f)
			{
				color0 = backgroundColor;
				color1 = memory.memory[screenOffset - 1025];
			}
			else
			if ((memory.memory[0xff07] & 0x80) != 0)
			{
				color0 = backgroundColor;
				color1 = memory.memory[screenOffset - 1025];
			}
			else
			{
				// reversed character
				color1 = backgroundColor;
				color0 = memory.memory[screenOffset - 1025];
				tile &= 0x7f;
			}
			// While bit 4 of frameSeq is set, the cell under the cursor has its two colors
			// swapped.
			if (flashState && cursorPosition == (rowStart + index))
			{
				int temp = color1;
				color1 = color0;
				color0 = temp;
			}

			// charsetOffset already carries the row within the character, so tile << 3 selects
			// that character's byte for this line.
			int temp = source[charsetOffset + (tile << 3)];
			
			if (temp == 0)
			{
				buffer[bufferOffset + 7] = color0;
				buffer[bufferOffset + 6] = color0;
				buffer[bufferOffset + 5] = color0;
				buffer[bufferOffset + 4] = color0;
				buffer[bufferOffset + 3] = color0;
				buffer[bufferOffset + 2] = color0;
				buffer[bufferOffset + 1] = color0;
				buffer[bufferOffset + 0] = color0;
				bufferOffset += 8;
			}
			else
			{
				if ((temp & 128) != 0) {
					buffer[bufferOffset++] = color1; } else { buffer[bufferOffset++] = color0; };
				if ((temp & 64) != 0) {
					buffer[bufferOffset++] = color1; } else { buffer[bufferOffset++] = color0; };
				if ((temp & 32) != 0) {
					buffer[bufferOffset++] = color1; } else { buffer[bufferOffset++] = color0; };
				if ((temp & 16) != 0) {
					buffer[bufferOffset++] = color1; } else { buffer[bufferOffset++] = color0; };
				
				if ((temp & 8) != 0) {
					buffer[bufferOffset++] = color1; } else { buffer[bufferOffset++] = color0; };
				if ((temp & 4) != 0) {
					buffer[bufferOffset++] = color1; } else { buffer[bufferOffset++] = color0; };
				if ((temp & 2) != 0) {
					buffer[bufferOffset++] = color1; } else { buffer[bufferOffset++] = color0; };
				if ((temp & 1) != 0) {
					buffer[bufferOffset++] = color1; } else { buffer[bufferOffset++] = color0; };
			}
		}
	}
	
	/**
	 * Uses only the low 6 bits of each code as the character, so 64 glyphs are reachable. Example:
	 * code 0xc1 draws glyph 1 on the background from 0xff18, and set bits take the cell's full
	 * color byte.
	 */
	private void renderExtendedColorText(int[] source, int charsetOffset, int bufferOffset, int[] buffer)
	{
		for (int index = 0; index < 40; ++index)
		{
			int tile = rowCodes[index];
			// background color chosen by the top two bits of the character code
			int color0 = memory.memory[(0xff15 + ((tile >> 6) & 3))] & 0xff;
			int color2 = rowColors[index];
					
			int temp = source[charsetOffset + ((tile & 0x3f) << 3)];
			if (temp == 0)
			{
				buffer[bufferOffset + 7] = color0;
				buffer[bufferOffset + 6] = color0;
				buffer[bufferOffset + 5] = color0;
				buffer[bufferOffset + 4] = color0;
				buffer[bufferOffset + 3] = color0;
				buffer[bufferOffset + 2] = color0;
				buffer[bufferOffset + 1] = color0;
				buffer[bufferOffset + 0] = color0;
				bufferOffset += 8;
			}
			else
			{
				if ((temp & 128) == 0) {
					buffer[bufferOffset++] = color0; } else { buffer[bufferOffset++] = color2;};
				if ((temp & 64) == 0) {
					buffer[bufferOffset++] = color0; } else { buffer[bufferOffset++] = color2;};
				if ((temp & 32) == 0) {
					buffer[bufferOffset++] = color0; } else { buffer[bufferOffset++] = color2;};
				if ((temp & 16) == 0) {
					buffer[bufferOffset++] = color0; } else { buffer[bufferOffset++] = color2;};
				if ((temp & 8) == 0) {
					buffer[bufferOffset++] = color0; } else { buffer[bufferOffset++] = color2;};
				if ((temp & 4) == 0) {
					buffer[bufferOffset++] = color0; } else { buffer[bufferOffset++] = color2;};
				if ((temp & 2) == 0) {
					buffer[bufferOffset++] = color0; } else { buffer[bufferOffset++] = color2;};
				if ((temp & 1) == 0) {
					buffer[bufferOffset++] = color0; } else { buffer[bufferOffset++] = color2;};
			}
		}
	}

	/**
	 * Bit 3 of a cell's color picks hires or multicolor drawing, and that bit is dropped from the
	 * color used. In multicolor cells each bit pair gives two pixels: 00 background, 01 0xff16, 10
	 * 0xff17 and 11 the cell color. A zero byte fills background in both modes.
	 */
	private void renderMulticolorText(int[] source, int charsetOffset, int bufferOffset, int[] buffer)
	{
		final int backgroundColor = memory.memory[0xff15] & 0xff;
		final int color2 = memory.memory[0xff16] & 0xff;
		final int color3 = memory.memory[0xff17] & 0xff;
		
		for (int index = 0; index < 40; ++index)
		{
			int tile = rowCodes[index];
			// The full 8-bit code times 8 is used here, unlike the 6-bit mask in the extended
			// renderer.
			final int temp = source[charsetOffset + 8 * tile];
			
			if (temp == 0)
			{
				int color_0 = backgroundColor;
				buffer[bufferOffset + 7] = color_0;
				buffer[bufferOffset + 6] = color_0;
				buffer[bufferOffset + 5] = color_0;
				buffer[bufferOffset + 4] = color_0;
				buffer[bufferOffset + 3] = color_0;
				buffer[bufferOffset + 2] = color_0;
				buffer[bufferOffset + 1] = color_0;
				buffer[bufferOffset] = color_0;
				bufferOffset += 8;
			}
			else
			{
				final int color0 = rowColors[index];
				final int color1;
				
				if ((color0 & 8) == 0)
				{
					// hires character
					color1 = color0 & ~8;
					if ((temp & 128) == 0)  { buffer[bufferOffset++] = backgroundColor; } else { buffer[bufferOffset++] = color1; }
					if ((temp & 64) == 0)   { buffer[bufferOffset++] = backgroundColor; } else { buffer[bufferOffset++] = color1; }
					if ((temp & 32) == 0)   { buffer[bufferOffset++] = backgroundColor; } else { buffer[bufferOffset++] = color1; }
					if ((temp & 16) == 0)   { buffer[bufferOffset++] = backgroundColor; } else { buffer[bufferOffset++] = color1; }
					if ((temp & 8) == 0)   { buffer[bufferOffset++] = backgroundColor; } else { buffer[bufferOffset++] = color1; }
					if ((temp & 4) == 0)   { buffer[bufferOffset++] = backgroundColor; } else { buffer[bufferOffset++] = color1; }
					if ((temp & 2) == 0)   { buffer[bufferOffset++] = backgroundColor; } else { buffer[bufferOffset++] = color1; }
					if ((temp & 1) == 0)   { buffer[bufferOffset++] = backgroundColor; } else { buffer[bufferOffset++] = color1; }
				}
				else
				{
					// multicolor character
					color1 = color0 & ~8;
					switch (temp & 0xc0)
					{
						case 0:
							buffer[bufferOffset++] = backgroundColor;  
							buffer[bufferOffset++] = backgroundColor;
						break;
						case 0x40: 
							buffer[bufferOffset++] = color2;
							buffer[bufferOffset++] = color2;
						break;
						case 0x80: 
							buffer[bufferOffset++] = color3;
							buffer[bufferOffset++] = color3;
						break;
						default:
							buffer[bufferOffset++] = color1;
							buffer[bufferOffset++] = color1;
						break;
					}
					switch (temp & 0x30)
					{
						case 0:
							buffer[bufferOffset++] = backgroundColor;
							buffer[bufferOffset++] = backgroundColor;  
						break;
						case 0x10: 
							buffer[bufferOffset++] = color2;
							buffer[bufferOffset++] = color2; 
						break;
						case 0x20: 
							buffer[bufferOffset++] = color3;
							buffer[bufferOffset++] = color3; 
						break;
						default:
							buffer[bufferOffset++] = color1;
							buffer[bufferOffset++] = color1;
						break;
					}
					switch (temp & 0xc)
					{
						case 0:
							buffer[bufferOffset++] = backgroundColor;
							buffer[bufferOffset++] = backgroundColor;
						break;
						case 4: 
							buffer[bufferOffset++] = color2;
							buffer[bufferOffset++] = color2;
						break;
						case 8: 
							buffer[bufferOffset++] = color3;
							buffer[bufferOffset++] = color3; 
						break;
						default:
							buffer[bufferOffset++] = color1;
							buffer[bufferOffset++] = color1;
						break;
					}
					switch (temp & 3)
					{
						case 0:
							buffer[bufferOffset++] = backgroundColor;
							buffer[bufferOffset++] = backgroundColor;
						break;
						case 1: 
							buffer[bufferOffset++] = color2;
							buffer[bufferOffset++] = color2;
						break;
						case 2: 
							buffer[bufferOffset++] = color3;
							buffer[bufferOffset++] = color3;
						break;
						default:
							buffer[bufferOffset++] = color1;
							buffer[bufferOffset++] = color1;
						break;
					}
				}
			}
		}
	}

	private void renderScanline(final int[] buffer)
	{
		int i, j, k;

		int skip = ((lineInRow - (memory.memory[0xff06] & 7)) & 7);
		int screenOffset;
		int charsetOffset;

		if ((scanline >= 4) && (scanline < 204) && (bufferOffset >= 0) && (bufferOffset < (240 * pixelsPerLine)))
		{
			// rows outside the shortened display window
			if (((memory.memory[0xff06] & 0x08) == 0x00) &&
			((scanline < 7) || (scanline > 200)))
			{
				// draw border
				int borderColor = memory.memory[0xff19] & 0xff;

				i = bufferOffset;
				// 36 blocks of 10 cover 360 entries, the whole line at the default pixelsPerLine.
				for (j = 0; j < 36; ++j)
				{
					buffer[i + 9] = borderColor;
					buffer[i + 8] = borderColor;
					buffer[i + 7] = borderColor;
					buffer[i + 6] = borderColor;
					buffer[i + 5] = borderColor;
					buffer[i + 4] = borderColor;
					buffer[i + 3] = borderColor;
					buffer[i + 2] = borderColor;
					buffer[i + 1] = borderColor;
					buffer[i + 0] = borderColor;
					i += 10;
				}
			}
			else
			if ((((memory.memory[0xff06] & 64) != 0) && (((memory.memory[0xff07] & 16) != 0)))
			|| ((memory.memory[0xff06] & 0x60) == 0x60))
			{
				// invalid mode combination: black display area
				int offset = bufferOffset + 20;
				i = offset;
				// 32 blocks of 10 fill the 320 display pixels with 0 before the borders are added.
				for (j = 0; j < (320) / 10; ++j)
				{
					int value = 0;
					int i0 = i++; 
					int i1 = i++; 
					int i2 = i++; 
					int i3 = i++; 
					int i4 = i++; 
					int i5 = i++; 
					int i6 = i++; 
					int i7 = i++;
					int i8 = i++; 

					buffer[i++] = value;
					buffer[i8] = value;
					buffer[i7] = value;
					buffer[i6] = value;
					buffer[i5] = value;
					buffer[i4] = value;
					buffer[i3] = value;
					buffer[i2] = value;
					buffer[i1] = value;
					buffer[i0] = value;
				}
				drawBorders(buffer, offset - 20);
			}
			else
			if (displayOff == 1)
			{
				// display disabled: border color only
				j = memory.memory[0xff19] & 0xff;
				
				i = bufferOffset;
				
				for (k = 0; k < 36; ++k)
				{
					int i0 = i++; 
					int i1 = i++; 
					int i2 = i++; 
					int i3 = i++; 
					int i4 = i++; 
					int i5 = i++; 
					int i6 = i++; 
					int i7 = i++; 
					int i8 = i++; 

					buffer[i++] = j;
					buffer[i8] = j;
					buffer[i7] = j;
					buffer[i6] = j;
					buffer[i5] = j;
					buffer[i4] = j;
					buffer[i3] = j;
					buffer[i2] = j;
					buffer[i1] = j;
					buffer[i0] = j;
				}
			}
			else
			if ((memory.memory[0xff06] & 0x20) != 0)
			{
				renderBitmap(buffer);
			}
			else
			{
				i = bufferOffset + 20;
				int pixelOffset = i + (memory.memory[0xff07] & 7);
				screenOffset = ((memory.memory[0xff14] & 0xf8) << 8) + 1024 + rowStart;
				// 0xff13 is the high byte of the character base, plus the row within the
				// character. Mask 0xf807 keeps a 0x800-aligned base when bit 7 of 0xff07 is set,
				// and 0xfc07 a 0x400-aligned one otherwise; both keep bits 0 to 2. Example: 0xff13
				// 0xd0 with skip 3 gives 0xd003.
				charsetOffset = memory.memory[0xff13] << 8;
				
				charsetOffset += skip;
				final int[] source;
				if ((memory.memory[0xff07] & 0x80) != 0)
				{
					charsetOffset &= 0xf807;
				}
				else
				{
					charsetOffset &= 0xfc07;
				}

				if ((memory.memory[0xff12] & 4) != 0)
				{
					// With 0xff12 bit 2 set, addresses from 0x8000 read rom 0x8000 lower, so
					// 0xd000 reads rom[0x5000].
					if (charsetOffset >= 0x8000)
					{
						charsetOffset -= 0x8000;
						source = memory.rom;
					}
					else
					{
						source = memory.memory;
					}
				}
				else
				{
					source = memory.memory;
				}

				// fetch character codes and colors on the first line of a row
				if (skip == 0)
				{
					for (k = 0; k < 40; ++k)
					{
						// The cell index wraps within 1024 so a row near the end of screen memory
						// reads from its start. Each color lies 1024 below its code.
						int codeOffset = ((memory.memory[0xff14] & 0xf8) << 8) +
							1024 + ((rowStart + k) & 1023);
						rowCodes[k] = memory.memory[codeOffset];
						rowColors[k] = memory.memory[codeOffset - 1024];
					}
				}

				// Multicolor is tested first; combined with extended color it already went to the
				// black branch above.
				if ((memory.memory[0xff07] & 0x10) != 0)
				{
					renderMulticolorText(source, charsetOffset, pixelOffset, buffer);
				}
				else
				{
					if ((memory.memory[0xff06] & 0x40) == 0)
					{
						renderText(source, charsetOffset, screenOffset, pixelOffset, buffer);
					}
					else
					{
						renderExtendedColorText(source, charsetOffset, pixelOffset, buffer);
					}
				}

				drawBorders(buffer, i - 20);
			}
		}
		else
		{
			// outside the display area: draw border
			int borderColor = memory.memory[0xff19] & 255;
			i = bufferOffset;
			if ((bufferOffset >= 0) && (bufferOffset < (240 * pixelsPerLine)))
			{
				for (j = 0; j < 36; ++j)
				{
					buffer[i + 9] = borderColor;
					buffer[i + 8] = borderColor;
					buffer[i + 7] = borderColor;
					buffer[i + 6] = borderColor;
					buffer[i + 5] = borderColor;
					buffer[i + 4] = borderColor;
					buffer[i + 3] = borderColor;
					buffer[i + 2] = borderColor;
					buffer[i + 1] = borderColor;
					buffer[i + 0] = borderColor;
					i += 10;
				}
			}
			// Only lines outside the display window update displayOff, so the flag holds for the
			// whole visible window.
			displayOff = (memory.memory[0xff06] & 0x10) == 0 ? 1 : 0;
		}

		++lineCounter;
		bufferOffset += pixelsPerLine;
		lineInRow = memory.memory[0xff1f] & 7;

		if (memory.pendingInterrupt == 0)
		{
			lineInRow++;
			lineInRow &= 7;
		}

		// skip 7 marks the last line of a row, so the next line starts on the next 40 cells.
		if (skip == 7)
		{
			rowStart += 40;
			rowStart &= 1023;
		}

		memory.pendingInterrupt = 0;
	}
	
	/**
	 * Picks the timing table for the next line; its 'p' count becomes cyclePeriod. With 0xff13 bit
	 * 1 clear the choice is among E, A and C, and with it set among F, B and D. The first table of
	 * each group applies outside lines 4 to 203 or with displayOff 1, the second when the row
	 * position is 0 or 7, and the third otherwise. The position is one past the low 3 bits of
	 * 0xff1f, mod 8, and pendingInterrupt forces it to 1.
	 */
	private void selectTimingTable()
	{
		int offset = (memory.memory[0xff1f] & 7);
		if (memory.pendingInterrupt == 0)
		{
			offset++;
			offset &= 7;
		}
		else
		{
			offset = 1;
		}
		if ((memory.memory[0xff13] & 2) != 0)
		{
			// Border lines and disabled display use the F or E table no matter where the line
			// falls in its row.
			if ((displayOff == 1) || (scanline <= 3) || (scanline > 203))
			{
				cyclePeriod = slotCountF;
				currentTiming = slotTableF;
			}
			else
			if ((offset &= 7) == 0 || offset == 7)
			{
				cyclePeriod = slotCountB;
				currentTiming = slotTableB;
			}
			else
			{
				cyclePeriod = slotCountD;
				currentTiming = slotTableD;
			}
		}
		else
		{
			if ((displayOff == 1) || (scanline <= 3) || (scanline > 203))
			{
				cyclePeriod = slotCountE;
				currentTiming = slotTableE;
			}
			else
			if (((offset &= 7) == 0) || (offset == 7))
			{
				cyclePeriod = slotCountA;
				currentTiming = slotTableA;
			}
			else
			{
				cyclePeriod = slotCountC;
				currentTiming = slotTableC;
			}
		}
	}

	/**
	 * Moves to the next line. It resets 0xff1e, derives the new scanline, handles frame end and
	 * any pending load, rewrites the line registers in memory and rom, arms the raster compare and
	 * picks the next timing table. Example: 0xff1c bit 0 set with 0xff1d 0x37 gives 0x137 + 1 =
	 * 312, which ends the frame.
	 */
	private void advanceScanline()
	{
		memory.storeByte(0xff1e, 0xe2);
		scanline = memory.memory[0xff1d] + ((memory.memory[0xff1c] & 1) << 8) + 1;
		if (scanline >= 254 && scanline <= 257)
		{
			bufferOffset = -35 * pixelsPerLine;
			lineCounter = -35;
		}
		if (scanline > 311)
		{
			// end of frame
			++frameSeq;
			// With 0xff07 bit 7 set, bit 4 of frameSeq is forced on. Otherwise the sequence runs 0
			// to 31 and bit 4 flips every 16 frames, which drives the color swap in renderText.
			frameSeq = (memory.memory[0xff07] & 128) != 0
				? (frameSeq & 15) | 16
				: frameSeq & 31;

			memory.memory[0xff1f] = 0x80
				| 0x40
				| ((frameSeq & 15) << 3);
			scanline = 0;
			memory.storeByte(0xff1f, lineInRow);
			// With lineInRow 7 and no vertical scroll, the first line after frame end is a row's
			// last, so rowStart goes from -40 to 0.
			rowStart = -40;
			lineInRow = 7;
			++vblankCount;

			// Prefetches the first row's codes and colors for the extended-color and multicolor
			// renderers.
			int screenOffset = ((memory.memory[0xff14] & 0xf8) << 8) + 1024;

			for (int index = 0; index < 40; ++index)
			{
				rowCodes[index] = memory.memory[screenOffset + index];
				rowColors[index] = memory.memory[index + screenOffset - 1024];
			}

			if (loadPending != 0 && vblankCount >= 5)
			{
				loadFile(pendingFile, memory.memory, -1);
				loadPending = 0;
				writeCommand();
			}
		}

		// Writes the new line counter into both memory and rom so the two copies agree.
		memory.rom[0x7f1d] = memory.memory[0xff1d] = scanline & 0xff;
		memory.rom[0x7f1c] = memory.memory[0xff1c] = 0xfe | (scanline >> 8);
		// Low 3 bits hold lineInRow, bits 3 to 6 hold frameSeq's low 4 bits, and bit 7 is set:
		// lineInRow 5 with frameSeq 3 gives 0x9d.
		memory.rom[0x7f1f] = memory.memory[0xff1f] = lineInRow
			| ((frameSeq & 15) << 3) | 128;

		// raster compare
		int rasterLine = memory.memory[0xff0b] + ((memory.memory[0xff0a] & 1) << 8);
		// A match with bit 1 of 0xff0a arms the raster interrupt. A match without it leaves
		// rasterPending unchanged, and any mismatch clears it.
		if (rasterLine == scanline && ((memory.memory[0xff0a] & 2) != 0))
		{
			rasterPending = 2;
		}
		else
		if (rasterLine != scanline)
		{
			rasterPending = 0;
		}

		selectTimingTable();
				
		// 0xe40000 is 228 << 16, so entries are 16.16 fixed-point steps per slot: cyclePeriod 57
		// gives 0x40000, exactly 4.
		int step = 0xe40000 / cyclePeriod;
		stepTable[0] = 0;

		for (int counter = 1; counter < 25; ++counter)
		{
			stepTable[counter] = stepTable[counter - 1] + step;
		}
	}
	
	/**
	 * Executes one instruction and advances time by its cycles plus any extraCycles from a taken
	 * interrupt. It handles the raster flag, the half-line and line-end audio samples, the line
	 * change and the new 0xff1e position. Then it runs the timers and may deliver an interrupt.
	 * Returns 1 when this step ended a line, else 0.
	 */
	public final int stepCycle()
	{
		boolean eof = false;
		memory.executeInstruction();
		memory.statusFlags |= 0x30;

		dotAccumulator += memory.remainingCycles + extraCycles;
		memory.frameCycles += memory.remainingCycles + extraCycles;
		
		extraCycles = 0;
		
		// Captured before 0xff1e is overwritten below, so stepCounters sees the positions crossed
		// in this step.
		lastPosition = memory.memory[0xff1e];
		// A raster match armed in advanceScanline fires on the first step of the line that has
		// accumulated time. It always sets bit 2 of 0xff09 and adds 0x80 only when enabled in
		// 0xff0a. Clearing rasterPending makes it fire once per line.
		if ((rasterPending == 2) && (dotAccumulator > 0))
		{
			memory.memory[0xff09] |= 2;
			if ((memory.memory[0xff0a] & 2) != 0)
			{
				memory.memory[0xff09] |= 0x80;
			}
			rasterPending = 0;
			irqDelay = 2;
		}

		// The synthesizer is fed twice per line, once at half the period and once at the line end.
		// halfLineFlag blocks a second half-line call, so 312 lines give 624 calls per frame,
		// numbered by sampleIndex from 0. The count wraps at 624, the samples of a frame, for the
		// monitor's steps, which run outside renderFrame.
		if ((dotAccumulator >= (cyclePeriod >> 1)) && (halfLineFlag == 0x00) && (synthesizer != null))
		{
			synthesizer.synthesize(sampleIndex);
			synthesizer.writeSample(sampleIndex);
			sampleIndex = (sampleIndex + 1) % 624;
			halfLineFlag = 0x01;
		}

		if (dotAccumulator >= cyclePeriod)
		{
			// Subtracting instead of zeroing keeps the overshoot, so a long instruction's extra
			// cycles count toward the next line.
			dotAccumulator -= cyclePeriod;

			advanceScanline();
			eof = true;
			if (synthesizer != null)
			{
				synthesizer.synthesize(sampleIndex);
				synthesizer.writeSample(sampleIndex);
				halfLineFlag = 0x00;
				sampleIndex = (sampleIndex + 1) % 624;
			}
		}
		
		// The new position comes from the table picked for the new line when this step ended one.
		memory.memory[0xff1e] = currentTiming[dotAccumulator];
		
		stepCounters();

		// Delivery waits for irqDelay to count down, one step per call while bit 7 of 0xff09 is
		// set. At 0 it is set back to 1, so a flag still set fires again on the next step. It is
		// taken only when status bit 2 is clear.
		if ((memory.memory[0xff09] & 0x80) != 0)
		{
			if (--irqDelay == 0)
			{
				irqDelay = 1;
				if ((memory.statusFlags & 4) == 0)
				{
					// take the interrupt through the vector at 0xfffe
					memory.pushWord(memory.programCounter);
					// Pushes programCounter, then status with bit 4 cleared; status bit 2 then
					// blocks nested delivery until the handler clears it.
					memory.pushByte(memory.statusFlags & 0xef);
					memory.statusFlags |= 4;
					memory.programCounter = memory.readWord(0xfffe);
					extraCycles = 7;
				}
			}
		}

		return eof ? 1 : 0;
	}

	/**
	 * Runs steps to the end of one line. Mode 0 draws it, and any other mode repeats
	 * renderScanline's closing bookkeeping without drawing, so rows and buffer position stay in
	 * step. Skipped lines never update displayOff.
	 */
	private void runLine(final int[] buffer, final int mode)
	{
		memory.memory[0xfef2] += 16;
		
		// run until the end of the current scanline
		while (stepCycle() != 1)
		{
		}

		if (mode == 0)
		{
			renderScanline(buffer);
		}
		else
		{
			int skip = ((lineInRow - (memory.memory[0xff06] & 7)) & 7);
			++lineCounter;
			bufferOffset += pixelsPerLine;
			lineInRow = memory.memory[0xff1f] & 7;
			if (memory.pendingInterrupt == 0)
			{
				lineInRow++;
				lineInRow &= 7;
			}
			if (skip == 7)
			{
				rowStart += 40;
				rowStart &= 1023;
			}
			memory.pendingInterrupt = 0;
		}
	}

	public final void renderFrame(final int[] buffer, final int mode)
	{
		sampleIndex = 0;
      	// Resets the CPU to the word at 0xfffc at a frame boundary, not in the middle of a frame.
      	if (resetPending)
		{
			memory.programCounter = memory.readWord(0xfffc) & 0xffff;
			resetPending = false;
		}
		
		int i = 0;
		// 312 lines per call, the count advanceScanline wraps at, so each call covers one frame.
		for (i = 0; i < 312; ++i)
		{
			runLine(buffer, mode);

			// Audio register values are applied only after their timer counts down to zero, one
			// step per line, and only with a synthesizer attached. channel0Pitch and channel1Pitch
			// are 10 bits, a low byte plus 2 bits.
			if (synthesizer != null)
			{
				if (memory.audioTimer1 != 0)
				{
					--memory.audioTimer1;
					if (memory.audioTimer1 == 0)
					{
						// Example: 0xff0e 0x40 with 0xff12 low bits 2 gives pitch 0x240.
						synthesizer.channel0Pitch = (memory.memory[0xff0e] & 255)
							+ ((memory.memory[0xff12] & 3) << 8);
					}
				}
				if (memory.audioTimer2 != 0)
				{
					--memory.audioTimer2;
					if (memory.audioTimer2 == 0)
					{
						synthesizer.channel1Pitch = (memory.memory[0xff0f] & 255)
							+ ((memory.memory[0xff10] & 3) << 8);
					}
				}
				if (memory.audioTimer3 != 0)
				{
					--memory.audioTimer3;
					if (memory.audioTimer3 == 0)
					{
						// From 0xff11, bits 5 and 6 go to channel 1, bit 4 to channel 0, and the
						// low 4 bits set volume.
						synthesizer.channel1Mode = memory.memory[0xff11] & 0x60;
						synthesizer.channel0Mode = memory.memory[0xff11] & 0x10;
						synthesizer.volume = memory.memory[0xff11] & 15;
					}
				}
			}
		}
	}
}
