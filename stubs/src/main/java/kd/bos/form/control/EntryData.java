// Stand-in for the host platform: the rows of an entry grid's current page (start inclusive, end exclusive).
package kd.bos.form.control;

public class EntryData {
    private final int startIndex;
    private final int endIndex;

    public EntryData(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public int getStartIndex() { return startIndex; }
    public int getEndIndex() { return endIndex; }
}
