import java.applet.Applet;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Top level class that implements the plus/4 applet itself.
 * Responsible for initialisation, user interface, and creating/starting the emulation thread.
 */
public class Minus4j extends Applet implements Runnable
{
	/**
	 * Static and written by the emulation thread; paint chooses what to draw from it.
	 */
	public static RunState state = RunState.None;
	
	/** width of the image on screen */
	public int frameWidth = 360;
	
	/** height of the image on screen */
	public int frameHeight = 240;
	
	public int framesPerSecond;
	/**
	 * Frames emulated in the current second; framesPerSecond keeps the previous second's count for
	 * the F8 display.
	 */
	public int frameCounter;
	
	/** on screen display of FPS data */
	public int showFps = 0;
	
	/** used to skip frames for performance reasons */
	public int frameSkip = 0;
	
	/** used for on-screen GUI display of the frameSkip value */
	public int skipOverlayTimer = 0; 
	/**
	 * Paint calls left to show the joystick label; set to 30 when F10 or F11 is pressed.
	 */
	public int joy1OverlayTimer;
	public int joy2OverlayTimer;
	
	/** desired frames-per-second value */
	public int fps = 50;
	
	/** width of the applet on screen */
	public int appletWidth;
	
	/** height of the applet on screen */
	public int appletHeight;
	
	/** colour used to draw the rounded corners */
	public int roundColour = 0;			
	
	/** flag to indicate that the above should be used */
	public int roundEnabled = 0;

	/** colour palette data */
	public byte[] paletteRed, paletteGreen, paletteBlue;
	
	/** pixel data used to draw the screen */
	public int[] pixels;
	
	/** image use to draw the screen */
	public Image image;
	
	/** required by AWT image handling */
	public MemoryImageSource imageSource;
	
	/** required by AWT */
	public IndexColorModel colorModel;
	
	/** required by AWT */
	public Thread thread;
	
	/** actual output line */
	public AudioOutput audio;
	
	/** audio synth */
	public Synthesizer sound;
	
	/** the emulated machine */
	public Ppu machine;
	
	/** pointer to on-screen text overlay class */
	public Disassembler overlay;
	
	// status
	/** monitor view ON: the registers and a listing instead of the running machine */
	public int monitor = 0;
	
	// applet parameters read from embed tag
	
	/** full path to a PRG file */
	public String prgPath ;
	
	/** full path to the ROM image */
	public String romName;
	
	/** command to execute after PRG load */
	public String command;
	
	/** frame rate */
	public String fpsParam;
	
	/** sound switch */
	public String soundParam;
	
	/** master mute flag (independant to soundParam) */
	public int muted;
	
	/** used for on-screen GUI display of the mute status */
	public int muteOverlayTimer = 0; 
	
	/** full path to the raw file containing the TED sounds */
	public String waveName;
	
	/** enables/disables Joysticks */
	public int joy1Enabled;
	/**
	 * Holds the bit 1 value of the "joy" mask, so it is 0 or 2 rather than 0 or 1; F11 toggles it
	 * with ^= 2 to match.
	 */
	public int joy2Enabled;
	
	/** colour palette definition, as RGB triples for 256 colours (the second 128 repeat the first) */
	public short[] paletteData = {
		
		0x00,0x00,0x00, 0x28,0x28,0x28, 0x63,0x0F,0x10, 0x00,0x42,0x40, 0x54,0x07,0x5F, 0x00,0x49,0x00, 0x1E,0x1F,0x75, 0x2E,0x35,0x00,
		0x55,0x1C,0x00, 0x44,0x28,0x00, 0x18,0x3F,0x00, 0x63,0x06,0x3F, 0x00,0x49,0x22, 0x03,0x2F,0x67, 0x30,0x15,0x76, 0x07,0x46,0x00,
		0x00,0x00,0x00, 0x37,0x37,0x37, 0x71,0x1D,0x1F, 0x00,0x50,0x4F, 0x62,0x16,0x6E, 0x0B,0x58,0x00, 0x2C,0x2D,0x83, 0x3C,0x43,0x00,
		0x64,0x2A,0x01, 0x53,0x36,0x00, 0x27,0x4D,0x00, 0x71,0x14,0x4D, 0x00,0x57,0x30, 0x12,0x3D,0x75, 0x3E,0x24,0x84, 0x15,0x54,0x00,
		0x00,0x00,0x00, 0x40,0x40,0x40, 0x7B,0x27,0x28, 0x06,0x59,0x58, 0x6C,0x1F,0x77, 0x15,0x61,0x09, 0x36,0x37,0x8D, 0x46,0x4D,0x00,
		0x6D,0x34,0x0B, 0x5C,0x3F,0x00, 0x30,0x57,0x00, 0x7B,0x1E,0x57, 0x03,0x61,0x39, 0x1B,0x47,0x7E, 0x48,0x2D,0x8E, 0x1F,0x5E,0x00,
		0x00,0x00,0x00, 0x53,0x53,0x53, 0x8E,0x3A,0x3B, 0x19,0x6D,0x6C, 0x7F,0x33,0x8B, 0x28,0x74,0x1C, 0x49,0x4A,0xA0, 0x59,0x60,0x06,
		0x80,0x47,0x1E, 0x6F,0x53,0x0E, 0x44,0x6A,0x08, 0x8E,0x31,0x6A, 0x16,0x74,0x4D, 0x2E,0x5A,0x92, 0x5B,0x41,0xA1, 0x32,0x71,0x12,
		0x00,0x00,0x00, 0x7D,0x7D,0x7D, 0xB7,0x64,0x65, 0x42,0x96,0x95, 0xA8,0x5C,0xB4, 0x51,0x9E,0x46, 0x72,0x74,0xCA, 0x82,0x89,0x2F,
		0xAA,0x70,0x48, 0x99,0x7C,0x38, 0x6D,0x94,0x32, 0xB8,0x5B,0x94, 0x40,0x9E,0x76, 0x58,0x84,0xBB, 0x84,0x6A,0xCA, 0x5B,0x9B,0x3C,
		0x00,0x00,0x00, 0xAA,0xAA,0xAA, 0xE4,0x90,0x92, 0x6F,0xC3,0xC2, 0xD5,0x89,0xE1, 0x7E,0xCB,0x73, 0x9F,0xA0,0xF6, 0xAF,0xB6,0x5C,
		0xD7,0x9D,0x75, 0xC6,0xA9,0x64, 0x9A,0xC0,0x5E, 0xE4,0x87,0xC0, 0x6C,0xCA,0xA3, 0x85,0xB0,0xE8, 0xB1,0x97,0xF7, 0x88,0xC7,0x68,
		0x00,0x00,0x00, 0xC0,0xC0,0xC0, 0xFB,0xA7,0xA8, 0x86,0xD9,0xD8, 0xEC,0x9F,0xF7, 0x95,0xE1,0x89, 0xB6,0xB7,0xFF, 0xC6,0xCD,0x73,
		0xED,0xB4,0x8B, 0xDC,0xBF,0x7B, 0xB0,0xD7,0x75, 0xFB,0x9E,0xD7, 0x83,0xE1,0xB9, 0x9B,0xC7,0xFF, 0xC8,0xAD,0xFF, 0x9F,0xDE,0x7F,
		0x00,0x00,0x00, 0xFF,0xFF,0xFF, 0xFF,0xE5,0xE6, 0xC4,0xFF,0xFF, 0xFF,0xDE,0xFF, 0xD3,0xFF,0xC7, 0xF4,0xF5,0xFF, 0xFF,0xFF,0xB1,
		0xFF,0xF2,0xC9, 0xFF,0xFE,0xB9, 0xEF,0xFF,0xB3, 0xFF,0xDC,0xFF, 0xC1,0xFF,0xF8, 0xD9,0xFF,0xFF, 0xFF,0xEC,0xFF, 0xDD,0xFF,0xBD,
		
		0x00,0x00,0x00, 0x28,0x28,0x28, 0x63,0x0F,0x10, 0x00,0x42,0x40, 0x54,0x07,0x5F, 0x00,0x49,0x00, 0x1E,0x1F,0x75, 0x2E,0x35,0x00,
		0x55,0x1C,0x00, 0x44,0x28,0x00, 0x18,0x3F,0x00, 0x63,0x06,0x3F, 0x00,0x49,0x22, 0x03,0x2F,0x67, 0x30,0x15,0x76, 0x07,0x46,0x00,
		0x00,0x00,0x00, 0x37,0x37,0x37, 0x71,0x1D,0x1F, 0x00,0x50,0x4F, 0x62,0x16,0x6E, 0x0B,0x58,0x00, 0x2C,0x2D,0x83, 0x3C,0x43,0x00,
		0x64,0x2A,0x01, 0x53,0x36,0x00, 0x27,0x4D,0x00, 0x71,0x14,0x4D, 0x00,0x57,0x30, 0x12,0x3D,0x75, 0x3E,0x24,0x84, 0x15,0x54,0x00,
		0x00,0x00,0x00, 0x40,0x40,0x40, 0x7B,0x27,0x28, 0x06,0x59,0x58, 0x6C,0x1F,0x77, 0x15,0x61,0x09, 0x36,0x37,0x8D, 0x46,0x4D,0x00,
		0x6D,0x34,0x0B, 0x5C,0x3F,0x00, 0x30,0x57,0x00, 0x7B,0x1E,0x57, 0x03,0x61,0x39, 0x1B,0x47,0x7E, 0x48,0x2D,0x8E, 0x1F,0x5E,0x00,
		0x00,0x00,0x00, 0x53,0x53,0x53, 0x8E,0x3A,0x3B, 0x19,0x6D,0x6C, 0x7F,0x33,0x8B, 0x28,0x74,0x1C, 0x49,0x4A,0xA0, 0x59,0x60,0x06,
		0x80,0x47,0x1E, 0x6F,0x53,0x0E, 0x44,0x6A,0x08, 0x8E,0x31,0x6A, 0x16,0x74,0x4D, 0x2E,0x5A,0x92, 0x5B,0x41,0xA1, 0x32,0x71,0x12,
		0x00,0x00,0x00, 0x7D,0x7D,0x7D, 0xB7,0x64,0x65, 0x42,0x96,0x95, 0xA8,0x5C,0xB4, 0x51,0x9E,0x46, 0x72,0x74,0xCA, 0x82,0x89,0x2F,
		0xAA,0x70,0x48, 0x99,0x7C,0x38, 0x6D,0x94,0x32, 0xB8,0x5B,0x94, 0x40,0x9E,0x76, 0x58,0x84,0xBB, 0x84,0x6A,0xCA, 0x5B,0x9B,0x3C,
		0x00,0x00,0x00, 0xAA,0xAA,0xAA, 0xE4,0x90,0x92, 0x6F,0xC3,0xC2, 0xD5,0x89,0xE1, 0x7E,0xCB,0x73, 0x9F,0xA0,0xF6, 0xAF,0xB6,0x5C,
		0xD7,0x9D,0x75, 0xC6,0xA9,0x64, 0x9A,0xC0,0x5E, 0xE4,0x87,0xC0, 0x6C,0xCA,0xA3, 0x85,0xB0,0xE8, 0xB1,0x97,0xF7, 0x88,0xC7,0x68,
		0x00,0x00,0x00, 0xC0,0xC0,0xC0, 0xFB,0xA7,0xA8, 0x86,0xD9,0xD8, 0xEC,0x9F,0xF7, 0x95,0xE1,0x89, 0xB6,0xB7,0xFF, 0xC6,0xCD,0x73,
		0xED,0xB4,0x8B, 0xDC,0xBF,0x7B, 0xB0,0xD7,0x75, 0xFB,0x9E,0xD7, 0x83,0xE1,0xB9, 0x9B,0xC7,0xFF, 0xC8,0xAD,0xFF, 0x9F,0xDE,0x7F,
		0x00,0x00,0x00, 0xFF,0xFF,0xFF, 0xFF,0xE5,0xE6, 0xC4,0xFF,0xFF, 0xFF,0xDE,0xFF, 0xD3,0xFF,0xC7, 0xF4,0xF5,0xFF, 0xFF,0xFF,0xB1,
		0xFF,0xF2,0xC9, 0xFF,0xFE,0xB9, 0xEF,0xFF,0xB3, 0xFF,0xDC,0xFF, 0xC1,0xFF,0xF8, 0xD9,0xFF,0xFF, 0xFF,0xEC,0xFF, 0xDD,0xFF,0xBD  };

	/**
	 * Java constructor
	 */
	public Minus4j()
	{
		muteOverlayTimer = 0; 
	}
	
	/**
	 * support for logging information
	 */
	public static void log(String s)
	{
		System.out.println(s);
	}
	
	/**
	 * @return a string describing the applet
	 */
    @Override
    public final String getAppletInfo()
	{
	    return "Minus4j V1.5 (c)Copyright 1998-2008 Alex Sample, All rights reserved. Updates from http://minus4.example";
	}

    /**
	 * AWT function to describe the applet tags
	 * name, type, description
	 * @return a string array, describing applet parameters
	 */
	@Override
	public final String[][] getParameterInfo()
	{
		return  new String[][]{ 
	        { "prg",	"filename",	"Program file to load, in .PRG format" },
	        { "rom",	"filename",	"filename of ROM (default=plus4.rom)" },
	        { "cmd",	"command",	"Command to execute after load" },
	        { "fps",	"integer",	"Desired frame rate in frames-per-second" },
	        { "round",	"integer",	"Specify the plus4 colour index to use to simulate a TV" },
	        { "joy",	"integer",	"enable/disable joysticks. 1 for joy1, 2 for joy2, 3 for both." },
	        { "skip",	"integer",	"Specify the initial frame skip value" }
		};
	}

	/**
	 * Reads all parameters from the config tags, and sets default values
	 */
	public final void loadParameters()
	{
		String tmp;
		int slash;
	
		// filename of a ROM image
		romName = getParameter("rom");
		if (romName == null)
			romName = "plus4.rom";
		
		// name of the raw file used by the sound synth for sampling
		waveName = "tednoise.raw";
		// The size must match the int buffer filled in run(), which copies it here element by
		// element. Voice 2 plays these samples as its noise.
		WaveTables.wavetableC = WaveTables.waveSamples = new short[35208];
	
		// "> 0" leaves a name with no directory, or one whose only slash is at index 0,
		// unprefixed: "roms/plus4.rom" gives "roms/tednoise.raw", but "/plus4.rom" gives
		// "tednoise.raw".
		if ((slash = romName.lastIndexOf('/')) > 0)
			waveName = romName.substring(0, slash) + '/' + waveName;
	
		// the file to attempt to load and run (PRG format)
		prgPath = getParameter("prg");
	
		// command to execute on load (eg RUN)
		command = getParameter("cmd");
	
		// override default amount of frames per second
		fpsParam = getParameter("fps");
		// A non-numeric value throws NumberFormatException, which is not caught in this method.
		// The same applies to "round", "joy" and "skip".
		if (fpsParam != null)
			fps = Integer.parseInt(fpsParam);
	
		// render rounded edges on display, and in what colour
		if ((tmp = getParameter("round")) != null)
		{
			roundColour = Integer.parseInt(tmp);
			roundEnabled = 1;
		}
		
		// enables/disables sound
		soundParam = getParameter("sound");
		if (soundParam == null || !soundParam.equals("off")) 
			soundParam = "on";
	
		// enables or disables joysticks. Bit0 = joy1, bit1 = joy2
		joy1Enabled = 0;
		// Without a "joy" parameter, only joystick 2 is enabled.
		joy2Enabled = 2;
		tmp = getParameter("joy");
		if (tmp != null)
		{
			// "joy=3" gives 1 and 2, "joy=2" gives 0 and 2, and "joy=0" turns both off.
			int bits = Integer.parseInt(tmp);
			joy1Enabled = bits & 1;
			joy2Enabled = bits & 2;
		}
		
		// specify initial frame skip value
		frameSkip = 0;
		// Any integer is accepted here, while F9 only cycles 0 to 8.
		if ((tmp = getParameter("skip")) != null)
			frameSkip = Integer.parseInt(tmp);
		
		// just set to unmuted
		muted = 0;
		// Must run last. It reads prgPath and may overwrite the command taken from "cmd".
		deriveCommand();
	}
	
	/**
	 * As well as the bank of user commands, Minus4j also supports our own "system" commands.	
	 * This method will check the PRG filename and, depending on the filename itself, it will 
	 * set a system command which will attempt to RUN the game.
	 * 
	 * All extensions are stripped from the filename first.
	 * Then the filename is scanned for the text "sys" in it. If found, the digits that follow
	 *     are used as the address. Ie "widget_sys11.prg" becomes "sys 11"
	 * Secondly, the filename can contain the text "g0100" which will be converted
	 * 	   to the equivilant RUN command. "game_g0100.prg" becomes "sys 256"
	 * 
	 * If 2 values are present in the filename, and both valid, then sys method is used in prefence.
	 * 
	 */
	private void deriveCommand()
	{
		if (prgPath == null || prgPath == "") return ;
		
		String filename = prgPath.toLowerCase();
		
		while ( (filename.lastIndexOf(".")) > filename.lastIndexOf("/")) filename = filename.substring(0,filename.lastIndexOf("."));
		
		int sysLoc,gameLoc,val;
		
		// First, find and extract the 'sys' command
		if (((sysLoc = filename.lastIndexOf("sys")) >= 0) && sysLoc > 0 &&
			(filename.charAt(sysLoc-1) == '_' || filename.charAt(sysLoc-1) == ' ')) 
		{
			sysLoc += 3;
			String line = "";
			boolean ok = false;
			
			char ch;
			while (sysLoc < filename.length() && (ch = filename.charAt(sysLoc)) != '.')
			{
				if (ch >= '0' && ch <= '9')
				{
					line = line + ch;
					ok = true;
					sysLoc++;
				} 
				else
				{
					// The digits must start right after "sys" and run to the end of the name.
					// "a_sys4096" gives "sys 4096"; "a_sys12b" yields nothing here and falls
					// through to the g form.
					if ((ch != '_' && ch != ' ') || ok) line = "";
					break;
				}
			}
			
			if (line != "")
			{
				command = "sys " + line;
				return;
			}
		}
		
		// Secondly, find and extract the 'gnnnn' game start command
		if (((gameLoc = filename.lastIndexOf("g")) >= 0) && gameLoc > 0 &&
				(filename.charAt(gameLoc-1) == '_' || filename.charAt(gameLoc-1) == ' ')) 
		{
			gameLoc++;
			String hex = "";
			int count = 0;
			
			char ch;
			while (gameLoc < filename.length() && (ch = filename.charAt(gameLoc)) != '.')
			{
				if (ch >= 'a' && ch <= 'f' || ch >= '0' && ch <= '9')
				{
					hex = hex + ch;
					count++;
					gameLoc++;
				} 
				else
				{
					hex = "";
					count = 0;
					break;
				}
			}
			
			// Exactly four hex digits, ending the name, are accepted. "x_g1001" gives 0x1001, "sys
			// 4097".
			if (count != 4) hex = "";
			if (hex != "")
			{
				String digits = "0123456789abcdef";
				val = 0;
				// Hex to decimal, one digit per shift: "0100" gives 0x0100, "sys 256".
				for(int i=0; i<hex.length(); i++) { val = val<<4; val = val + digits.lastIndexOf(hex.charAt(i)); }
				command = "sys " + Integer.toString(val);
			}
			// Once a "_g" or " g" is found, this returns even without a match, leaving any "cmd"
			// value in command.
			return;
		}
		return;
	}

	/**
	 * Applet Java life cycle function.
	 */
    @Override
    public final void init()
	{
		loadParameters();
		
		appletWidth	= this.size().width;
		appletHeight = this.size().height;
	
		// set up our colour palette
		buildPalette();
	
		// allocate a buffer to hold the pixels
		pixels = new int[frameWidth*frameHeight];
	
		// on screen image is an animated source backed by the pixel buffer
		imageSource = new MemoryImageSource(frameWidth,frameHeight,colorModel,pixels,0,frameWidth);
		// Set before createImage so that later newPixels calls reach the image's consumers.
		imageSource.setAnimated(true);
		image = createImage(imageSource);
	}

	/**
	 * Applet Java life cycle function.
	 */
    @Override
    public final void start()
	{
		log("Start");
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Thread entry point.
	 */
	public final void run()
	{
		int skipCounter = 0;
		// Integer nanoseconds per frame: fps 50 gives 20,000,000. An fps of 0 throws
		// ArithmeticException here.
		long nanosecsPerFrame = 1000000000L/fps;
		long time;
		long timeNextFrame;
		long delta;
		long counter;
		
		showStatus(getAppletInfo());
	
		// Create the actual plus/4
		machine = new Ppu();
		machine.baseUrl = getDocumentBase();
		machine.romPath = romName;
		
		// tell system we need to load
		state = RunState.LoadingRom;
		// Paints from this thread while state is LoadingRom, so only the status text is drawn.
		this.paint(getGraphics());
	
		// Create the audio output systems
		audio=null; sound=null;
		if (soundParam == "on")
		{
			audio = new AudioOutput();
			sound = new Synthesizer(machine.memory);
		}
	
		// and ensure that the TED is hooked up to the beep source
		machine.attach(sound);
		
		// initialise the sound		
		if (soundParam == "on")
		{
			int[] samples;
			
			state = RunState.LoadingWav;
			this.paint(getGraphics());
			
			// 35208 entries, matching WaveTables.waveSamples; the cast below keeps the low 16 bits
			// of each value.
			samples = new int[35208];
			machine.loadFile(waveName,samples,0);
			
			for (int i=0; i<samples.length; i++) WaveTables.waveSamples[i] = (short) samples[i]; 
			
			sound.initialize();
		}
		state = RunState.Running;
		overlay = new Disassembler();
		
		// Load whatever PRG file was specified
		if (prgPath != null)
		{
			// The PRG is not loaded here. The machine is flagged to load it, and the derived or
			// "cmd" command goes with it.
			machine.loadPending = 1;
			machine.pendingFile = prgPath;
			machine.command = command;
		}
	
		// Set joystick states, based on user definable settings
		machine.memory.joy1Enabled = joy1Enabled;
		machine.memory.joy2Enabled = joy2Enabled;
	
		// Framerate counting code
		time = System.nanoTime();
		timeNextFrame = time + nanosecsPerFrame;
		counter = time;

		// MAIN EMULATION LOOP
		
		while(true)
		{					
			// calculate current time. Meaningless number, but that's ok
			time = System.nanoTime();
			
			// When the schedule lags by more than 5 s, it restarts from now instead of stepping
			// through every missed period.
			if ((time-timeNextFrame) > 5000000000L) timeNextFrame = time;
			delta = (int)(time-counter);
			// FPS is counted over real time and published once per second.
			if (delta >= 1000000000)		// update once a second, instead of using java to give us a rough framerate
			{
				framesPerSecond = frameCounter;
				frameCounter = 0;
				counter = time;
			}
			// At most one frame runs per pass. Until the next frame is due, the loop spins with
			// yield.
			if (timeNextFrame < time)
			{
				// move the next frame time past the current time
				while (time > timeNextFrame) timeNextFrame = timeNextFrame + nanosecsPerFrame;
		
				frameCounter++;
		
				// check for held down keys, and regenerate the joystick bitmask
				machine.updateJoyMask();
		
				if (monitor == 0)
				{
					// EXECUTE a single frame
					machine.refresh();
					
					// Cleared here, so it counts the cycles of the frame that follows.
					machine.memory.frameCycles = 0;
					
					// and render the results
					machine.renderFrame(pixels,skipCounter);
				}
				else
				{
					// With the monitor on, this loop calls neither refresh nor renderFrame; only
					// the overlay's state view goes into pixels.
					overlay.drawState(machine,pixels);
				}
				
				// pack all sound data created for this frame into a byte[] array
				if (sound != null) sound.pack();
				
				// and send to sound DAC
				if (audio != null)
				{
					// clear the byte array if sound is muted/disabled
					if (muted != 0) for(int i=0 ; i<sound.packed.length; i++) sound.packed[i] = 0;
					// audio is only created together with sound, so sound is non-null here.
					audio.writeSamples(sound.packed);
				}
				
				// Update display
				if (skipCounter == 0) this.paint(this.getGraphics());
		
				// Frame skipping: only every (frameSkip+1)th frame is painted
				skipCounter++;
				// With frameSkip 2 the counter runs 0, 1, 2, 0, so every third frame is painted.
				if (skipCounter > frameSkip) skipCounter = 0;
			}
			else
			{
				Thread.yield();
			}
		}
	}

	/**
	 * Applet Java life cycle function
	 */
	@Override
	public final void stop()
	{
		// The emulation thread uses the fields below, so it is stopped before they are let go.
		if (thread != null)
		{
			thread.stop();
			thread = null;
		}
		
		machine = null;
		sound = null;
		
		if (audio != null) audio.stopPlayback();
		audio = null;
	}

	/**
	 * AWT function
	 */
	@Override
	public final boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h)
	{
		// Returning true asks AWT to keep sending updates for the image.
		return true;
	}
	
	/**
	 * Render over the screen
	 */
	public final void drawOverlays()
	{
		// Draws text into pixels and needs machine and overlay to exist. Each timer counts paint
		// calls, so a label set to 30 lasts 30 paints.
		String s;
		
		// frame skip GUI. Doesn't support multiple digits
		if (skipOverlayTimer != 0)
		{
			// One digit is enough, since F9 keeps frameSkip between 0 and 8.
			int x = 20, y=4; 
			s = "F=" + frameSkip;
			overlay.cpu = machine.memory;
			overlay.drawText(pixels,x,y,s);
			skipOverlayTimer--;
		}
		
		if (showFps != 0)
		{
			int x = 290, y=4;
			s = "FPS=" + framesPerSecond;
			overlay.cpu = machine.memory;
			overlay.drawText(pixels,x,y,s);
		}
		
		if (joy1OverlayTimer != 0)
		{
			int x = 80, y=4; 
			s = machine.memory.joy1Enabled == 0 ? "J1 OFF":"J1 ON";
			overlay.cpu = machine.memory;
			overlay.drawText(pixels,x,y,s);
			joy1OverlayTimer--;
		}
	
		if (joy2OverlayTimer != 0)
		{
			int x = 140, y=4; 
			s = machine.memory.joy2Enabled == 0 ? "J2 OFF":"J2 ON";
			overlay.cpu = machine.memory;
			overlay.drawText(pixels,x,y,s);
			joy2OverlayTimer--;
		}
		
		if (muteOverlayTimer != 0)
		{
			// Drawn on the same row as the frame-skip label, starting at x=24 rather than 20.
			int x = 24, y=4; 
			s = muted == 0 ? "SND-ON":"SND-OFF";
			overlay.cpu = machine.memory;
			overlay.drawText(pixels,x,y,s);
			muteOverlayTimer--;
		}
	}
	
	/**
	 * Draw rounded corners in the border colour, to simulate a TV. Nothing is drawn if rounding is disabled
	 * @param pixels the surface to draw on
	 */
	public final void drawBorder(int[] pixels)
	{
		// Writes palette indices straight into pixels and needs a frame of at least 7×7.
		// roundColour comes from the "round" parameter.
		final  int w = frameWidth, x1 = frameWidth - 1;
		final  int y1 = frameHeight - 1, y2 = frameHeight - 2, y3 = frameHeight - 3, y4 = frameHeight - 4;
		final  int y5 = frameHeight - 5, y6 = frameHeight - 6, y7 = frameHeight - 7;
		
		if ( roundEnabled == 0) return;
		
		// bottom right corner
		pixels[y1*w+(x1-6)] = roundColour;
		pixels[y1*w+(x1-5)] = roundColour;
		pixels[y1*w+(x1-4)] = roundColour;
		pixels[y1*w+(x1-3)] = roundColour;
		pixels[y1*w+(x1-2)] = roundColour;
		pixels[y1*w+(x1-1)] = roundColour;
		pixels[y1*w+(x1-0)] = roundColour;
		pixels[y2*w+(x1-3)] = roundColour;
		pixels[y2*w+(x1-2)] = roundColour;
		pixels[y2*w+(x1-1)] = roundColour;
		pixels[y2*w+(x1-0)] = roundColour;
		pixels[y3*w+(x1-1)] = roundColour;
		pixels[y3*w+(x1-0)] = roundColour;
		pixels[y4*w+(x1-1)] = roundColour;
		pixels[y4*w+(x1-0)] = roundColour;
		pixels[y5*w+(x1-0)] = roundColour;
		pixels[y6*w+(x1-0)] = roundColour;
		pixels[y7*w+(x1-0)] = roundColour;
		
		// top right corner
		pixels[6*w+(x1-0)] = roundColour;
		pixels[5*w+(x1-0)] = roundColour;
		pixels[4*w+(x1-0)] = roundColour;
		pixels[3*w+(x1-1)] = roundColour;
		pixels[3*w+(x1-0)] = roundColour;
		pixels[2*w+(x1-1)] = roundColour;
		pixels[2*w+(x1-0)] = roundColour;
		pixels[1*w+(x1-3)] = roundColour;
		pixels[1*w+(x1-2)] = roundColour;
		pixels[1*w+(x1-1)] = roundColour;
		pixels[1*w+(x1-0)] = roundColour;
		pixels[x1-6] = roundColour;
		pixels[x1-5] = roundColour;
		pixels[x1-4] = roundColour;
		pixels[x1-3] = roundColour;
		pixels[x1-2] = roundColour;
		pixels[x1-1] = roundColour;
		pixels[x1-0] = roundColour;
		
		// bottom left corner
		pixels[y1*w+6] = roundColour;
		pixels[y1*w+5] = roundColour;
		pixels[y1*w+4] = roundColour;
		pixels[y1*w+3] = roundColour;
		pixels[y1*w+2] = roundColour;
		pixels[y1*w+1] = roundColour;
		pixels[y1*w+0] = roundColour;
		pixels[y2*w+3] = roundColour;
		pixels[y2*w+2] = roundColour;
		pixels[y2*w+1] = roundColour;
		pixels[y2*w+0] = roundColour;
		pixels[y3*w+1] = roundColour;
		pixels[y3*w+0] = roundColour;
		pixels[y4*w+1] = roundColour;
		pixels[y4*w+0] = roundColour;
		pixels[y5*w+0] = roundColour;
		pixels[y6*w+0] = roundColour;
		pixels[y7*w+0] = roundColour;
		
		// top left corner
		pixels[6*w+0] = roundColour;
		pixels[5*w+0] = roundColour;
		pixels[4*w+0] = roundColour;
		pixels[3*w+1] = roundColour;
		pixels[3*w+0] = roundColour;
		pixels[2*w+1] = roundColour;
		pixels[2*w+0] = roundColour;
		pixels[1*w+3] = roundColour;
		pixels[1*w+2] = roundColour;
		pixels[1*w+1] = roundColour;
		pixels[1*w+0] = roundColour;
		pixels[6] = roundColour;
		pixels[5] = roundColour;
		pixels[4] = roundColour;
		pixels[3] = roundColour;
		pixels[2] = roundColour;
		pixels[1] = roundColour;
		pixels[0] = roundColour;
	}

	/**
	 * AWT function. Redraw the window, while taking into account window size and early state.
	 * While loading, only a status message is drawn.
	 */
    @Override
    public final void paint(Graphics g)
	{
		// Overlays and corners are written into pixels before newPixels uploads the buffer, so
		// they appear in the same frame. Every paint call, including AWT repaints, counts the
		// overlay timers down.
		drawOverlays();
		drawBorder(pixels);
		
		// The whole buffer is pushed even while loading, though only the Running state draws the
		// image.
		imageSource.newPixels(0,0,frameWidth,frameHeight);
			
		switch(state)
		{
			case None:
				break;
			case LoadingRom:		// we haven't finished loading the .ROM file
				g.drawString("Loading '"+romName+"'",10,10);
				break;
			case LoadingWav:		// we haven't finished loading the sound sample file
				g.drawString("Loading WAVE '"+waveName+"'",10,25);
				break;	
			case Running:			// we start actually drawing the screen
				// Scales the frame to the applet size, e.g. 360×240 to 720×480 doubles each pixel.
				g.drawImage(image,0,0,appletWidth,appletHeight,0,0,frameWidth,frameHeight,this);
				break;
		}
	}

	/**
	 * Set up the colour palette
	 */
	public final void buildPalette()
	{
		paletteRed = new byte[256];
		paletteGreen = new byte[256];
		paletteBlue = new byte[256];
	
		// paletteData holds 768 values, 3 per colour. A value such as 0xFF becomes byte -1, which
		// IndexColorModel reads as unsigned 255.
		for(int i=0, p= 0; i<256; i++) 
		{		
			paletteRed[i]	= (byte) paletteData[p++];
			paletteGreen[i] = (byte) paletteData[p++];
			paletteBlue[i] = (byte) paletteData[p++];
		}
	
		// 8 bits per pixel, 256 entries, no alpha.
		colorModel = new IndexColorModel(8,256,paletteRed,paletteGreen,paletteBlue);
	}

	/**
	 * AWT function
	 * @param event
	 */
    @Override
	public final boolean handleEvent(Event event)
	{
		switch (event.id)
		{
			// process key presses
			case Event.KEY_PRESS:
			case Event.KEY_ACTION:
				
				// Only requests a reset; the machine carries it out.
				if (event.key == Event.INSERT) machine.resetPending = true;
				if (event.key == Event.F7) { muted ^= 1; muteOverlayTimer = 30; }
				if (event.key == Event.F8) showFps ^= 1;
				if (event.key == Event.F9) 
				{
					frameSkip++;
					// F9 cycles the skip value 0 through 8, then wraps to 0.
					if (frameSkip == 9) frameSkip = 0;
					skipOverlayTimer = 30; 
				}
				if (event.key == Event.F12) monitor ^= 1;
				// F11 flips bit 1 and F10 flips bit 0, matching the joy mask bits.
				if (event.key == Event.F11) { machine.memory.joy2Enabled ^= 2; joy2OverlayTimer = 30; }
				if (event.key == Event.F10) { machine.memory.joy1Enabled ^= 1; joy1OverlayTimer = 30; }
					
				// Function keys handled above are still passed on to the machine, whose result is
				// returned.
				return machine.pressKey(event.key,event.modifiers);
	
			// process key releases
			case Event.KEY_RELEASE:
			case Event.KEY_ACTION_RELEASE:
				return machine.releaseKey(event.key,event.modifiers);
			default:
				return false;
		}
	}
}
