/*
 * Edits the saved parameter of a custom operation that maps fields of the current entity to
 * inventory fields. showParameter deserializes the stored JSON and copies its values onto this
 * form's own show parameter, along with a fixed entity number, and caches a fresh page id.
 * Clicking the currentmetadata field opens a modal field picker for the current metadata key, and
 * closedCallBack writes the picked field's name and key into the first selected grid row.
 * returnParameter walks the grid, validates the org and material rows, derives the update-quantity
 * map and the filter field list, and serializes everything back to JSON.
 */
package kd.bos.ext.scmc.plugin.operation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.operation.CustOpParameterPlugin;
import kd.bos.metadata.entity.operation.CustOperationParameter;

public class InvAvbParamPlugin extends CustOpParameterPlugin {
    /**
     * Custom parameter under which the metadata context arrives; only getCurrentNumber reads it.
     */
    private static final String META_CONTEXT = "MetaContext";

    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin as a click listener is what routes clicks on the currentmetadata
        // text field to click(); without it the field picker never opens.
        TextEdit t = this.getControl("currentmetadata");
        t.addClickListener(this);
    }

    /*
     * 显示参数
     */ @Override
    protected void showParameter(CustOperationParameter operationParam) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> mapParam = new HashMap<>();
        // A blank stored parameter leaves mapParam empty, so each value read below is null and is
        // passed on as null.
        String paramValue = operationParam.getParameter();
        if (StringUtils.isNotBlank(paramValue)) {
            mapParam = SerializationUtils.fromJsonString(paramValue, Map.class);
        }

        // 读取已保存的参数并传给页面
        String entryKey = (String) mapParam.get("entrykey");
        String entryNoupdateFieldkey = (String) mapParam.get("entrynoupdatefieldkey");
        Object avbQtyInvaccFieldsMap = mapParam.get("updateQtyFields");
        Object filterFields = mapParam.get("filterFields");
        // Read back under the same keys that returnParameter writes, so a saved parameter
        // round-trips through these custom params.
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) mapParam.get("fielddata");
        // A new id is created and cached under pageid every time the parameter is shown.
        String pageId = Uuid16.create().toString();
        this.getPageCache().put("pageid", pageId);
        formShowParameter.setCustomParam("entrykey", entryKey);
        formShowParameter.setCustomParam("entrynoupdatefieldkey", entryNoupdateFieldkey);
        formShowParameter.setCustomParam("updateQtyFields", avbQtyInvaccFieldsMap);
        formShowParameter.setCustomParam("filterFields", filterFields);
        formShowParameter.setCustomParam("entitynumber", "im_inv_realbalance");
        formShowParameter.setCustomParam("datalist", dataList);
    }

    /*
     * 点击事件
     */ @Override
    public void click(EventObject e) {

        Control control = (Control) e.getSource();
        String key = control.getKey();
        if ("currentmetadata".equals(key)) {
            // 弹出字段选择视图
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("scmc_fieldselect");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The current entity's key is passed to the picker; it is an empty string when no
            // metadata context exists.
            String currentnumber = getCurrentNumber();
            parameter.setCustomParam("currentnumber", currentnumber);
            // This action id must match the one tested in closedCallBack, or the picked field is
            // ignored.
            parameter.setCloseCallBack(new CloseCallBack(this, "fieldSelectCallBack"));
            this.getView().showForm(parameter);
        }

    }

    /**
     * @return 当前元数据的标识，无上下文时为空串
     */
    private String getCurrentNumber() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        JSONArray metaContext = (JSONArray) formShowParameter.getCustomParam(META_CONTEXT);
        // A missing context yields the empty string rather than an error.
        if (null == metaContext) {
            return "";
        }
        // The context is read as an array whose first element is itself an array, and the Key of
        // that array's first object is returned.
        JSONObject metaData = metaContext.getJSONArray(0).getJSONObject(0);

        String currentNumber = metaData.getString("Key");
        return currentNumber;
    }

    /*
     * 弹窗选择回调
     */
    public void closedCallBack(ClosedCallBackEvent e) {

        // Closing the picker without returning data leaves the grid unchanged.
        if (e.getReturnData() == null) {
            return;
        }
        String actionId = e.getActionId();
        if ("fieldSelectCallBack".equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>) e.getReturnData();
            Map<String, Object> field = (Map<String, Object>) data.get("field");
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            // Only the first selected row is updated; with no selected row the returned field is
            // discarded.
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                int row = selectRows[0];
                if (field != null) {
                    this.getModel().setValue("currentmetadata", field.get("fieldname"), row);
                    this.getModel().setValue("currentmetadatakey", field.get("fieldkey"), row);
                } else {
                    this.getModel().setValue("currentmetadata", "", row);
                    this.getModel().setValue("currentmetadatakey", "", row);
                }

            }

        }
    }

    /*
     * 返回参数
     */ @Override
    protected void returnParameter(CustOperationParameter operationParam) {

        Map<String, Object> mapParam = new HashMap<>();
        IDataModel model = this.getModel();

        List<Map<String, Object>> dataList = new ArrayList<>();
        DynamicObjectCollection entryList = model.getEntryEntity("entryentity");
        // Maps each base-data key whose row is marked for update to the last segment of its
        // inventory field key.
        Map<String, String> avbQtyInvaccFieldsMap = new HashMap<>(8);
        // Inventory field names used as query filters, in grid order; the list does not remove
        // duplicates.
        List<String> invFields = new ArrayList<>(16);
        if (entryList != null) {
            for (int i = 0; i < entryList.size(); i++) {
                DynamicObject entry = entryList.get(i);
                String metadatakey = entry.getString("metadatakey"); // 基础资料字段key
                String currentmetadatakey = entry.getString("currentmetadatakey"); // 库存字段key
                // Rows missing either key are left out of every output, so saved "row" values can
                // have gaps. Org and material rows are kept so their required mapping is checked.
                if (!metadatakey.isEmpty() && (!currentmetadatakey.isEmpty() || metadatakey.equals("org")
                    || metadatakey.equals("material"))) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("row", i);
                    data.put("metadata", entry.get("metadata"));
                    data.put("metadatakey", metadatakey);

                    String currentmetadata = entry.getString("currentmetadata");
                    data.put("currentmetadata", currentmetadata);
                    data.put("currentmetadatakey", currentmetadatakey);

                    Boolean update = entry.getBoolean("update");
                    Boolean qfilter = entry.getBoolean("qfilter");
                    if (update) {
                        // Only two- and three-segment keys yield a quantity field: x.y gives y and
                        // x.y.z gives z, while a single segment, or four or more, gives an empty
                        // string that is still stored.
                        String[] keys = currentmetadatakey.split("\\.");
                        String qtyField = "";
                        if (keys.length == 2) {
                            qtyField = keys[1];
                        } else if (keys.length == 3) {
                            qtyField = keys[2];
                        }

                        avbQtyInvaccFieldsMap.put(metadatakey, qtyField);
                    }

                    if (metadatakey.equals("org")) {
                        // The org row always filters, whatever its checkbox says, and saving fails
                        // with a business exception if its mapping is blank.
                        qfilter = true;
                        if (currentmetadata.isEmpty() || currentmetadatakey.isEmpty()) {
                            throw new KDBizException(ResManager.loadKDString("请输入库存查询字段映射的库存组织配置。",
                                "InvAvbParamPlugin_0", "bos-ext-scmc", new Object[0]));
                        }

                    } // if

                    if (metadatakey.equals("material")) {
                        // Same rule as for org: material always filters and must be mapped before
                        // the parameter can be returned.
                        qfilter = true;
                        if (currentmetadata.isEmpty() || currentmetadatakey.isEmpty()) {
                            throw new KDBizException(ResManager.loadKDString("请输入库存查询字段映射的物料配置。",
                                "InvAvbParamPlugin_1", "bos-ext-scmc", new Object[0]));
                        }

                    } // if

                    if (qfilter) {
                        // Unlike the update branch, a single segment is accepted here: x gives x,
                        // x.y gives y, x.y.z gives z; longer keys add an empty string.
                        String[] keys = currentmetadatakey.split("\\.");
                        String invField = "";
                        if (keys.length == 1) {
                            invField = keys[0];
                        } else if (keys.length == 2) {
                            invField = keys[1];
                        } else if (keys.length == 3) {
                            invField = keys[2];
                        }

                        invFields.add(invField);

                    } // if

                    // For org and material the stored flag is the forced true, not the row's
                    // checkbox.
                    data.put("qfilter", qfilter);
                    data.put("update", update);
                    dataList.add(data);
                }

            }
        }

        // entrykey and entrynoupdatefieldkey come from header fields and are stored even when the
        // grid yields no rows.
        mapParam.put("fielddata", dataList);
        mapParam.put("entrykey", model.getValue("entrykey"));
        mapParam.put("entrynoupdatefieldkey", model.getValue("entrynoupdatefieldkey"));
        mapParam.put("updateQtyFields", avbQtyInvaccFieldsMap);
        mapParam.put("filterFields", invFields);
        // The previously stored parameter is replaced as a whole, so any key not written here is
        // dropped.
        String paramValue = SerializationUtils.toJsonString(mapParam);
        operationParam.setParameter(paramValue);
    }

}
