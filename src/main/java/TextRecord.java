/**
 * Holds a titled array of strings with a selected index, a separate size field and a byte array;
 * next and back chain records, and size() counts values rather than returning the size field.
 */
public final class TextRecord {

    public TextRecord next;
    public TextRecord back;
    public String title;
    public String[] values;
    public byte[] bytes;
    public int selected;
    public int size;

    public TextRecord(String title, String[] values, int size, byte[] bytes) {
        this.title = title;
        this.values = values;
        this.size = size;
        this.bytes = bytes;
    }

    /**
     * Writes at the selected row, which must lie within values.
     */
    public final void set(String value) {
        values[selected] = value;
    }

    public final int size() {
        return values.length;
    }
}
