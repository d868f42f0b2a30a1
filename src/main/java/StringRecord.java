/**
 * Holds a named string array with flags; count reports the array length, and add stores into the
 * slot at index.
 */
public final class StringRecord
{
	public StringRecord next, sibling;
	public String name;
	public String values[];
	public int flags;
	public int index;

	public StringRecord(String name, String[] strings, int flags, byte[] temp)
	{
		this.name = name;
		this.values = strings;
		this.flags = flags;
	}

	public final int count() {
		return values.length;
	}

	public final void add(String s) {
		// index is not advanced here, so repeated calls overwrite the same slot unless the caller
		// changes index.
		values[index] = s;
	}
}
