/*
 * Edits the parameter of a custom inventory operation in two parts: header settings on this form
 * and a field-mapping grid on an embedded scmc_inventorymapping page. showParameter restores the
 * settings and opens the embedded page in the mappingflex container under a fresh page id kept in
 * the page cache. returnParameter reads the settings back, finds the embedded page by that cached
 * id, copies every grid row into fielddata, and serializes both parts to JSON. check validates the
 * plugin-handling settings.
 */
package kd.bos.ext.scmc.plugin.operation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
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
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.metadata.entity.operation.CustOpParameterPlugin;
import kd.bos.metadata.entity.operation.CustOperationParameter;

public class InventoryParamPlugin extends CustOpParameterPlugin {
    private static final String ROW = "row";
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String KEY_METADATA = "metadata";
    private static final String KEY_METADATAKEY = "metadatakey";
    private static final String KEY_CURRENTMETADATA = "currentmetadata";
    private static final String KEY_CURRENTMETADATAKEY = "currentmetadatakey";
    private static final String KEY_QFILTER = "qfilter";
    private static final String KEY_UPDATE = "update";
    private static final String KEY_MATCH = "match";

    /**
     * When the deal type is plugindeal, returns false and appends one message for each of the
     * plugin name and action id that is blank; other deal types always pass. Both values are
     * checked, so both messages can appear together.
     */
    public boolean check(StringBuilder msgBuilder) {

        boolean pass = true;
        // Reads from this form's own model, so the values come from the header fields, not the
        // embedded page.
        String dealType = (String)this.getModel().getValue("dealtype");
        String actionId = (String)this.getModel().getValue("actionid");
        String pluginName = (String)this.getModel().getValue("pluginname");
        if ("plugindeal".equals(dealType)) {
            if (StringUtils.isBlank(pluginName)) {
                // 提示 请输入插件全名
                msgBuilder.append(ResManager.loadKDString("请录入插件全名。", "BOS-EXT-SCMC-E-077361", "bos-ext-scmc", new Object[0]));
                pass = false;
            } // if

            if (StringUtils.isBlank(actionId)) {
                // 提示 请输入关闭回调参数
                msgBuilder.append(ResManager.loadKDString("请录入关闭回调参数。", "BOS-EXT-SCMC-E-873702", "bos-ext-scmc", new Object[0]));
                pass = false;
            } // if
        } // if

        return pass;

    }

    /*
     * 显示参数
     */
    @Override
    protected void showParameter(CustOperationParameter operationParam) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        JSONArray metaContext = (JSONArray)formShowParameter.getCustomParam("MetaContext");
        // Without a metadata context nothing is restored and no embedded page is opened, so
        // returnParameter later reads the grid from this form's own model.
        if (null == metaContext) {
            return;
        }
        // The current entity key is the Key of the first object in the first nested array of the
        // context.
        JSONObject metaData = metaContext.getJSONArray(0).getJSONObject(0);
        String currentNumber = metaData.getString("Key");
        Map<String, Object> mapParam = new HashMap<>();
        String paramValue = operationParam.getParameter();
        if (StringUtils.isNotBlank(paramValue)) {
            mapParam = SerializationUtils.fromJsonString(paramValue, Map.class);
        }

        Map<String, Object> settingParam = (Map<String, Object>)mapParam.get("settingparam");
        List<Map<String, Object>> dataList = (List<Map<String, Object>>)mapParam.get("fielddata");
        // Settings are copied only when a non-empty settingparam was saved; otherwise the header
        // keeps its defaults.
        if (settingParam != null && settingParam.size() > 0) {
            IDataModel model = this.getModel();
            model.setValue("returntype", settingParam.get("returntype"));
            model.setValue("dealtype", settingParam.get("dealtype"));
            model.setValue("proqtyfield", settingParam.get("proqtyfield"));
            model.setValue("qtyrule", settingParam.get("qtyrule"));
            model.setValue("newdeal", settingParam.get("newdeal"));
            model.setValue("actionid", settingParam.get("actionid"));
            model.setValue("pluginname", settingParam.get("pluginname"));
            model.setValue("filterpluginname", settingParam.get("filterpluginname"));
            model.setValue("entrynoupdatefieldkey", settingParam.get("entrynoupdatefieldkey"));
        } // if

        // The same id is cached and set as the embedded page's id, which is how returnParameter
        // finds that page later.
        String pageId = Uuid16.create().toString();
        this.getPageCache().put("pageid", pageId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("scmc_inventorymapping");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("mappingflex");
        parameter.setPageId(pageId);

        parameter.setCustomParam("entitynumber", "im_invacc");
        parameter.setCustomParam("currentnumber", currentNumber);
        // Saved rows go to the embedded page as datalist; the value is null when nothing was
        // saved.
        parameter.setCustomParam("datalist", dataList);
        this.getView().showForm(parameter);

    }

    /*
     * 返回参数
     */
    @Override
    protected void returnParameter(CustOperationParameter operationParam) {

        Map<String, Object> mapParam = new HashMap<>();
        IDataModel model = this.getModel();

        // Settings are written back under the same keys that showParameter reads, so a round trip
        // keeps them.
        Map<String, Object> settingParam = new HashMap<>();
        settingParam.put("returntype", model.getValue("returntype"));
        settingParam.put("dealtype", model.getValue("dealtype"));
        settingParam.put("proqtyfield", model.getValue("proqtyfield"));
        settingParam.put("qtyrule", model.getValue("qtyrule"));
        settingParam.put("newdeal", model.getValue("newdeal"));
        settingParam.put("actionid", model.getValue("actionid"));
        settingParam.put("pluginname", model.getValue("pluginname"));
        settingParam.put("filterpluginname", model.getValue("filterpluginname"));
        settingParam.put("entrynoupdatefieldkey", model.getValue("entrynoupdatefieldkey"));
        mapParam.put("settingparam", settingParam);

        // 字段映射数据取自内嵌的映射页面
        String pageId = this.getPageCache().get("pageid");
        // From here on, model refers to the embedded mapping page when one was opened; the header
        // values above were already taken from this form.
        if (StringUtils.isNotBlank(pageId)) {
            IFormView pageview = this.getView().getView(pageId);
            model = pageview.getModel();
        }

        List<Map<String, Object>> dataList = new ArrayList<>();
        DynamicObjectCollection entryList = model.getEntryEntity(KEY_ENTRYENTITY);
        if (entryList != null) {
            int size = entryList.size();
            // Every grid row is kept, unlike the filtered copy in InvAvbParamPlugin, so row always
            // equals the row's index.
            for (int i = 0; i < size; i++) {
                DynamicObject entry = entryList.get(i);
                Map<String, Object> data = new HashMap<>();
                data.put(ROW, i);
                data.put(KEY_METADATA, entry.get(KEY_METADATA));
                data.put(KEY_METADATAKEY, entry.get(KEY_METADATAKEY));
                data.put(KEY_CURRENTMETADATA, entry.get(KEY_CURRENTMETADATA));
                data.put(KEY_CURRENTMETADATAKEY, entry.get(KEY_CURRENTMETADATAKEY));
                data.put(KEY_QFILTER, entry.get(KEY_QFILTER));
                data.put(KEY_UPDATE, entry.get(KEY_UPDATE));
                data.put(KEY_MATCH, entry.get(KEY_MATCH));
                dataList.add(data);
            }
        }
        mapParam.put("fielddata", dataList);
        // The stored parameter is replaced as a whole by the settings and the field data.
        String paramValue = SerializationUtils.toJsonString(mapParam);
        operationParam.setParameter(paramValue);
    }

}
