// Stand-in for the host platform: a material field's property (base data bd_material unless the scenario names another).
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
    public MaterielProp() {
        setBaseEntityId("bd_material");
    }
}
