// Stand-in for the host platform: a bill's link settings (one item per entry with source rows).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class LinkSetElement {
    private final List<LinkSetItemElement> items = new ArrayList<>();

    public List<LinkSetItemElement> getItems() { return items; }
}
