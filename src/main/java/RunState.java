/**
 * Load phases the emulation thread moves through in order; paint chooses what to draw by phase.
 */
public enum RunState {
	None,
	LoadingRom,
	LoadingWav,
	Running;
	
	public static RunState[] copyValues(){ return RunState.values().clone(); }
}
