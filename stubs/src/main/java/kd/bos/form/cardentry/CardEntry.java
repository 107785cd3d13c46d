// Stand-in for the host platform: an entry shown as cards; which child controls a card shows is journaled.
package kd.bos.form.cardentry;

import java.util.Arrays;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int row, String... keys) {
        record("row " + row + " " + Arrays.toString(keys) + " visible=" + visible);
    }

    public String getEntryKey() {
        return key;
    }

    public void selectCard(int row) {
        record("select card " + row);
    }
}
