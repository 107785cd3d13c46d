/*
 * Edits the parameter of a serial-number status operation rule. buildEntryFieldCombo fills three
 * combos from the host form's field descriptions and preselects the first option of each.
 * afterCreateNewData then overwrites those defaults with any saved parameter. getParameter reads
 * the same four model keys that setDefaultEntryProp writes, so a saved DealSnStatusParameter
 * round-trips through the form.
 */
package kd.bos.ext.scmc.plugin.bizrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.scmc.paramentity.bizrule.DealSnStatusParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.entity.operation.AbstractOpBizRuleParameterEdit;

public class DealSnStatusOpBizRulePlugin extends AbstractOpBizRuleParameterEdit {
    /**
     * These model keys are shared by the restore path (setDefaultEntryProp, setItemData) and the
     * save path (getParameter), so renaming one means changing both.
     */
    private static final String KEY_mainEntry = "mainentry";
    private static final String KEY_billSnEntry = "billsnentry";
    private static final String KEY_snid = "snid";
    private static final String KEY_operation = "operation";

    @Override
    public void afterCreateNewData(EventObject e) {
        Object ob = getOriParameter();
        // Combos are filled before the saved values are applied, so restored values replace the
        // first-option defaults instead of being overwritten by them.
        buildEntryFieldCombo();
        DealSnStatusParameter param = new DealSnStatusParameter();
        //设置序列号分录的默认值
        if (!ObjectUtils.isEmpty(ob)) {
            // The saved object is serialized and read back to turn it into a
            // DealSnStatusParameter, whatever form it was stored in.
            String json = SerializationUtils.toJsonString(ob);
            param = SerializationUtils.fromJsonString(json, DealSnStatusParameter.class);
            setDefaultEntryProp(param);

        }
    }

    /**
     * 获取参数
     *
     * @return
     */
    public String getParameter() {
        // A fresh parameter is built from the current model on every call, so the latest user
        // selections are what get saved.
        DealSnStatusParameter parameter = new DealSnStatusParameter();
        parameter.setMainEntryKey(getModel().getDataEntity().getString(KEY_mainEntry));
        parameter.setSnEntryKey(getModel().getDataEntity().getString(KEY_billSnEntry));
        parameter.setSnId(getModel().getDataEntity().getString(KEY_snid));
        parameter.setOperation(getModel().getDataEntity().getString(KEY_operation));

        return SerializationUtils.toJsonString(parameter);
    }

    /**
     * 设置默认的分录数据
     *
     * @param param
     */
    private void setDefaultEntryProp(DealSnStatusParameter param) {
        // Restoring depends only on the main entry key. When it is empty, none of the four values
        // is applied and the combos keep the defaults chosen in buildEntryFieldCombo.
        if (StringUtils.isNotEmpty(param.getMainEntryKey())) {
            this.getModel().setValue(KEY_mainEntry, param.getMainEntryKey());
            this.getModel().setValue(KEY_billSnEntry, param.getSnEntryKey());
            this.getModel().setValue(KEY_snid, param.getSnId());
            this.getModel().setValue(KEY_operation, param.getOperation());
        }
    }

    private void buildEntryFieldCombo() {
        List<List<Map<String, Object>>> formContext = getFormContext();
        List<ComboItem> operateParamItems = new ArrayList<>(12);
        List<ComboItem> snoperateParamItems = new ArrayList<>(12);
        List<ComboItem> snParamItems = new ArrayList<>(12);
        // Only the first list of the form context is scanned. Each field's "_Type_" picks the
        // combo, "Name" becomes the caption and "Key" the stored value. For example, {_Type_:
        // SubEntryEntity, Name: Serial numbers, Key: snentry} lands only in the billsnentry combo.
        // Other types are ignored.
        for (Map<String, Object> field : formContext.get(0)) {
            String fieldType = field.get("_Type_").toString();
            switch (fieldType) {
                case "EntryEntity": {
                    operateParamItems.add(new ComboItem(new LocaleString(field.get("Name").toString()),
                            field.get("Key").toString()));
                    break;
                }
                case "SubEntryEntity": {
                    snoperateParamItems.add(new ComboItem(new LocaleString(field.get("Name").toString()),
                            field.get("Key").toString()));
                    break;
                }
                case "BasedataField": {
                    snParamItems.add(new ComboItem(new LocaleString(field.get("Name").toString()),
                            field.get("Key").toString()));
                    break;
                }

            }
        }
        // The operation value gets no combo items here; it is only restored and read as a plain
        // model value.
        setItemData(KEY_mainEntry, operateParamItems);
        setItemData(KEY_billSnEntry, snoperateParamItems);
        setItemData(KEY_snid, snParamItems);
    }

    private void setItemData(String key, List<ComboItem> ParamItems) {
        // An empty list leaves the control and its value untouched, for example on a form with no
        // sub-entries. Otherwise the first item becomes the default selection.
        if (ParamItems.size() > 0) {
            ComboEdit combo = (ComboEdit) this.getControl(key);
            combo.setComboItems(ParamItems);
            this.getModel().setValue(key, ParamItems.get(0).getValue());
        }
    }
}
