// Stand-in for the host platform: a base-data field's property that refers to a material.
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
}
