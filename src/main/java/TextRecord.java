public final class TextRecord {

    public TextRecord left;
    public TextRecord right;
    public String label;
    public String[] values;
    public byte[] bytes;
    public int index;
    public int size;

    public TextRecord(String label, String[] values, int size, byte[] bytes) {
        this.label = label;
        this.values = values;
        this.size = size;
        this.bytes = bytes;
    }

    /**
     * Writes at the current index, which must lie within values.
     */
    public final void set(String value) {
        values[index] = value;
    }
}
