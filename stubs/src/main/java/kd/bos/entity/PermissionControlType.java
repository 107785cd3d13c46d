// Stand-in for the host platform: how an entity's data permission is controlled (dimension and the field holding it).
package kd.bos.entity;

public class PermissionControlType {
    private final String dimension;
    private final String dataDimensionField;

    public PermissionControlType(String dimension, String dataDimensionField) {
        this.dimension = dimension;
        this.dataDimensionField = dataDimensionField;
    }

    public String getDimension() { return dimension; }
    public String getDataDimensionField() { return dataDimensionField; }
}
