import static org.junit.jupiter.api.Assertions.assertEquals;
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
		waitFor(() -> applet.machine != null);
	}

	@AfterEach
	public void close()
	{
		if (applet != null) applet.stop();
		if (frame != null) frame.dispose();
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
		waitFor(() -> applet.machine.memory.memory != null && screen().contains(text));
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
}
