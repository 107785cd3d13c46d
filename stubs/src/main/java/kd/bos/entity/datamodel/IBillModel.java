// Stand-in for the host platform: a bill form's data model, with the bill's primary key.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    Object getPKValue();
}
