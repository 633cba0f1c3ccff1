import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.jupiter.api.Test;

/**
 * The sound output on lines that have no master gain control, as some sound systems give them:
 * the default mixer is one of the test's own, named in javax.sound.sampled.SourceDataLine.
 */
public class AudioOutputTest
{
	static final String DEFAULT_LINE = "javax.sound.sampled.SourceDataLine";

	/** bytes written to the test's lines */
	static int written;

	/** registered in META-INF/services; its one mixer hands out lines with no controls */
	public static class Provider extends MixerProvider
	{
		static final Mixer.Info INFO = new Mixer.Info("no gain", "test", "lines with no controls", "1") { };

		public Mixer.Info[] getMixerInfo()
		{
			return new Mixer.Info[] { INFO };
		}

		public Mixer getMixer(Mixer.Info info)
		{
			return (Mixer) answer(Mixer.class);
		}
	}

	/** a mixer or line that plays whatever it is given and has no controls */
	static Object answer(Class<?> type)
	{
		return Proxy.newProxyInstance(AudioOutputTest.class.getClassLoader(), new Class<?>[] { type }, (object, method, args) ->
			switch (method.getName())
			{
				case "getMixerInfo" -> Provider.INFO;
				// only while the test names it, so that the other tests get the machine's lines
				case "isLineSupported" -> ("#" + Provider.INFO.getName()).equals(System.getProperty(DEFAULT_LINE));
				case "getMaxLines" -> AudioSystem.NOT_SPECIFIED;
				case "getLine" -> answer(SourceDataLine.class);
				case "getFormat" -> new AudioFormat(31200.0F, 8, 1, false, false);
				case "getControl" -> throw new IllegalArgumentException("no controls");
				case "write" -> {
					written += (Integer) args[2];
					yield args[2];
				}
				default -> method.getReturnType() == boolean.class ? (Object) false : method.getReturnType() == int.class ? (Object) 0 : null;
			});
	}

	@Test
	public void aLineWithoutGainStillPlays()
	{
		System.setProperty(DEFAULT_LINE, "#" + Provider.INFO.getName());
		try
		{
			AudioOutput.disabled = false;
			AudioOutput audio = new AudioOutput();
			assertFalse(AudioOutput.disabled);
			audio.writeSamples(new byte[624]);
			assertEquals(624, written);
			audio.stopPlayback();
		}
		finally
		{
			System.clearProperty(DEFAULT_LINE);
		}
	}
}
