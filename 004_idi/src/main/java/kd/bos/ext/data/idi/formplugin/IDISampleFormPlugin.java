/*
 * Sample desktop form that lets a user pick a business object type, one of its bills and
 * optionally an IDI schema, then fills the inherited smart panel with the schema's result. A new
 * form defaults the object type to the cas_paybill entity. Clicks on the objectid and schemanumber
 * fields open filtered list forms, and their close callbacks write the chosen bill id and bill
 * number, or the schema number, back into the model; changing objectid clears any chosen schema.
 * On btnok a chosen schema goes straight to the inherited updateSmartPanel. Otherwise the bill is
 * loaded, the IDISchemaService remote service finds the first matching schema and executes it, and
 * the JSON result is set on the panel control.
 */
package kd.bos.ext.data.idi.formplugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class IDISampleFormPlugin extends SmartPanelPlugin {
    /*
     *	回调操作
     */
    private final static String CallBackActionId_ObjectId = "objectid";
    private final static String CallBackActionId_SchemaNumber = "schemanumber";

    /**
     * Model field keys: objectid holds the bill primary key, objectnumber its bill number,
     * schemanumber the schema the user chose and matchschemanumber the schema actually used by the
     * last btnok run.
     */
    private final static String Key_Text_ObjectId = "objectid";
    private final static String Key_Text_ObjectNumber = "objectnumber";
    private final static String Key_Text_MatchSchemaNumber = "matchschemanumber";
    private final static String Key_Text_SchemaNumber = "schemanumber";

    private final static String Key_btn_ok = "btnok";
    private final static String Key_Base_ObjectType = "objecttype";
    private static Log logger = LogFactory.getLog(SmartPanelPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The default object type is loaded as a bos_entityobject record keyed by the cas_paybill
        // entity number, so the bill list opens on that entity until the user picks another type.
        DynamicObjectType billType = EntityMetadataCache.getDataEntityType("bos_entityobject");
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle("cas_paybill", billType);
        this.getModel().setValue(Key_Base_ObjectType, billObj);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the two text fields as click sources makes clicking them open list pickers
        // rather than relying on typed input.
        this.addClickListeners(Key_Text_ObjectId);
        this.addClickListeners(Key_Text_SchemaNumber);
        this.addClickListeners(Key_btn_ok);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equalsIgnoreCase(Key_Text_ObjectId, source.getKey())) {
            showBillList();
        } else if (StringUtils.equalsIgnoreCase(Key_Text_SchemaNumber, source.getKey())) {
            showSchemaList();
        } else if (StringUtils.equalsIgnoreCase(Key_btn_ok, source.getKey())) {
            DynamicObject objectType = (DynamicObject) getModel().getValue(Key_Base_ObjectType);
            Object billId = getModel().getValue(Key_Text_ObjectId);

            // Both a bill id and an object type with a non-empty number are required; that number
            // is later used as the entity to load the bill from.
            if (objectType == null || billId == null || StringUtils.isEmpty(String.valueOf(billId)) || StringUtils.isEmpty(objectType.getString("number"))) {
                getView().showTipNotification(ResManager.loadKDString("请选择单据。", "IDISampleFormPlugin_3", "bos-ext-data"));
                return;
            }

            // The smart panel is made visible before the schema is resolved, so it stays shown
            // even when a later step returns early with a tip.
            this.getView().setVisible(true, new String[]{this.getSmartPanelKey()});
            //指定方案
            String schemaNumber = (String) getModel().getValue(Key_Text_SchemaNumber);
            // An explicit schema wins: it is recorded as the matched schema and the matching
            // service is not called.
            if (StringUtils.isNotEmpty(schemaNumber)) {
                getModel().setValue(Key_Text_MatchSchemaNumber, schemaNumber);
                updateSmartPanel(objectType.getString("number"), billId, schemaNumber, false);
            } else {
                // 通过单据数据自动匹配方案
                DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, objectType.getString("number"));
                if (billObj == null) {
                    getView().showTipNotification(ResManager.loadKDString("单据不存在。", "IDISampleFormPlugin_0", "bos-ext-data"));
                    return;
                }

                String matchSchemaNumber = null;
                Object[] params = new Object[]{billObj};
                // The matcher replies with a JSON array of maps and only the number of the first
                // entry is used, e.g. [{"number":"S1"},{"number":"S2"}] gives S1; an empty reply,
                // an empty list or a null first map leaves matchSchemaNumber null.
                String result = (String) DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService", "findMatchSchema", params);
                if (StringUtils.isNotEmpty(result)) {
                    List list = SerializationUtils.fromJsonStringToList(result, Map.class);

                    if (list != null && list.size() > 0) {
                        Map map = (Map) list.get(0);
                        if (map != null) {
                            matchSchemaNumber = (String) map.get("number");
                        }
                    }
                }
                if (StringUtils.isEmpty(matchSchemaNumber)) {
                    // The matched field is blanked so it does not keep showing a schema from an
                    // earlier run.
                    getModel().setValue(Key_Text_MatchSchemaNumber, "");
                    getView().showTipNotification(ResManager.loadKDString("没有匹配的方案。", "IDISampleFormPlugin_1", "bos-ext-data"));
                    return;
                }
                // 执行方案
                getModel().setValue(Key_Text_MatchSchemaNumber, matchSchemaNumber);
                // Execution receives the same loaded bill plus the matched number; an empty reply
                // leaves the panel control untouched.
                String executeResult = (String) DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService", "executeSchema", new Object[]{billObj, matchSchemaNumber});
                if (StringUtils.isNotEmpty(executeResult)) {
                    CustomControl control = (CustomControl) getView().getControl(getSmartPanelKey());
                    // A reply that cannot be read as a JSON object is only logged, so the panel
                    // keeps whatever data it already had.
                    try {
                        Map map = SerializationUtils.fromJsonString(executeResult, Map.class);
                        control.setData(map);
                    } catch (Exception ex) {
                        logger.error(ex);
                    }
                }
            }
        }
    }

    /**
     * 弹出单据列表
     */
    private void showBillList() {
        DynamicObject objectType = (DynamicObject) getModel().getValue(Key_Base_ObjectType);
        if (objectType == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择业务对象类型。", "IDISampleFormPlugin_2", "bos-ext-data"));
            return;
        }
        // The object type's primary key is used as the entity number to list, so it must be a
        // String.
        String entityNumber = (String) objectType.getPkValue();
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);
        // 回调标识
        CloseCallBack closeCallBack = new CloseCallBack(this, CallBackActionId_ObjectId);
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }

    /**
     * 弹出方案列表
     */
    private void showSchemaList() {
        DynamicObject objectType = (DynamicObject) getModel().getValue(Key_Base_ObjectType);
        if (objectType == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择业务对象类型。", "IDISampleFormPlugin_2", "bos-ext-data"));
            return;
        }

        String entityNumber = (String) objectType.getPkValue();
        // Only schemas whose sourceentitynumber equals the selected object type's entity are
        // offered.
        QFilter filter = new QFilter("sourceentitynumber", "=", entityNumber);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("idi_schema", false);
        showParameter.getListFilterParameter().setQFilters(Collections.singletonList(filter));

        // 回调标识
        CloseCallBack closeCallBack = new CloseCallBack(this, CallBackActionId_SchemaNumber);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equalsIgnoreCase(CallBackActionId_ObjectId, closedCallBackEvent.getActionId())) {
            // 保存单据标识
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // A cancelled or empty selection leaves the fields as they were; when several rows
            // come back only the first is taken.
            if (rows != null && !rows.isEmpty()) {
                // Setting objectid here is the change propertyChanged watches for, which drops a
                // schema picked for the previous bill.
                getModel().setValue(Key_Text_ObjectId, rows.get(0).getPrimaryKeyValue());
                getModel().setValue(Key_Text_ObjectNumber, rows.get(0).getBillNo());
            }
        } else if (StringUtils.equalsIgnoreCase(CallBackActionId_SchemaNumber, closedCallBackEvent.getActionId())) {
            // 保存方案信息
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows != null && !rows.isEmpty()) {
                // The schema's number, not its id, is stored because btnok passes the schema on by
                // number.
                getModel().setValue(Key_Text_SchemaNumber, rows.get(0).getNumber());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A schema picked for one bill is dropped whenever the bill changes, so btnok falls back
        // to automatic matching unless a schema is picked again.
        if (Key_Text_ObjectId.equals(e.getProperty().getName())) {
            // 清空方案
            this.getModel().setValue(Key_Text_SchemaNumber, null);

        }
    }
}
