// Stand-in for the host platform: a card entry control over an entry of the model; row clicks reach its listeners, a selected card is journaled.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class CardEntry extends EntryGrid {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public String getEntryKey() {
        return key;
    }

    public void selectCard(int row) {
        record("select card " + row);
    }

    /** A card was clicked. */
    public void rowClick(int row) {
        RowClickEvent e = new RowClickEvent(this, row);
        rowClickListeners.forEach(l -> l.entryRowClick(e));
    }
}
