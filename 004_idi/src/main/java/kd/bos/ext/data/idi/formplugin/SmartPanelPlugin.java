/*
 * Shows the results of server-side schema execution for the current bill in a custom control on
 * the form, and handles the events that control sends back. After data binding, or after a
 * successful save or submit, the bill type, bill id and optional comma-joined schema numbers are
 * written to the page cache, and an action map is pushed to the control. When the control raises
 * an asyncExecute or refreshResult event, customEvent reads those cache entries back and calls
 * updateSmartPanel, which loads the bill and has updateData invoke the "idi" business service. The
 * returned JSON goes to processResult or processResultByWorkFlow, depending on the cached
 * schemescene, and is pushed into the control with a fresh version stamp. Other control events
 * open bills, permission-filtered bill lists, invoices and risk data, and tabSelected loads the
 * panel once per bill id.
 */
package kd.bos.ext.data.idi.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 智联面板监听的扩展插件
 */
public class SmartPanelPlugin extends IDIHighLightFormPlugin implements TabSelectListener {

    private static final Log logger = LogFactory.getLog(SmartPanelPlugin.class);

    /**
     * Keys shared by the page cache and the maps pushed to the control. sendInvoke, updateData and
     * afterDoOperation write billType, billId and schemaNumber, and customEvent reads them back to
     * repeat the same load.
     */
    protected static final String KEY_BILLTYPE = "billType";
    protected static final String KEY_BILLID = "billId";
    protected static final String KEY_SCHEMANUMBER = "schemaNumber";
    /**
     * In this file the action value is asyncExecute (sendInvoke), refreshResult (afterDoOperation)
     * or linkBillHeightVisible (customEvent).
     */
    protected static final String KEY_ACTION = "action";
    protected static final String KEY_REFRESHRESULT = "refreshResult";
    private static final String KEY_ASYNCEXECUTE = "asyncExecute";
    /**
     * Each push stores System.nanoTime() under this key, so successive maps differ even when the
     * rest of their content is identical.
     */
    protected static final String KEY_VERSION = "version";
    private static final String KEY_SHOWRISKCHECKDATA = "showRiskCheckData";
    private static final String KEY_SHOWBILLLIST = "showBillList";
    private static final String KEY_PARALLELRESULT = "parallelResult";
    /**
     * Default panel control key returned by getSmartPanelKey. The height-visible push in
     * customEvent uses this constant directly, so overriding getSmartPanelKey does not change that
     * one target.
     */
    private static final String CUSTOM_CONTROLAP = "customcontrolap";
    //元数据特性
    protected static final String KEY_NEEDAIATTACHMENT = "needAiAttachment";
    //是否重新抽取页面
    protected static final String KEY_NEEDREFRESHAIRESULT = "needRefreshAiResult";
    //是否需要刷新按钮
    protected static final String KEY_NEEDREFRESHBTN = "needRefreshBtn";
    /**
     * The tab key comes from the cached "schemetab" entry, falling back to "tabap". Registering
     * the listener is what makes tabSelected fire; the null check lets forms without that tab skip
     * it.
     */
    @Override
    public void initialize() {
        super.initialize();
        String schemetabKey = StringUtils.isNotEmpty(this.getPageCache().get("schemetab"))?this.getPageCache().get("schemetab"):"tabap";
        Tab tab = this.getControl(schemetabKey);
        if(tab!=null){
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    /**
     * 数据绑定后加载智联面板（工作流场景除外）
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Loading on bind is skipped when schemescene is "wfforpc"; in that scene the panel is
        // loaded from tabSelected instead.
        if(!"wfforpc".equals(this.getPageCache().get("schemescene"))){
            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity();
            // A null schema list means sendInvoke caches no schemaNumber for this bill.
            sendInvoke(dataEntity, null);
        }
    }

    /**
     * Does not call the service itself. It checks that the bill has a persisted primary key,
     * caches type and id, and pushes an asyncExecute action; customEvent performs the actual load
     * when an asyncExecute event comes back from the control.
     */
    protected void sendInvoke( DynamicObject bill ,List<String> schemaList){
        if(bill == null){
            logger.info("show smart panel error : bill is null");
            return ;
        }
        // The key is turned into text so that null, zero and blank can be rejected in one test;
        // for example a null pk becomes "null" and a Long 0 becomes "0".
        String pkObject = String.valueOf(bill.getPkValue());
        if ("null".equalsIgnoreCase(pkObject) || "0".equalsIgnoreCase(pkObject) || StringUtils.isBlank(pkObject) ) {
            logger.info("show smart panel error : billid is null");
            return ;
        }
        logger.info("单据id："+pkObject);
        IDataEntityType dataType = bill.getDataEntityType();
        String entityName = dataType.getName();
        // A bill whose key is set on the model but not yet stored in the database stops here.
        if(!QueryServiceHelper.exists(entityName,bill.getPkValue())){
            logger.info("show smart panel error : billid not saved");
            return ;
        }
        String schemaStr = "";
        // schemaListToString trims the last character of its output, so it is only called with at
        // least one element.
        if(schemaList!= null && !schemaList.isEmpty()){
            schemaStr = schemaListToString(schemaList);
        }

        Map<String, String> map = new HashMap<>();
        this.getPageCache().put(KEY_BILLID,String.valueOf(bill.getPkValue()));
        this.getPageCache().put(KEY_BILLTYPE,dataType.getName());
        map.put(KEY_ACTION,KEY_ASYNCEXECUTE);
        // When no schemas are given, an existing schemaNumber cache entry is left as it was.
        if(StringUtils.isNotBlank(schemaStr)){
            this.getPageCache().put(KEY_SCHEMANUMBER,schemaStr);
        }
        map.put(KEY_VERSION,String.valueOf(System.nanoTime()));
        // The control is looked up through getSmartPanelKey, so subclasses with a different panel
        // key are honoured.
        CustomControl control = this.getView().getControl(getSmartPanelKey());
        control.setData(map);
    }

    /**
     * 隐藏智联面板
     */
    protected void hideSmartPanel() {
        this.getView().setVisible(false, getSmartPanelKey());
    }

    /**
     * 显示智联面板
     */
    protected void showSmartPanel() {
        this.getView().setVisible(true, getSmartPanelKey());
    }

    /**
     * 智联面板标识
     * 如果不是标准模板按实际使用调整
     */
    protected String getSmartPanelKey() {
        return CUSTOM_CONTROLAP;
    }

    /**
     * Overload for several schemas. The page cache stores ids as strings, so the id is converted
     * when the primary key type is primitive long; for example "1001" becomes 1001L. Only "id" is
     * loaded, because updateData needs just the entity type and the pk.
     */
    protected void updateSmartPanel(String billType, Object billId,List<String> schemaNumberList, boolean isRefresh) {
        if ( (billType == null || billId == null)) {
            return;
        }
        Object pk = billId;
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billType);
        if(billId instanceof String && mainEntityType.getPrimaryKey().getPropertyType().equals(long.class)){
            String billIdStr = (String)billId;
            pk = Long.valueOf(billIdStr);
        }

        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(pk, billType, "id");
        // A bill deleted since its id was cached is logged and ignored, and the panel is left
        // unchanged.
        if (billObj == null) {
            logger.info(String.format("bill [%s][%s] not found",billType, String.valueOf(billId)));
            return;
        }
        updateData(billObj, schemaNumberList, isRefresh);
    }

    /**
     * Single-schema overload used by customEvent. A null or empty schemaNumber makes updateData
     * run by page id or bill id instead of by a named schema.
     */
    protected void updateSmartPanel(String billType, Object billId,String schemaNumber, boolean isRefresh) {
        if ( (billType == null || billId == null)) {
            return;
        }
        Object pk = billId;
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billType);
        if(billId instanceof String && mainEntityType.getPrimaryKey().getPropertyType().equals(long.class)){
            String billIdStr = (String)billId;
            pk = Long.valueOf(billIdStr);
        }

        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(pk, billType, "id");
        if (billObj == null) {
            logger.info(String.format("bill [%s][%s] not found",billType, String.valueOf(billId)));
            return;
        }
        updateData(billObj, schemaNumber, isRefresh);
    }

    /**
     * Returns false for a null bill, a missing type or id, or a Long id of 0; otherwise the result
     * of updateData, which is true only when the panel was filled.
     */
    protected boolean updateSmartPanel(DynamicObject billObj) {
        if(billObj == null){
            return false;
        }
        Object billId = billObj.getPkValue();
        String billType = billObj.getDataEntityType().getName();
        if ( (billType == null || billId == null)) {
            return false;
        }
        if (billId instanceof Long && (Long) billId == 0) {
            return false;
        }

        // Casting null to String selects the single-schema updateData overload, which then takes
        // the no-schema branch.
        return updateData(billObj,(String)null);
    }

    /**
     * Same checks as the single-bill overload. An empty list reaches updateData and becomes
     * executeSchemaByList with an empty list.
     */
    protected boolean updateSmartPanel(DynamicObject billObj,List<String> schemaNumberList) {
        if(billObj == null){
            return false;
        }
        Object billId = billObj.getPkValue();
        String billType = billObj.getDataEntityType().getName();
        if ( (billType == null || billId == null)) {
            return false;
        }
        if (billId instanceof Long && (Long) billId == 0) {
            return false;
        }

        return updateData(billObj,schemaNumberList);
    }
    /**
     * Entry point without refresh; isRefresh defaults to false.
     */
    protected boolean updateData(DynamicObject billObj,List<String> schemaNumberList) {
        return updateData(billObj,schemaNumberList,false);
    }
    /**
     * 更新智联面板
     * @param billObj
     */
    protected boolean updateData(DynamicObject billObj,List<String> schemaNumberList, boolean isRefresh) {
        // Caches type and id, then calls executeSchemaByList on IDISchemaParallelService or
        // IDISchemaService depending on isParallel(). The parameters are billId, billType, the
        // schema list (or an empty list) and pageId, plus paramMap when the attachment flag is
        // set. A service exception is logged and leaves result null, so the processing step
        // returns false.
        String billType = billObj.getDataEntityType().getName();
        Object billId = billObj.getPkValue();
        String pageId = getBillPageId();
        this.getPageCache().put(KEY_BILLTYPE, billType);
        this.getPageCache().put(KEY_BILLID, String.valueOf(billId));
        Map<String,Object> paramMap = achieveCustomParamMap();
        Boolean needExeAiAttachment = (Boolean) paramMap.get(KEY_NEEDAIATTACHMENT);
        // isRefresh only reaches the service inside paramMap, and paramMap is only appended to the
        // parameters when needAiAttachment is true.
        paramMap.put(KEY_NEEDREFRESHAIRESULT, isRefresh);
        Object[] params;
        if(schemaNumberList!= null && !schemaNumberList.isEmpty()){ // 按指定的智能业务场景抽取（一个或多个）
            params = needExeAiAttachment ? new Object[]{billId, billType, schemaNumberList, pageId, paramMap} : new Object[]{billId, billType, schemaNumberList, pageId};
            // Caching the joined list lets a later asyncExecute or refreshResult event repeat it;
            // for example ["A","B"] is cached as "A,B" and split back into a list in customEvent.
            this.getPageCache().put(KEY_SCHEMANUMBER, schemaListToString(schemaNumberList));
        }else{// 按指定模式抽取（一个或多个）
            params = needExeAiAttachment ? new Object[]{billId, billType, new ArrayList<>(), pageId, paramMap} : new Object[]{billId, billType, new ArrayList<>(), pageId };
            // Removing the entry makes a later reload take the no-schema path rather than reuse an
            // older selection.
            this.getPageCache().remove(KEY_SCHEMANUMBER);
        }
        String result = null;
        try {
            result = (String) DispatchServiceHelper.invokeBizService( "data", "idi", isParallel() ? "IDISchemaParallelService" : "IDISchemaService",
                    "executeSchemaByList", params);
        } catch (Exception ex) {
            logger.error(ex);
        }
        logger.info("schemescene is "+this.getPageCache().get("schemescene"));
        // Under the "wfforpc" scene the result is shown without the status check applied by
        // processResult.
        return !"wfforpc".equals(this.getPageCache().get("schemescene"))?processResult(result):processResultByWorkFlow(result);
    }

    /**
     * Appends each number followed by a comma and cuts off the final comma; for example
     * ["S1","S2"] gives "S1,S2," and then "S1,S2". This relies on a non-empty list.
     */
    private String schemaListToString(List<String> schemaNumberList) {
        StringBuilder sb = new StringBuilder();
        for (String number : schemaNumberList){
            sb.append(number).append(",");
        }
        return sb.substring(0,sb.length()-1);
    }

    /**
     * Entry point without refresh; isRefresh defaults to false.
     */
    protected boolean updateData(DynamicObject billObj, String schemaNumber) {
        return updateData(billObj, schemaNumber, false);
    }

    /**
     * 更新智联面板
     * @param billObj
     */
    protected boolean updateData(DynamicObject billObj, String schemaNumber, boolean isRefresh) {
        // With a schema number, calls executeSchema with billId, billType, schemaNumber and pageId
        // (plus paramMap when the flag is set). Without one, the schema parameter is dropped and
        // the method becomes executeSchemaByPageId on the serial service or executeSchemaByBillId
        // on the parallel service. Errors and routing work as in the list overload.
        String billType = billObj.getDataEntityType().getName();
        Object billId = billObj.getPkValue();
        String pageId = getBillPageId();
        this.getPageCache().put(KEY_BILLTYPE, billType);
        this.getPageCache().put(KEY_BILLID, String.valueOf(billId));
        boolean isParallel = isParallel();
        String serviceName = isParallel ? "IDISchemaParallelService" : "IDISchemaService";
        String methodName = "executeSchema";
        Map<String,Object> paramMap = achieveCustomParamMap();
        Boolean needExeAiAttachment = (Boolean) paramMap.get(KEY_NEEDAIATTACHMENT);
        paramMap.put(KEY_NEEDREFRESHAIRESULT, isRefresh);
        Object[] params;
        if(StringUtils.isNotEmpty(schemaNumber)){ // 按指定的智能业务场景抽取
            params = needExeAiAttachment ? new Object[]{billId, billType, schemaNumber, pageId, paramMap} : new Object[]{billId, billType, schemaNumber, pageId};
            // The cached number is what customEvent passes back to this overload on the next
            // reload.
            this.getPageCache().put(KEY_SCHEMANUMBER, schemaNumber);
        }else{// 按指定模式抽取
            params = needExeAiAttachment ? new Object[]{billId, billType, pageId, paramMap} : new Object[]{billId, billType, pageId};
            this.getPageCache().remove(KEY_SCHEMANUMBER);
            if (!isParallel) {
                methodName = "executeSchemaByPageId";
            } else {
                methodName = "executeSchemaByBillId";
            }
        }
        String result = null;
        try {
            result = (String) DispatchServiceHelper.invokeBizService( "data", "idi", serviceName,
                    methodName, params);
        } catch (Exception ex) {
            logger.error(ex);
        }
        logger.info("schemescene is "+this.getPageCache().get("schemescene"));
        return !"wfforpc".equals(this.getPageCache().get("schemescene"))?processResult(result):processResultByWorkFlow(result);
    }

    /**
     * 更新智联面板Ui
     */
    protected boolean processResult(String result) {
        // Parses the JSON into a Map. A status that is not "success" (compared ignoring case),
        // including a missing status, hides the panel's container and returns false. Otherwise the
        // map gets a version stamp and the refresh-button flag, the container is shown and the map
        // is pushed to the control. An empty result returns false without changing visibility, and
        // a parse error is logged and returns false.
        logger.info(result);
        CustomControl control = (CustomControl) this.getView().getControl(getSmartPanelKey());
        if (StringUtils.isNotEmpty(result)) {
            try {
                Map map = SerializationUtils.fromJsonString(result, Map.class);
                if (!"success".equalsIgnoreCase((String)map.get("status"))) {
                    visibleCustomControl(false);
                    return false;
                }
                map.put(KEY_VERSION, System.nanoTime());
                visibleCustomControl(true);
                map.put(KEY_NEEDREFRESHBTN, needRefreshBtn());
                control.setData(map);
                return true;
            } catch (Exception ex) {
                logger.error(ex);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Depth-first search from the given container. Nested containers are searched before later
     * siblings, and the key returned is that of the container directly holding the control whose
     * key equals getSmartPanelKey. Returns "" when nothing matches.
     */
    private String getCustomParent(Container container){
        for (Control c : container.getItems()) {
            if(c instanceof Container){
                String hasCustomAp = getCustomParent((Container) c);
                // The first match found in a nested container ends the search.
                if(StringUtils.isNotEmpty(hasCustomAp)) return hasCustomAp;
            }else{
                if(getSmartPanelKey().equals(c.getKey())){
                    return container.getKey();
                }
            }
        }
        return "";
    }
    /**
     * Event name that customEvent treats as an invoice-image request; subclasses may rename it.
     */
    protected String getInvoiceEventName(){
        return "searchResult";
    }

    protected String getInvoiceFormId(){
        return "idi_invoiceview";
    }

    protected String getInvoiceFormParameter(){
        return "invoiceresult";
    }

    /**
     * Only events whose key equals the panel key, ignoring case, are handled. There are three
     * branches: the invoice-image event; named UI events dispatched by name; and asyncExecute or
     * refreshResult, which reload the panel from the page cache.
     */
    public void customEvent(CustomEventArgs e) {
        logger.info(String.format("customEventArgs's key is %s。 customEventArgs's eventName is %s。 customEventArgs's eventArgs is %s",
                e.getKey(), e.getEventName(), e.getEventArgs()));
        //查看发票操作
        if (getSmartPanelKey().equalsIgnoreCase(e.getKey())) {
            // The event arguments are a JSON array, and only the first element's imageNo is used.
            // viewPhoto returning null is treated as "no image" and produces a tip instead of
            // opening a URL.
            if ( getInvoiceEventName().equalsIgnoreCase(e.getEventName())) {
                RequestContext ctx  = RequestContext.get();
                String invoiceResult = e.getEventArgs();
                if (StringUtils.isNotEmpty(invoiceResult)) {
                    List<Map> list = JSON.parseArray(invoiceResult, Map.class);
                    String imageNo = (String) list.get(0).get("imageNo");
                    String url = ImageServiceHelper.viewPhoto(imageNo, ctx.getUserId(), ctx.getUserName());
                    if (url == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。", "NoPhoto", "bos-ext-data", new Object[0]));
                    } else {
                        this.getView().openUrl(url);
                    }
                }
            } else if (!KEY_ASYNCEXECUTE.equalsIgnoreCase(e.getEventName()) && !KEY_REFRESHRESULT.equalsIgnoreCase(e.getEventName())) {
                // The arguments carry billId, entityNumber and an optional highLightKey. castId
                // converts the id to the entity's key type before it is used in queries and in the
                // form parameter.
                if ("showBillForm".equalsIgnoreCase(e.getEventName())) {
                    String showBillFormResult = e.getEventArgs();
                    if (StringUtils.isNotEmpty(showBillFormResult)) {
                        Map<String, Object> map = JSON.parseObject(showBillFormResult, Map.class);
                        Object pkValue  = map.get("billId");
                        String entityNum = String.valueOf( map.get("entityNumber"));
                        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNum);
                        pkValue = castId(mainType, pkValue);
                        logger.info("表单标识：" + entityNum);
                        RequestContext  context = RequestContext.get();
                        String orgPermField = getOrgField(mainType);
                        logger.info("权限控制字段：" + orgPermField);
                        Long orgId = null;
                        // When the entity has an organization permission field, the bill's
                        // organization id is read. A bill that is not found ends handling with
                        // only a log entry.
                        if(StringUtils.isNotEmpty(orgPermField)){
                            DynamicObject billObj = QueryServiceHelper.queryOne(mainType.getName(), orgPermField, new QFilter[] { new QFilter("id", "=", pkValue) });
                            if (billObj == null) {
                                logger.info(String.format("bill [%s][%s] not found", entityNum, String.valueOf(pkValue)));
                                return;
                            }
                            orgId = billObj.getLong(orgPermField);
                        }
                        logger.info("单据权限控制字段值：" + orgId);
                        // With no organization field, orgId stays null and viewing is allowed.
                        // Otherwise checkPermission, with the fixed permission item id, must
                        // return a value greater than 0.
                        boolean permission = orgId == null || PermissionServiceHelper.checkPermission(context.getCurrUserId(), orgId, mainType.getAppId(), entityNum, "47150e89000000ac") > 0;
                        if (permission) {
                            // The bill opens read-only (view status) in a new main tab.
                            BillShowParameter billShowParameter = new BillShowParameter();
                            billShowParameter.setBillStatus(BillOperationStatus.VIEW);
                            billShowParameter.setStatus(OperationStatus.VIEW);
                            billShowParameter.setFormId(entityNum);
                            billShowParameter.setPkId(pkValue);
                            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            this.getView().showForm(billShowParameter);
                            String highLightVal = (String) map.get("highLightKey");
                            if(kd.bos.util.StringUtils.isNotEmpty(highLightVal)){
                                // 超高显示
                                String pageId = billShowParameter.getPageId();
                                Map<String,Object> heightVisibleMap = new HashMap<>(3);
                                heightVisibleMap.put(KEY_ACTION, "linkBillHeightVisible");
                                heightVisibleMap.put("pageId", pageId);
                                heightVisibleMap.put("highLightKey", highLightVal);
                                heightVisibleMap.put("billType", entityNum);
                                heightVisibleMap.put("billId", String.valueOf(pkValue));
                                heightVisibleMap.put("needDelay", hasChild());
                                CustomControl control = (CustomControl) this.getView().getControl(CUSTOM_CONTROLAP);
                                control.setData(heightVisibleMap);
                            }
                        } else {
                            // For a denied user the bill is named in the tip by billno, or by
                            // number for basedata entities.
                            String field = "billno";
                            if (mainType instanceof BasedataEntityType) field = "number";
                            DynamicObject billObj = QueryServiceHelper.queryOne(entityNum, field, new QFilter[] { new QFilter("id", "=", pkValue) });
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("没有单据%s的数据查看权限，请联系管理员。", "SmartPanelPlugin_0", "bos-ext-data", new Object[0]), new Object[] { billObj.getString(field) }));
                        }
                    }
                } else if ("chatYZJ".equalsIgnoreCase(e.getEventName())) {
                    // userId may arrive as a number or as text. Going through String.valueOf gives
                    // the same Long either way; for example 100 or "100" becomes 100L.
                    String chatYZJParamStr = e.getEventArgs();
                    if (StringUtils.isNotEmpty(chatYZJParamStr)) {
                        Map<String, Object> map = JSON.parseObject(chatYZJParamStr, Map.class);
                        Object userId = map.get("userId");
                        List<Long> userList = new ArrayList<Long>();
                        userList.add(Long.valueOf(String.valueOf(userId)));
                        UserOperationUtils.chatYZJ(this.getView(), userList);
                    }
                } else if ("showInvoiceForm".equals(e.getEventName())) {
                    String showInvoiceParamStr = e.getEventArgs();
                    logger.info(String.format("进入发票查看操作，参数%s", showInvoiceParamStr));
                    if (StringUtils.isNotBlank(showInvoiceParamStr)) {
                        Map<String, Object> map = JSON.parseObject(showInvoiceParamStr, Map.class);
                        Object serialNo = map.get("serialNo");
                        logger.info(String.format("发票序列号%s", serialNo));
                        if (serialNo != null && StringUtils.isNotBlank(String.valueOf(serialNo))) {
                            FormShowParameter showParameter = new FormShowParameter();
                            showParameter.setCustomParam("serialNo", serialNo);
                            showParameter.setCustomParam("editAllow", Boolean.FALSE);
                            showParameter.getOpenStyle().setShowType(ShowType.Modal);
                            showParameter.setFormId("rim_inv_collect_edit");
                            showParameter.setCaption(ResManager.loadKDString("发票预览", "IDIFloatLayerFormPlugin_8", "data-idi-formplugin"));
                            this.getView().showForm(showParameter);
                        }
                    }
                } else if (KEY_SHOWRISKCHECKDATA.equalsIgnoreCase(e.getEventName())) {
                    // The raw event arguments are passed unparsed to the risk form as riskData.
                    FormShowParameter showParameter= new FormShowParameter();
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setFormId("idi_data_riskcheck");
                    showParameter.setShowTitle(false);
                    showParameter.setCustomParam("riskData", e.getEventArgs());
                    this.getView().showForm(showParameter);
                } else if (KEY_SHOWBILLLIST.equalsIgnoreCase(e.getEventName())) {
                    showBillListFromHyperlink(e.getEventArgs());
                } else if(KEY_PARALLELRESULT.equalsIgnoreCase(e.getEventName())){
                    // Re-reads the results of the parallel run for the cached bill without running
                    // it again. The cached form id is mapped to its entity type id through
                    // FormMetadataCache, and the id is converted with castId.
                    String entityNumber = this.getPageCache().get("billType");
                    String billId = this.getPageCache().get("billId");
                    String billNumber = (entityNumber != null)&& !entityNumber.isEmpty() ? FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId() : entityNumber;
                    Object pk = castId(billNumber, billId);
                    Map<String,Object> paramMap = achieveCustomParamMap();
                    Boolean needExeAiAttachment = (Boolean) paramMap.get(KEY_NEEDAIATTACHMENT);
                    Object[] params;
                    if(needExeAiAttachment){
                        params = new Object[]{pk, billNumber, getBillPageId(), paramMap};
                    }else{
                        params = new Object[]{pk, billNumber, getBillPageId()};
                    }
                    // querySchemaResult takes no schema parameter; paramMap is appended only when
                    // the attachment flag is set.
                    String result = (String)DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaParallelService", "querySchemaResult", params);
                    CustomControl control = (CustomControl)this.getView().getControl(getSmartPanelKey());
                    if ((result != null) && !result.isEmpty()) {
                        Map<String, Object> resultMap = SerializationUtils.fromJsonString(result, Map.class);
                        resultMap.put("version", System.nanoTime());
                        // The result is pushed with norefresh set to true, and nothing is pushed
                        // when the service returns an empty result.
                        resultMap.put("norefresh", true);
                        resultMap.put(KEY_NEEDREFRESHBTN, needRefreshBtn());
                        control.setData(resultMap);
                    }
                } else {
                    // Any other event name is handled by highLightCustomEvent.
                    highLightCustomEvent(e);
                }
            } else {
                String billType = this.getPageCache().get(KEY_BILLTYPE);
                String billId =  this.getPageCache().get(KEY_BILLID);
                String schemaNumber = this.getPageCache().get(KEY_SCHEMANUMBER);
                if (StringUtils.isNotEmpty(billType) && StringUtils.isNotEmpty(billId)) {
                    // Chooses the overload from the cached schemaNumber: blank or without a comma
                    // after the first character uses the single overload, for example "S1";
                    // "S1,S2" becomes the list ["S1","S2"]. A leading comma (index 0) also counts
                    // as single.
                    if(StringUtils.isBlank(schemaNumber)|| !(schemaNumber.indexOf(",")>0)){
                        // isRefresh is true only for refreshResult, so asyncExecute loads without
                        // refresh.
                        updateSmartPanel(billType, billId, schemaNumber, KEY_REFRESHRESULT.equalsIgnoreCase(e.getEventName()));
                    }else{
                        List<String> schemaNumberList = Arrays.asList(schemaNumber.split(","));
                        updateSmartPanel(billType, billId, schemaNumberList, KEY_REFRESHRESULT.equalsIgnoreCase(e.getEventName()));
                    }
                }
            }
        }
    }

    /**
     * Relies on cache entries businesskey, entitynumber and schemenumber. It acts only when the
     * selected tab matches schemetabdetail (default "tabpageap_advappscheme"). A per-bill flag
     * "idi_customer_page_load_"+billId is set to "T" only on a true result, so a failed load is
     * retried on the next selection.
     */
    public void tabSelected(TabSelectEvent evt) {

        String billId = this.getPageCache().get("businesskey");
       String schemetabDetail = this.getPageCache().get("schemetabdetail");
       //智能面板侧边栏页签标识
       String tabApKey = StringUtils.isNotEmpty(this.getPageCache().get("schemetabdetail"))?this.getPageCache().get("schemetabdetail"):"tabpageap_advappscheme";
        logger.info(String.format("workflow tabApKey:%s, schemetabdetail:%s, tabkey in event:%s, billId:%s",tabApKey, schemetabDetail, evt.getTabKey(), billId));
        //智能挖掘业务场景
        if(tabApKey.equals(evt.getTabKey())&&StringUtils.isNotEmpty(billId)){
            String loadedKey = "idi_customer_page_load_"+billId;
            logger.info(String.format("loadedKey:%s", this.getPageCache().get(loadedKey)));
            if(!"T".equals(this.getPageCache().get(loadedKey))){
                String entitynumber = this.getPageCache().get("entitynumber");
                String schemaNumber = this.getPageCache().get("schemenumber");
                logger.info(String.format("workflow entity:%s, billId:%s, schemaNumber: %s", entitynumber, billId, schemaNumber));
                if(StringUtils.isNotEmpty(entitynumber)&&StringUtils.isNotEmpty(billId)&&StringUtils.isNotEmpty(schemaNumber)){
                    DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId,entitynumber,"id");
                    if(billObj != null){
                        try {
                            boolean resultStatus = false;
                            // The same single-versus-list choice as in customEvent; the list path
                            // goes through updateSmartPanel, which rejects a zero or missing key
                            // first.
                            if(StringUtils.isBlank(schemaNumber)|| !(schemaNumber.indexOf(",")>0)){
                                resultStatus = updateData(billObj,schemaNumber);
                            }else{
                                List<String> schemaNumberList = Arrays.asList(schemaNumber.split(","));
                                resultStatus = updateSmartPanel(billObj,schemaNumberList);
                            }
                            if(resultStatus) this.getPageCache().put(loadedKey,"T");
                        } catch (Exception e) {
                            // Exceptions from loading are shown to the user rather than
                            // propagated.
                            this.getView().showErrorNotification(e.getMessage());
                        }
                    }
                }
            }

        }

    }

    /**
     * After a successful save or submit, the first saved key is cached as billId, the container is
     * shown and a refreshResult action is pushed. A refreshResult event for the panel is handled
     * in customEvent with isRefresh set to true. The "new" operation hides the container.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        String operationKey = afterDoOperationEventArgs.getOperateKey();

        if("save".equalsIgnoreCase(operationKey) || "submit".equalsIgnoreCase(operationKey) ){
            OperationResult oprationResult = afterDoOperationEventArgs.getOperationResult();
            if( oprationResult.isSuccess()  ){
                List<Object> successIds = oprationResult.getSuccessPkIds();
                // A success result with no saved keys pushes nothing.
                if(successIds != null && !successIds.isEmpty()){
                    String billId = String.valueOf(successIds.get(0));
                    IDataModel model = this.getModel();
                    String billType = model.getDataEntityType().getName();
                    Map<String, String> map = new HashMap<>();
                    map.put("action",KEY_REFRESHRESULT);
                    map.put("version",String.valueOf(System.nanoTime()));
                    this.getPageCache().put("billId",String.valueOf(billId));
                    this.getPageCache().put("billType",billType);
                    visibleCustomControl(true);
                    CustomControl control = (CustomControl) this.getView().getControl(getSmartPanelKey());
                    control.setData(map);
                }
            }
        } else if ("new".equalsIgnoreCase(operationKey)) {
            visibleCustomControl(false);
        }
    }

    /**
     * Visibility is toggled on the parent container of the panel rather than on the control, found
     * with getCustomParent starting from the form root. getView() is cast to FormView, which
     * getRootControl needs.
     */
    protected void visibleCustomControl(boolean isVisible){
        FormView view = (FormView) this.getView();
        FormRoot fr = view.getRootControl();
        String parentKey = getCustomParent(fr);
        this.getView().setVisible(isVisible,new String[]{parentKey});
    }


    /**
     * Same steps as processResult, but without the status check: any result that parses is shown
     * and returns true.
     */
    protected boolean processResultByWorkFlow(String result) {
        logger.info(result);
        CustomControl control = (CustomControl) this.getView().getControl(getSmartPanelKey());
        if (StringUtils.isNotEmpty(result)) {
            try {
                Map map = SerializationUtils.fromJsonString(result, Map.class);
                map.put("version",System.nanoTime());
                visibleCustomControl(true);
                map.put(KEY_NEEDREFRESHBTN, needRefreshBtn());
                control.setData(map);
                return true;
            } catch (Exception ex) {
                logger.error(ex);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the data dimension field only when the permission dimension is "DIM_ORG", and null
     * otherwise. Callers treat an empty value as "no organization check".
     */
    private String getOrgField(MainEntityType mainType) {
        String field = null;
        PermissionControlType permCtrlType = mainType.getPermissionControlType();
        if ("DIM_ORG".equals(permCtrlType.getDimension())) {
            field = permCtrlType.getDataDimensionField();
        }
        return field;
    }

    /**
     * The argument JSON holds entityNumber and billId, where billId is itself a JSON array string
     * of longs, for example "[1,2]". Permission filtering runs only for entities with an
     * organization field and for users who are neither admin nor super users; everyone else gets
     * the list of all ids directly.
     */
    private void showBillListFromHyperlink(String billHoverJson){
        if ( kd.bos.util.StringUtils.isNotEmpty(billHoverJson)) {
            Map<String, Object> map = (Map)JSON.parseObject( billHoverJson, new TypeReference<Map<String, Object>>() {}, new Feature[0]);
            String entityNumber = String.valueOf(map.get("entityNumber"));
            String billIdJson = (String)map.get("billId");
            Set<Long> billIdSet = (Set)JSON.parseObject(billIdJson, new TypeReference<Set<Long>>() {}, new Feature[0]);
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            String numberField = "billno";
            if (mainType instanceof BasedataEntityType) {
                numberField = "number";
            }
            String orgPermField = getOrgField(mainType);
            logger.info(String.format("showBillList entityNumber : %s, numberField : %s, orgField : %s", new Object[] { entityNumber, numberField, orgPermField }));
            String pkField = mainType.getPrimaryKey().getName();
            QFilter billIdsFilter = new QFilter(pkField, "in", billIdSet);
            Set<Long> noPermissionOrgIdSet = new HashSet<Long>(4);
            List<Long> noPermissionBillIdList = new ArrayList<Long>(4);
            List<Long> hasPermissionBillIdList = new ArrayList<Long>(4);
            Long currUserId = RequestContext.get().getCurrUserId();
            // Each bill's organization is checked once and the result is memoized per organization
            // id; for example three bills in two organizations cause two checkPermission calls.
            if ((kd.bos.util.StringUtils.isNotEmpty(orgPermField) && !PermissionServiceHelper.isAdminUser(currUserId)) && !PermissionServiceHelper.isSuperUser(currUserId)) {
                DynamicObjectCollection allCol = QueryServiceHelper.query(entityNumber, pkField + "," + orgPermField, billIdsFilter.toArray());
                Map<Long, Boolean> orgAndPermissionMap = new HashMap<Long, Boolean>(allCol.size());
                for (DynamicObject dynamicObject : allCol) {
                    Long orgId = dynamicObject.getLong(orgPermField);
                    Long billPk = dynamicObject.getLong(pkField);
                    boolean hasPermission;
                    if (!orgAndPermissionMap.containsKey(orgId)) {
                        hasPermission = (PermissionServiceHelper.checkPermission(currUserId, orgId, mainType.getAppId(), entityNumber, "47150e89000000ac") > 0);
                        orgAndPermissionMap.put(orgId, hasPermission);
                    } else {
                        hasPermission = orgAndPermissionMap.get(orgId).booleanValue();
                    }
                    if (hasPermission) {
                        hasPermissionBillIdList.add(billPk);
                        continue;
                    }
                    noPermissionOrgIdSet.add(orgId);
                    noPermissionBillIdList.add(billPk);
                }
            }
            // If any organization was denied, a YesNo confirm lists the organization names one per
            // line, with the counts of organizations and of bills. billData travels as the
            // dialog's custom value so confirmCallBack can rebuild the list filter.
            if ((kd.bos.util.StringUtils.isNotEmpty(orgPermField) && !noPermissionOrgIdSet.isEmpty())) {
                Map<String, String> billData = new HashMap<String, String>(3);
                // The permitted id list is omitted when empty; confirmCallBack then falls back to
                // a pk = -1 filter.
                if (!hasPermissionBillIdList.isEmpty()){
                    billData.put("hasPermissionBillIdList", JSON.toJSONString(hasPermissionBillIdList));
                }
                billData.put("entityNumber", entityNumber);
                billData.put("pkField", pkField);
                StringBuilder noPermissionOrgName = new StringBuilder();
                QFilter orgIdFilter = new QFilter("id", "in", noPermissionOrgIdSet);
                DynamicObjectCollection orgCollection = QueryServiceHelper.query("bos_org", "name", orgIdFilter.toArray());
                for (DynamicObject org : orgCollection) {
                    noPermissionOrgName.append(org.get("name")).append("\r\n");
                }
                String message = String.format(ResManager.loadKDString("您没有以下%1$d个组织的%2$d张单据的查询权限，请确定是否继续查看有权限的单据。", "IDIFloatLayerFormPlugin_9", "data-idi-formplugin", new Object[0]), new Object[] { Integer.valueOf(noPermissionOrgIdSet.size()), Integer.valueOf(noPermissionBillIdList.size()) });
                this.getView().showConfirm(message, noPermissionOrgName.toString(),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("showBillList", this), null,
                        JSON.toJSONString(billData));
            }else{
                // No denial found (or no check made): the standard list opens in a new main tab,
                // filtered to all requested ids.
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId(entityNumber);
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setFormId("bos_list");
                listShowParameter.setShowTitle(false);
                listShowParameter.getListFilterParameter().setFilter(billIdsFilter);
                this.getView().showForm(listShowParameter);
            }
        }
    }
    /**
     * Acts only on the showBillList callback when Yes was chosen. It restores entityNumber,
     * pkField and the permitted ids from the custom value; without permitted ids the filter
     * becomes pk = -1.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ("showBillList".equals(e.getCallBackId())) {
            MessageBoxResult result = e.getResult();
            if (MessageBoxResult.Yes.getValue() == result.getValue()){
                String billDataJson = e.getCustomVaule();
                if (kd.bos.util.StringUtils.isNotEmpty(billDataJson)) {
                    Map<String, String> billDataMap = (Map)JSON.parseObject(billDataJson, new TypeReference<Map<String, String>>() {}, new Feature[0]);
                    String pkField = billDataMap.get("pkField");
                    String hasPermissionBillIdListJson = billDataMap.get("hasPermissionBillIdList");
                    QFilter billIdsFilter;
                    if (kd.bos.util.StringUtils.isNotEmpty(hasPermissionBillIdListJson)) {
                        List<Long> hasPermissionBillIdList = (List)JSON.parseObject(hasPermissionBillIdListJson, new TypeReference<List<Long>>() {}, new Feature[0]);
                        billIdsFilter = new QFilter(pkField, "in", hasPermissionBillIdList);
                    } else {
                        billIdsFilter = new QFilter(pkField, "=", Long.valueOf(-1L));
                    }
                    ListShowParameter listShowParameter = new ListShowParameter();
                    listShowParameter.setBillFormId(billDataMap.get("entityNumber"));
                    listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    listShowParameter.setFormId("bos_list");
                    listShowParameter.setShowTitle(false);
                    listShowParameter.getListFilterParameter().setFilter(billIdsFilter);
                    this.getView().showForm(listShowParameter);
                }
            }
        }
    }

    /**
     * Outside the "wfforpc" scene the inherited page id is used. In that scene the cached
     * billPageId is returned with spaces replaced by "+", for example "ab c" becomes "ab+c"; a
     * blank value is returned unchanged.
     */
    @Override
    public String getBillPageId() {
        if(!"wfforpc".equals(this.getPageCache().get("schemescene"))){
            return super.getBillPageId();
        }
        String sourceBillPageId = this.getPageCache().get("billPageId");
        if(StringUtils.isNotBlank(sourceBillPageId)){
            return sourceBillPageId.replaceAll(" ","+");
        }
        return sourceBillPageId;
    }

    /**
     * 是否需要附件AI抽取，子类按需覆盖
     * @return 内置false
     */
    protected boolean needExeAiAttachment(){
        // Read through achieveCustomParamMap. When true, the service calls in updateData and
        // customEvent gain the parameter map as an extra trailing argument.
        return false;
    };

    /**
     * Resolves the entity metadata by number, then converts like the MainEntityType overload.
     */
    protected Object castId(String entityNum, Object pkValue) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNum);
        return castId(mainType, pkValue);
    }

    /**
     * Converts to Long for long or Long keys and to String for String keys; for example "1001"
     * becomes 1001L for a long key. Other key types pass through unchanged. pkValue must be
     * non-null because toString is called on it.
     */
    protected Object castId(MainEntityType mainType, Object pkValue) {
        Class<?> primaryKeyType = mainType.getPrimaryKey().getPropertyType();
        Object pk = pkValue;
        if(long.class == primaryKeyType || Long.class == primaryKeyType){
            pk = Long.valueOf(pkValue.toString());
        }else if(String.class == primaryKeyType){
            pk = pkValue.toString();
        }
        return pk;
    }

    /**
     * Copied into every map pushed by processResult, processResultByWorkFlow and the
     * parallelResult branch; subclasses can return false.
     */
    protected boolean needRefreshBtn(){
        return true;
    }
    /**
     * Builds a new map on each call holding the attachment flag. updateData adds
     * needRefreshAiResult to it. Subclasses can override it to add entries, and those entries
     * reach the service only when the flag is true.
     */
    protected  Map<String,Object> achieveCustomParamMap(){
        // 该特性代表开启附件AI抽取
        Boolean needExeAiAttachment = needExeAiAttachment();
        Map<String,Object> paramMap = new HashMap<>(3);
        paramMap.put(KEY_NEEDAIATTACHMENT, needExeAiAttachment);
        return paramMap;
    }
}
