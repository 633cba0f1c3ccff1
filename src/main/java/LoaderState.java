/**
 * Plain mutable holder of a code, a name and flags; name starts non-null.
 */
public final class LoaderState
{
	public int code = 0;
	public String name = "";
	public int flags = 0;
}
