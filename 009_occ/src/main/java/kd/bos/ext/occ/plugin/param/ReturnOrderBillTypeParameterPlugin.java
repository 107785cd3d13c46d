/*
 * Keeps the entry rows of a return-order bill type parameter form consistent: one row marked
 * default and at least one row enabled. Changes to the default and enable checkboxes go to
 * handlers. These either clear the default flag on other rows or, when an uncheck would leave no
 * default or no enabled row, show a tip and set the flag back. A new, empty entry is seeded with
 * two enabled rows pointing at fixed business type ids, the first as default.
 */
package kd.bos.ext.occ.plugin.param;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 退货单单据类型参数
 */
public class ReturnOrderBillTypeParameterPlugin extends AbstractFormPlugin {

    /**
     * Primary keys of the two business type records seeded into a new, empty entry; the first
     * becomes the default row.
     */
    private final static long SPD_BDBIZTYPE_2101_ID = 688855385217756160L;
    private final static long SPD_BDBIZTYPE_2102_ID = 688858434904479744L;
    private final static String F_entryentity = "entryentity";
    private final static String EF_biztypenumber = "biztypenumber";
    private final static String EF_isdefault = "isdefault";
    private final static String EF_isenable = "isenable";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only changes to the default and enable checkboxes are handled; any other field falls
        // through with no action.
        String property = e.getProperty().getName();
        switch (property) {
            case EF_isdefault: this.isDefaultChanged(e); break;
            case EF_isenable: this.isEnableChanged(e); break;
            default: break;
        }

    }

    /**
     * 若将默认勾选取消，则检查是否还有默认的单据类型，没有的话提示用户设置
     */
    private void isDefaultChanged(PropertyChangedArgs e){
        // Only the first change in the change set is read, so a batch change to several rows is
        // handled by its first row alone.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ((Boolean) newValue) {//选中默认，则其他行取消默认
            int entryRowCount = this.getModel().getEntryRowCount(F_entryentity);
            for (int index = 0; index < entryRowCount; index++) {
                // Clearing the flag on every other checked row keeps the changed row as the single
                // default.
                if (index != rowIndex && (Boolean) this.getModel().getValue(EF_isdefault, index)) {
                    this.getModel().setValue(EF_isdefault, false, index);
                }
            }
        } else {
            boolean isDefault = false;
            DynamicObjectCollection orders = this.getModel().getDataEntity(true).getDynamicObjectCollection(F_entryentity);
            for (DynamicObject order : orders) {
                if (order.getBoolean(EF_isdefault)) {
                    isDefault = true;
                }
            }
            if (!isDefault) {
                this.getView().showTipNotification(ResManager.loadKDString("关联业务类型只且必须有一行设置为默认。","ReturnOrderBillTypeParameterPlugin_0","bos-ext-occ"));
                // Re-checks the row the user just unchecked, so the entry cannot be left with no
                // default.
                this.getModel().setValue(EF_isdefault, true, rowIndex);
            }
        }
    }

    /**
     * 若将可用取消，则检查是否还有可用的单据类型，没有的话提示用户设置
     */
    private void isEnableChanged(PropertyChangedArgs e){
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (!(Boolean) newValue) {//不可用，则检查其他行是否有可用的单据类型
            boolean isAllDisable = true;
            DynamicObjectCollection orders = this.getModel().getDataEntity(true).getDynamicObjectCollection(F_entryentity);
            for (DynamicObject order : orders) {
                if (order.getBoolean(EF_isenable)) {
                    isAllDisable = false;
                    break;
                }
            }
            if (isAllDisable) {
                this.getView().showTipNotification(ResManager.loadKDString("关联业务类型至少有一行设置为可用。","ReturnOrderBillTypeParameterPlugin_1","bos-ext-occ"));
                // Re-enables the row just disabled, so at least one row stays enabled.
                this.getModel().setValue(EF_isenable, true, rowIndex);
            }
        }
    }

    @Override
    public void afterCreateNewData (EventObject e){
        super.afterCreateNewData(e);
        DynamicObjectCollection orders = this.getModel().getDataEntity(true).getDynamicObjectCollection(F_entryentity);
        // Rows are seeded only when the entry is empty, so rows already present are not replaced.
        if (CollectionUtils.isEmpty(orders)) {
            DynamicObject addNew = this.getModel().getDataEntity().getDynamicObjectCollection(F_entryentity).addNew();
            this.setDynamicObjectLPkValue(addNew, EF_biztypenumber, SPD_BDBIZTYPE_2101_ID);
            addNew.set(EF_isdefault, true);
            addNew.set(EF_isenable, true);

            addNew = this.getModel().getDataEntity().getDynamicObjectCollection(F_entryentity).addNew();
            this.setDynamicObjectLPkValue(addNew, EF_biztypenumber, SPD_BDBIZTYPE_2102_ID);
            addNew.set(EF_isdefault, false);
            addNew.set(EF_isenable, true);
        }
        // Runs whether or not rows were seeded, filling in the referenced business type objects
        // for the entry rows from their stored ids.
        BusinessDataServiceHelper.loadRefence(orders.toArray(), orders.getDynamicObjectType());
    }


    private void setDynamicObjectLPkValue(DynamicObject data, String name, long pkValue) {
        // Writes the raw primary key to the companion field named with an _id suffix, e.g.
        // biztypenumber becomes biztypenumber_id, instead of setting a loaded object.
        data.set(String.join("_", name, "id"), pkValue);
    }
}
