// Stand-in for the host platform: which link entry records the source rows of which entry.
package kd.bos.entity;

public class LinkSetItemElement {
    private String parentEntityKey;
    private String linkEntityKey;

    public String getParentEntityKey() { return parentEntityKey; }
    public void setParentEntityKey(String parentEntityKey) { this.parentEntityKey = parentEntityKey; }
    public String getLinkEntityKey() { return linkEntityKey; }
    public void setLinkEntityKey(String linkEntityKey) { this.linkEntityKey = linkEntityKey; }
}
