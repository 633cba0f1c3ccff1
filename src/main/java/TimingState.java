/**
 * Timing of one Synthesizer channel: a 16.16 fixed-point position in its wave table, moved on by
 * step each sample.
 */
public final class TimingState
{
	/**
	 * Plain mutable holder; positions and steps start at 0, samples at null.
	 */
	public long position = 0;
	public long step = 0;
	public long tableLength = 0;
	public short[] samples = null;
}
