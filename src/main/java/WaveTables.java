/**
 * Waveforms played by the Synthesizer, 0 to 255 once Synthesizer.initialize has normalised them.
 */
public final class WaveTables
{
	/** samples read from tednoise.raw; allocated by Minus4j.loadParameters and filled in run() */
	public static short[] waveSamples;
	
	/** the noise of voice 2: the same array as waveSamples */
	public static short[] wavetableC;
	
	/**
	 * One period of the square wave of both voices. 286 entries at a step of freq / 109.239 a
	 * sample last 1 / freq seconds at 31200 samples a second.
	 */
	public static short[] wavetableB = new short[286];
	
	/** the same square period, normalised with the others */
	public static int[] wavetableA = new int[286];
	
	static
	{
		for (int i = 0; i < 286; i++)
		{
			wavetableB[i] = (short) (i < 143 ? 255 : 0);
			wavetableA[i] = wavetableB[i];
		}
	}
}
