/**
 * Plain mutable holder; starts at 0, an empty text and 0.
 */
public final class LoaderState
{
	public int value = 0;
	public String text = "";
	public int count = 0;
}
