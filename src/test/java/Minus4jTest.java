import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Event;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the applet, started the way a user starts it: through the host stand-in, with the
 * stand-in ROM.
 */
public class Minus4jTest
{
	@TempDir
	Path dir;

	private Minus4j applet;
	private Frame frame;

	private void boot(String... parameters) throws Exception
	{
		String[] args = new String[parameters.length + 1];
		args[0] = "rom=stubs/plus4.rom";
		System.arraycopy(parameters, 0, args, 1, parameters.length);
		applet = new Minus4j();
		frame = AppletHost.open(applet, args);
		waitFor(() -> applet.overlay != null);
	}

	/**
	 * Closes the window first: with no graphics left to paint with, the emulation thread ends at
	 * its next frame. stop() kills the thread wherever it is, which may be inside the toolkit's
	 * drawing lock, and a lock left held would stop the tests that follow.
	 */
	@AfterEach
	public void close() throws InterruptedException
	{
		if (applet == null) return;
		Thread thread = applet.thread;
		frame.dispose();
		if (thread != null) thread.join(5000);
		applet.stop();
	}

	/** writes a PRG file loading at the given address and returns its path */
	private String prg(String name, int address, int... code) throws Exception
	{
		byte[] bytes = new byte[code.length + 2];
		bytes[0] = (byte) address;
		bytes[1] = (byte) (address >> 8);
		for (int i = 0; i < code.length; i++) bytes[i + 2] = (byte) code[i];
		return Files.write(dir.resolve(name), bytes).toString();
	}

	private int peek(int address)
	{
		return applet.machine.memory.memory[address];
	}

	/** the screen as text, a line a row with its trailing spaces left out */
	private String screen()
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 1000; i++)
		{
			int code = peek(0x0C00 + i) & 0x7F;
			text.append((char) (code < 0x20 ? code + 0x40 : code));
			if (i % 40 == 39) text.append('\n');
		}
		return text.toString().replaceAll(" +\n", "\n");
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500; i++)
		{
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	private void waitForScreen(String text) throws InterruptedException
	{
		waitFor(() -> screen().contains(text));
	}

	private void key(int id, int key)
	{
		applet.handleEvent(new Event(applet, 0, id, 0, 0, key, 0));
	}

	/** presses a key until the screen shows the text, then lets it go */
	private void type(int key, String shown) throws InterruptedException
	{
		key(Event.KEY_PRESS, key);
		waitForScreen(shown);
		key(Event.KEY_RELEASE, key);
	}

	@Test
	public void bootShowsReady() throws Exception
	{
		boot();
		waitForScreen("READY.");
		assertEquals(RunState.Running, Minus4j.state);
	}

	@Test
	public void prgRunsTheCommandGiven() throws Exception
	{
		// LDA #$2A ; STA $3000 ; RTS
		boot("prg=" + prg("mark.prg", 0x2000, 0xA9, 0x2A, 0x8D, 0x00, 0x30, 0x60), "cmd=sys 8192");
		waitFor(() -> peek(0x3000) == 0x2A);
		assertEquals(0x2006, peek(0x2D) + 256 * peek(0x2E));
		assertEquals(0, peek(0xEF));
		waitForScreen("SYS 8192\nREADY.");
	}

	@Test
	public void prgRunsTheCommandItsNameGives() throws Exception
	{
		// LDA #$33 ; STA $3000 ; RTS
		boot("prg=" + prg("x_sys4096.prg", 0x1000, 0xA9, 0x33, 0x8D, 0x00, 0x30, 0x60));
		waitForScreen("SYS 4096\nREADY.");
		assertEquals(0x33, peek(0x3000));
	}

	@Test
	public void runStartsTheSysOfTheFirstLine() throws Exception
	{
		// 10 SYS 4112, the end of the program, then at 4112: LDA #$07 ; STA $3000 ; RTS
		boot("prg=" + prg("prog.prg", 0x1001, 0x0C, 0x10, 0x0A, 0x00, 0x9E, '4', '1', '1', '2', 0, 0, 0, 0, 0, 0,
				0xA9, 0x07, 0x8D, 0x00, 0x30, 0x60));
		waitForScreen("RUN\nREADY.");
		assertEquals(7, peek(0x3000));
	}

	@Test
	public void typedKeysAreEchoed() throws Exception
	{
		boot();
		waitForScreen("READY.");
		type('q', "READY.\nQ");
		type('3', "READY.\nQ3");
		type('*', "READY.\nQ3*");
		type(';', "READY.\nQ3*;");
	}

	@Test
	public void unknownCommandShowsTheErrorLine() throws Exception
	{
		boot();
		waitForScreen("READY.");
		type('x', "READY.\nX");
		type(10, "X\n?SYNTAX ERROR\nREADY.");
	}

	@Test
	public void insertResetsTheMachine() throws Exception
	{
		boot();
		waitForScreen("READY.");
		applet.machine.memory.memory[0x0C00 + 24 * 40] = 26;
		key(Event.KEY_ACTION, Event.INSERT);
		waitFor(() -> peek(0x0C00 + 24 * 40) == 0x20);
		waitForScreen("READY.");
	}

	/** the command that loadParameters leaves for the given parameters */
	private static String command(String... parameters) throws Exception
	{
		Minus4j applet = new Minus4j();
		applet.setStub(new AppletHost(applet, parameters));
		applet.loadParameters();
		return applet.command;
	}

	@Test
	public void fileNamesGiveCommands() throws Exception
	{
		assertEquals("sys 4096", command("prg=games/x_sys4096.prg"));
		assertEquals("sys 4096", command("prg=games.v2/x_sys4096.prg"));
		assertEquals("sys 4097", command("prg=x_g1001.prg"));
		assertEquals("sys 43981", command("prg=x gabcd.prg"));
		assertEquals("sys 12", command("prg=x_g1001_sys12.prg", "cmd=run"));
		// the name wins over "cmd"
		assertEquals("sys 256", command("prg=game_g0100.prg", "cmd=run"));
	}

	@Test
	public void namesThatGiveNoCommandKeepCmd() throws Exception
	{
		assertEquals(null, command("prg=sys4096.prg"));
		assertEquals(null, command("prg=x_sys.prg"));
		assertEquals("run", command("prg=x_sys12b.prg", "cmd=run"));
		assertEquals(null, command("prg=x_g100.prg"));
		assertEquals(null, command("prg=x_g10000.prg"));
		assertEquals("go", command("prg=x_g10z0.prg", "cmd=go"));
		assertEquals("go", command("cmd=go"));
	}

	/** whether the pixels show the text at x, y as the overlay draws it */
	private boolean shows(int x, int y, String text)
	{
		int[] expected = new int[360 * 240];
		Disassembler overlay = new Disassembler();
		overlay.cpu = applet.machine.memory;
		overlay.drawText(expected, x, y, text);
		for (int row = y; row < y + 8; row++)
			for (int column = x; column < x + 8 * text.length(); column++)
				if (applet.pixels[row * 360 + column] != expected[row * 360 + column]) return false;
		return true;
	}

	/** runs two more frames, then ends the emulation and returns the last frame's samples */
	private byte[] lastSamples() throws InterruptedException
	{
		int count = applet.machine.vblankCount;
		waitFor(() -> applet.machine.vblankCount > count + 2);
		Synthesizer sound = applet.sound;
		Thread thread = applet.thread;
		// the thread ends when it paints, after the frame's samples are packed
		frame.dispose();
		thread.join(5000);
		return sound.packed;
	}

	/** sets voice 1 to pitch $380 and volume 8: LDA #$80 ; STA $FF0E ; LDA #$07 ; STA $FF12 ; LDA #$18 ; STA $FF11 ; RTS */
	private void bootWithTone() throws Exception
	{
		boot("prg=" + prg("tone.prg", 0x2000, 0xA9, 0x80, 0x8D, 0x0E, 0xFF, 0xA9, 0x07, 0x8D, 0x12, 0xFF, 0xA9, 0x18, 0x8D, 0x11, 0xFF, 0x60),
				"cmd=sys 8192");
		waitFor(() -> applet.sound.channel0Mode != 0);
	}

	@Test
	public void voiceOnePlaysASquareWaveOfItsPitch() throws Exception
	{
		bootWithTone();
		byte[] samples = lastSamples();
		int first = -1, last = -1, rises = 0;
		for (int i = 1; i < samples.length; i++)
		{
			assertTrue(samples[i] == 0 || samples[i] == 85, "sample " + samples[i]);
			if (samples[i - 1] == 0 && samples[i] == 85)
			{
				if (first < 0) first = i;
				last = i;
				rises++;
			}
		}
		// 111840.45 / (0x400 - 0x380) Hz at 31200 samples a second
		assertEquals(31200 / (111840.45 / 128), (last - first) / (double) (rises - 1), 0.5);
	}

	@Test
	public void noiseVoicePlaysTheSamplesOfTednoise() throws Exception
	{
		// voice 2 at pitch 0, noise, volume 8: LDA #$00 ; STA $FF0F ; STA $FF10 ; LDA #$48 ; STA $FF11 ; RTS
		boot("prg=" + prg("noise.prg", 0x2000, 0xA9, 0x00, 0x8D, 0x0F, 0xFF, 0x8D, 0x10, 0xFF, 0xA9, 0x48, 0x8D, 0x11, 0xFF, 0x60),
				"cmd=sys 8192");
		waitFor(() -> applet.sound.channel1Mode == 0x40);
		byte[] samples = lastSamples();
		byte[] file = Files.readAllBytes(Path.of("stubs/tednoise.raw"));
		int min = 255, max = 0;
		for (byte b : file)
		{
			min = Math.min(min, b & 0xFF);
			max = Math.max(max, b & 0xFF);
		}
		int[] noise = new int[file.length];
		for (int i = 0; i < file.length; i++) noise[i] = (int) (((file[i] & 0xFF) - min) * (255.0f / (max - min))) * 256 / 3 >> 8;
		// the samples run through the file at a little under one entry a sample
		int j = 0;
		while (j < noise.length && !matches(noise, j, samples)) j++;
		assertTrue(j < noise.length, "the samples are not in the file");
		for (int i = 1; i < samples.length; i++)
		{
			if (samples[i] == noise[(j + 1) % noise.length]) j = (j + 1) % noise.length;
			else assertEquals(noise[j], samples[i], "sample " + i);
		}
	}

	private static boolean matches(int[] noise, int start, byte[] samples)
	{
		for (int i = 0; i < 16; i++) if (noise[(start + i) % noise.length] != samples[i]) return false;
		return true;
	}

	@Test
	public void soundOffBuildsNoSynthesizerAndStopEndsTheThread() throws Exception
	{
		// a slow frame rate and frame skip, so that stop() is unlikely to catch the thread painting
		boot("sound=off", "fps=5", "skip=8");
		waitForScreen("READY.");
		assertNull(applet.sound);
		assertNull(applet.audio);
		Thread thread = applet.thread;
		applet.stop();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void digitalModeWithBothVoicesPlaysFullScale() throws Exception
	{
		// D/A mode, both voices, volume 8: LDA #$B8 ; STA $FF11 ; RTS
		boot("prg=" + prg("da.prg", 0x2000, 0xA9, 0xB8, 0x8D, 0x11, 0xFF, 0x60), "cmd=sys 8192");
		waitFor(() -> applet.sound.volume == 8);
		for (byte sample : lastSamples()) assertEquals(32767 / 3 >> 8, sample);
	}

	@Test
	public void f7MutesTheSound() throws Exception
	{
		bootWithTone();
		key(Event.KEY_ACTION, Event.F7);
		waitFor(() -> shows(24, 4, "SND-OFF"));
		byte[] samples = lastSamples();
		for (byte sample : samples) assertEquals(0, sample);
	}

	@Test
	public void f10AndF11SwitchTheJoysticks() throws Exception
	{
		boot();
		key(Event.KEY_ACTION, Event.F11);
		waitFor(() -> shows(140, 4, "J2 OFF"));
		assertEquals(0, applet.machine.memory.joy2Enabled);
		key(Event.KEY_ACTION, Event.F10);
		waitFor(() -> shows(80, 4, "J1 ON"));
		assertEquals(1, applet.machine.memory.joy1Enabled);
	}

	@Test
	public void arrowsAndSpaceReachTheJoystickPort() throws Exception
	{
		// reads joystick 2 into $3000 for ever: LDA #$FF ; STA $FD30 ; LDA #$FD ; STA $FF08 ; LDA $FF08 ; STA $3000 ; JMP $2000
		boot("prg=" + prg("joy.prg", 0x2000, 0xA9, 0xFF, 0x8D, 0x30, 0xFD, 0xA9, 0xFD, 0x8D, 0x08, 0xFF, 0xAD, 0x08, 0xFF, 0x8D, 0x00, 0x30,
				0x4C, 0x00, 0x20), "cmd=sys 8192");
		waitFor(() -> peek(0x3000) == 0xFF);
		key(Event.KEY_ACTION, Event.UP);
		waitFor(() -> peek(0x3000) == 0xFE);
		key(Event.KEY_PRESS, ' ');
		waitFor(() -> peek(0x3000) == 0x7E);
		key(Event.KEY_ACTION_RELEASE, Event.UP);
		key(Event.KEY_RELEASE, ' ');
		waitFor(() -> peek(0x3000) == 0xFF);
	}

	@Test
	public void f8ShowsTheFrameRate() throws Exception
	{
		boot();
		key(Event.KEY_ACTION, Event.F8);
		waitFor(() -> shows(290, 4, "FPS="));
	}

	@Test
	public void f9CyclesTheFrameSkipFromItsStartValue() throws Exception
	{
		boot("skip=8");
		key(Event.KEY_ACTION, Event.F9);
		waitFor(() -> shows(20, 4, "F=0"));
		assertEquals(0, applet.frameSkip);
	}

	@Test
	public void roundDrawsTheCornersInItsColour() throws Exception
	{
		boot("round=5");
		waitFor(() -> applet.pixels[0] == 5 && applet.pixels[6] == 5 && applet.pixels[7] == 0x6E
				&& applet.pixels[6 * 360] == 5 && applet.pixels[7 * 360] == 0x6E && applet.pixels[240 * 360 - 1] == 5);
	}

	@Test
	public void f12ShowsTheMonitorAndEnterSteps() throws Exception
	{
		// NOP ; JMP $2000, then ASL $3000,X ; NOP, which are only listed
		boot("prg=" + prg("loop.prg", 0x2000, 0xEA, 0x4C, 0x00, 0x20, 0x1E, 0x00, 0x30, 0xEA), "cmd=sys 8192");
		waitForScreen("SYS 8192");
		key(Event.KEY_ACTION, Event.F12);
		waitFor(() -> shows(10, 10, " PC  AR XR YR SP  CZIDBVN "));
		// the counter is read from the screen: the listing moves the field while it draws
		waitFor(() -> shows(10, 18, "2000") || shows(10, 18, "2001"));
		boolean atNop = shows(10, 18, "2000");
		waitFor(() -> shows(10, 32, atNop ? "2000  NOP" : "2001  JMP  $2000"));
		waitFor(() -> shows(10, atNop ? 48 : 40, "2004  ASL  $3000,X") && shows(10, atNop ? 56 : 48, "2007  NOP"));
		key(Event.KEY_PRESS, 10);
		waitFor(() -> shows(10, 18, atNop ? "2001" : "2000"));
	}

	@Test
	public void monitorStepsRunsToThe1073MarkAndGivesBackTheMachineWithTheSoundOn() throws Exception
	{
		// $1073: INC $0DE0 ; INX ; BNE $1076 ; JMP $1073
		boot("prg=" + prg("mark.prg", 0x1073, 0xEE, 0xE0, 0x0D, 0xE8, 0xD0, 0xFD, 0x4C, 0x73, 0x10), "cmd=sys 4211");
		waitForScreen("SYS 4211");
		assertTrue(applet.sound != null);
		key(Event.KEY_ACTION, Event.F12);
		waitFor(() -> shows(10, 10, " PC  AR XR YR SP  CZIDBVN "));
		// enough single steps to pass several half lines, each of which feeds the synthesizer
		for (int i = 0; i < 200; i++)
		{
			key(Event.KEY_PRESS, 10);
			waitFor(() -> applet.machine.keyState[13] == 255);
		}
		key(Event.KEY_PRESS, 'a');
		waitFor(() -> applet.machine.keyState[65] == 255);
		key(Event.KEY_RELEASE, 'a');
		waitFor(() -> shows(10, 18, "1073"));
		assertTrue(applet.thread.isAlive());
		key(Event.KEY_ACTION, Event.F12);
		int mark = peek(0x0DE0);
		waitFor(() -> peek(0x0DE0) != mark && !shows(10, 10, " PC  AR XR YR SP  CZIDBVN "));
	}
}
