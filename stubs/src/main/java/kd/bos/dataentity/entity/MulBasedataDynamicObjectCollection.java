// Stand-in for the host platform: the rows of a multi-select base-data field (each holds the referenced object under fbasedataid).
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;
}
