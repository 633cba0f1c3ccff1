import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays audio through a Java Sound source line.
 * 
 * It also handles volume control, on a scale of 0 up to 100 (max)
 */
public final class AudioOutput
{
	/** audio stream */
	private SourceDataLine mainLine;

	/** second, smaller output line */
	private SourceDataLine smallLine;

	/** audio control context */
	private FloatControl volumeControl;

	/** runtime switch */
	public static boolean disabled = false;
	
	/**
	 * Constructor.
	 */
	public AudioOutput()
	{
		openLines();
	}

	/**
	 * Opens and starts the output lines; disables output on failure
	 */
	private void openLines()
	{
	    // 31200 Hz, 8-bit, mono, unsigned. 624 bytes are one frame at 50 fps, since 31200 / 50 =
	    // 624.
	    AudioFormat requestedFormat = new AudioFormat(31200.0F,8,1,false,false);
		
		DataLine.Info 
			bigLineData = new DataLine.Info(SourceDataLine.class, requestedFormat, 7488),
			smallLineData = new DataLine.Info(SourceDataLine.class, requestedFormat, 3744);
		
		try
		{
			mainLine = (SourceDataLine)AudioSystem.getLine(bigLineData);
			smallLine = (SourceDataLine)AudioSystem.getLine(smallLineData);
			
			if (mainLine != null)
			{
				// 7488 bytes is 12 frames of 624, or 240 ms of sound.
				mainLine.open(mainLine.getFormat(), 7488);
				smallLine.open(smallLine.getFormat(), 3744);
				
				// A line with no master gain plays at its own volume.
				if (mainLine.isControlSupported(FloatControl.Type.MASTER_GAIN))
					volumeControl = (FloatControl) mainLine.getControl(FloatControl.Type.MASTER_GAIN);
				setVolume(100);
				
				mainLine.start();
				smallLine.start();
			}
		}
	    catch (Exception e)
		{
	    	// Static, so one failure silences every instance; later writes and stops become
	    	// no-ops.
	    	disabled = true;
	    	// lets go of whichever line was opened
	    	if (mainLine != null) mainLine.close();
	    	if (smallLine != null) smallLine.close();
		}
		
		if (disabled) mainLine = null;
	}

	/**
	 * call this to stop and close the lines
	 */
	public final void stopPlayback()
	{
		if (!disabled)
		{
			mainLine.stop();
			mainLine.close();
			smallLine.close();
		}
	}
	
	/**
	 * Write the selected samples into the stream
	 * @param buffer array of samples, the first 624 of which are written
	 */
	public final void writeSamples(byte[] buffer)
	{
		// Always 624 bytes, whatever the frame rate; write blocks while the line's buffer is full.
		if (!disabled) mainLine.write(buffer, 0, 624);
	}

	/**
	 * Set volume
	 */
	private void setVolume(int vol)
	{
		// Gain in dB: 100 gives 0 dB and 0 gives -10 dB.
		if (volumeControl != null) volumeControl.setValue(-10f + 0.1f*vol);
	}
}
