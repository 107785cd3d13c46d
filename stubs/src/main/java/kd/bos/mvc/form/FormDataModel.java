// Stand-in for the host platform: the form view's data model (a bill form's model gives the bill's primary key).
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;

public class FormDataModel extends AbstractFormDataModel implements IBillModel {
    public FormDataModel(MainEntityType type, DynamicObject dataEntity) {
        super(type, dataEntity);
    }

    @Override
    public Object getPKValue() {
        return dataEntity == null ? null : dataEntity.getPkValue();
    }
}
