/*
 * Fills the field-mapping grid when the form is created by copying each row's saved mapping from
 * the datalist custom param. Rows are matched by base-data key rather than by position, and the
 * material row is always set to match and locked.
 */
package kd.bos.ext.scmc.plugin.operation;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 
 * 字段映射
 * 
 * 
 */
public class InventoryMappingPlugin extends AbstractFormPlugin {

    private static final String ROW = "row";
    private static final String KEY_CURRENTMETADATA = "currentmetadata";
    private static final String KEY_CURRENTMETADATAKEY = "currentmetadatakey";
    private static final String KEY_QFILTER = "qfilter";
    private static final String KEY_UPDATE = "update";
    private static final String KEY_MATCH = "match";

    /*
     * 新增初始化数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        List<Map<String, Object>> dataList =
            (List<Map<String, Object>>)this.getView().getFormShowParameter().getCustomParam("datalist");
        IDataModel model = this.getModel();
        // Without a datalist the grid is left untouched.
        if (dataList != null) {

            // Indexes the saved rows by metadatakey; Collectors.toMap throws IllegalStateException
            // if two saved rows share a key.
            Map<String, Map<String, Object>> dataMap = dataList.stream()
                .collect(Collectors.toMap(data -> (String)data.get("metadatakey"), data -> data));

            int rowCount = model.getEntryRowCount("entryentity");
            // Grid rows with no saved entry keep their default values, and saved entries with no
            // grid row are ignored.
            for (int row = 0; row < rowCount; row++) {

                String metaDataKey = (String)model.getValue("metadatakey", row);

                Map<String, Object> data = dataMap.get(metaDataKey);
                if (data != null) {
                    model.setValue(KEY_CURRENTMETADATA, data.get(KEY_CURRENTMETADATA), row);
                    model.setValue(KEY_CURRENTMETADATAKEY, data.get(KEY_CURRENTMETADATAKEY), row);
                    model.setValue(KEY_QFILTER, data.get(KEY_QFILTER), row);
                    model.setValue(KEY_UPDATE, data.get(KEY_UPDATE), row);
                    // 物料 默认为 true 且不可修改
                    if ("material".equals(data.get("metadatakey").toString())) {
                        // The cell is locked before its value is set, and the saved match value
                        // for material is never applied.
                        this.getView().setEnable(false, row, new String[] {KEY_MATCH});
                        model.setValue(KEY_MATCH, true, row);
                    } else {
                        model.setValue(KEY_MATCH, data.get(KEY_MATCH), row);
                    }

                }

            }

        }
    }

}
