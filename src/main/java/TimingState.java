/**
 * Timing
 */
public final class TimingState
{
	/**
	 * Plain mutable holder; cycle counts start at 0, samples at null.
	 */
	public long cycles = 0;
	public long lastCycles = 0;
	public long cycleLimit = 0;
	public short[] samples = null;
}
