// Stand-in for the host platform: the root entity of a bill or base-data design; pkType 0 is a text key, else a long.
package kd.bos.metadata.entity;

public class BillEntity extends MainEntity {
    private int pkType;

    public int getPkType() { return pkType; }
    public void setPkType(int pkType) { this.pkType = pkType; }
}
