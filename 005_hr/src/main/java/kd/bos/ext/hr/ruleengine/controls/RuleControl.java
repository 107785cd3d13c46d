/*
 * Wraps a client-side rule editor control. Most of its settings are stored in the form's page
 * cache, so they survive between server requests, and they are pushed to the browser through the
 * client view proxy. Data updates to the front end only go out once bindData has sent the initial
 * payload and set the inited flag. Pickers for parameters and targets open as modal lists. Their
 * results come back through closedCallBack, which reads the action id to find the row and the
 * control it belongs to.
 */
package kd.bos.ext.hr.ruleengine.controls;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.hr.customcontrol.IHRCustomControl;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.FormatUtil;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;

/**
 * @description: 封装客户端控件
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class RuleControl extends Control implements ICloseCallBack, IRule, IHRCustomControl {

    // Each field holds the value last set on this instance. The matching getter returns the
    // page-cache copy first and falls back to the field only when the cache has nothing.
    String bizApp;

    String scene;
    Boolean hideButton = Boolean.FALSE;
    // Fallback row count, used when no value is cached.
    Integer defaultRows = 1;
    Boolean showDeleteOnlyOneRow = Boolean.FALSE;
    Boolean showMoreSceneParams = Boolean.FALSE;

    // Sets only the field and skips the page cache, so getScene still returns any scene that was
    // cached earlier.
    public void setSceneNoParam(String scene) {
        this.scene = scene;
    }

    /**
     * 获取数据并绑定(客户端显示)
     */
    @Override
    public abstract void bindData(BindingContext bindingContext);

    public abstract RuleValidateInfo validate();

    // Delegates to the overload that opens the parameter picker. Its callback name is matched
    // again in closedCallBack.
    public void openParamF7(LinkedHashMap<String, Object> argsJson) {
        openParamF7(this, argsJson, "openConditionParamF7CallBack");
    }

    public void openTargetF7(LinkedHashMap<String, Object> argsJson) {
        IFormView formView = this.getView();
        String index = argsJson.get("index").toString();
        // A target can only be picked once a parameter type is known, because that type filters
        // the target list. Without one, the user sees a tip and nothing opens.
        if (null == argsJson.get("paramType")) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择参数。", "RuleControl_0", "bos-ext-hr", new Object[0]));
            return;
        }
        String paramType = argsJson.get("paramType").toString();
        String targetType = argsJson.get("targetType").toString();
        // The scene must be a numeric string; otherwise parsing throws a NumberFormatException
        // before the list opens.
        Long sceneId = Long.parseLong(this.getScene());
        String bizAppId = this.getBizApp();
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(
                "brm_target", false, 0, true);
        // The action id carries the control key, the callback name and the row index, which
        // closedCallBack splits apart again.
        listShowParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), FormatUtil.getActionId(this.getKey(), "openConditionTargetF7CallBack", index)));//子列表设置回调参数
        // Only targets in this scene are listed, with enable "1", status "C" and a return type
        // equal to the parameter type.
        QFilter sceneFilter = new QFilter("scene", "=", sceneId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter returnTypeFilter = new QFilter("returntype", "=", paramType);
        List<QFilter> qFilters = Lists.newArrayList(sceneFilter, enableFilter, statusFilter, returnTypeFilter);
        // A targetType of "all" drops the target-type-group filter, so every group is listed.
        if (!"all".equals(targetType)) {
            QFilter targetTypeFilter = new QFilter("targettypegroup", "=", targetType);
            qFilters.add(targetTypeFilter);
        }
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        //设置弹出方式为模态窗口
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setCustomParam("scene", sceneId);
        listShowParameter.setCustomParam("bizApp", bizAppId);
        listShowParameter.setCustomParam("targettypegroup", targetType);
        listShowParameter.setCustomParam("returntype", paramType);
        listShowParameter.setShowTitle(false);
        listShowParameter.setHasRight(true);
        formView.showForm(listShowParameter);
    }

    // Turns the picked target into a map with idList, nameList and index, which updateParamValue
    // then sends back to the row.
    public Map getTargetF7CallBack(String index, ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedCol = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        // A picker closed without a selection returns null.
        if (null == selectedCol) {
            return null;
        }
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(32);
        // Only the first selected row is used.
        ListSelectedRow select = selectedCol.get(0);
        String targetKey = FormatUtil.getTargetMapKey(select.getPrimaryKeyValue().toString());
        resultMap.put("idList", targetKey);
        resultMap.put("nameList", select.getName());
        resultMap.put("index", index);
        return resultMap;
    }

    /**
     * 使用控件时，需要重写该方法
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id is split on dots. Part 0 is the control key, part 1 is the callback name
        // and part 2 is the row index, so at least three parts are expected. Any other callback
        // name is ignored.
        String[] params = closedCallBackEvent.getActionId().split("\\.");
        if (params[1].equals("openConditionParamF7CallBack")) {
            this.updateParamValue(params[0], getF7CallBack(params[2], closedCallBackEvent), closedCallBackEvent);
        } else if (params[1].equals("openConditionTargetF7CallBack")) {
            this.updateParamValue(params[0], getTargetF7CallBack(params[2], closedCallBackEvent), closedCallBackEvent);
        }
    }

    /**
     * 用于动态主体根据主体获取参数
     *
     * @param argsJson
     */
    public void getMoreData(LinkedHashMap<String, String> argsJson) {
        // Loads the child parameters of a dynamic parameter, identified by its dotted number, and
        // sends them to the client row given by lineNum.
        String dyParamNumber = argsJson.get("number");
        String dyParamName = argsJson.get("name");
        String lineNum = argsJson.get("lineNum");
        Map<String, String> rootMap = Maps.newHashMapWithExpectedSize(2);
        // Without a number, nothing is sent to the client.
        if (StringUtils.isEmpty(dyParamNumber)) {
            return;
        }
        String[] numberSp = dyParamNumber.split("\\.");
        // With three or four parts, part 1 names the entity and part 2 the field. Children come
        // only from a basedata or multi-basedata field, using its referenced entity. A fourth part
        // is left out of the path prefix.
        if (numberSp.length == 3 || numberSp.length == 4) {
            String entityNumber = numberSp[1];
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            String fieldNumber = numberSp[2];
            IDataEntityProperty property = dataEntityType.getAllFields().get(fieldNumber);
            String baseEntityId = null;
            if (property instanceof BasedataProp) {
                baseEntityId = ((BasedataProp) property).getBaseEntityId();
            } else if (property instanceof MulBasedataProp) {
                baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
            }
            // If the field is not basedata, rootMap stays empty, but the update is still sent.
            if (!StringUtils.isEmpty(baseEntityId)) {
                MainEntityType subEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                List<Map<String, String>> maps = ParamsUtil.initParamAndType(subEntityType, dyParamName,
                        numberSp[0] + "." + numberSp[1] + "." + numberSp[2], "",
                        dataEntityType.getProperty(fieldNumber));
                rootMap.put("text", dyParamName);
                rootMap.put("children", SerializationUtils.toJsonString(maps));
            }
        } else if (numberSp.length == 2) {
            String paramNum = numberSp[0];
            String entityNumber = numberSp[1];
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            List<Map<String, String>> maps = ParamsUtil.initParamAndType(dataEntityType, dyParamName, paramNum, "",
                    null);
            rootMap.put("text", dyParamName);
            rootMap.put("children", SerializationUtils.toJsonString(maps));
        }
        // Any other part count also sends an empty rootMap.
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(2);
        data.put("getMoreData", rootMap);
        data.put("lineNum", lineNum);
        this.updateControlData(data);
    }

    /**
     * 更新控件数据
     *
     * @param data
     */
    protected void updateControlData(Map<String, Object> data) {
        updateControlData(getKey(), data);
    }

    /**
     * 更新控件的一个值
     *
     * @param key
     * @param value
     */
    protected void updateControlData(String key, Object value) {
        updateControlData(getKey(), key, value);
    }

    /**
     * 更新控件的一个值(指定控件入口参数，用于本地客户端控件获取这个更新的值)
     *
     * @param controlKey 更新的控件
     * @param key
     * @param value
     */
    protected void updateControlData(String controlKey, String key, Object value) {
        // Wraps a single key and value in a map so it follows the same guarded path as a full
        // update.
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(2);
        data.put(key, value);
        updateControlData(controlKey, data);
    }

    /**
     * 指定控件入口参数，用于本地客户端控件获取这个更新的值
     *
     * @param data
     */
    protected void updateControlData(String controlKey, Map<String, Object> data) {
        // Before init, updates are dropped rather than queued. That is why bindData sends its
        // payload through updateControlDataOnInit.
        if (getInited()) {//表单控件初始化完成后才能调用更新
            this.clientViewProxy.invokeControlMethod(controlKey, "updateData", new Object[]{data}); //向更新前端控件中的数据
        }
    }

    /**
     * 更新控件数据。控件和服务端交互使用
     *
     * @param data
     */
    public void setData(Map<String, Object> data) {
        updateControlData(data);
    }

    // Skips the inited check, because it is used to send the first payload before the flag is set.
    protected void updateControlDataOnInit(Map<String, Object> data) {
        this.clientViewProxy.invokeControlMethod(getKey(), "updateData", new Object[]{data});
    }

    @KSMethod()
    @SimplePropertyAttribute(name = "bizApp")
    public String getBizApp() {
        // The default passed in is the field value. The cache key is derived from this method's
        // name, as explained in set.
        return get(bizApp);
    }

    public void setBizApp(String bizApp) {
        this.bizApp = bizApp;
        set(bizApp);
    }

    @KSMethod()
    @SimplePropertyAttribute(name = "scene")
    public String getScene() {
        return get(scene);
    }

    public void setScene(String scene) {
        this.scene = scene;
        set(scene);
    }

    @KSMethod()
    @SimplePropertyAttribute(name = "hideButton")
    public Boolean getHideButton() {
        // The cached value is a string such as "true", parsed back to a Boolean.
        return Boolean.parseBoolean(get(hideButton.toString()));
    }

    public void setHideButton(Boolean hideButton) {
        this.hideButton = hideButton;
        set(hideButton.toString());
    }

    @KSMethod()
    @SimplePropertyAttribute(name = "hrDefaultRows")
    public Integer getDefaultRows() {
        // Parsed from the cached string; a cached value that is not an integer throws a
        // NumberFormatException.
        return Integer.parseInt(get(defaultRows.toString()));
    }

    public void setDefaultRows(Integer defaultRows) {
        this.defaultRows = defaultRows;
        set(defaultRows.toString());
    }

    @KSMethod()
    @SimplePropertyAttribute(name = "showDeleteOnlyOneRow")
    public Boolean getShowDeleteOnlyOneRow() {
        return Boolean.parseBoolean(get(showDeleteOnlyOneRow.toString()));
    }

    @KSMethod()
    @SimplePropertyAttribute(name = "showMoreSceneParams")
    public Boolean getShowMoreSceneParams() {
        return Boolean.parseBoolean(get(showMoreSceneParams.toString()));
    }

    public void setShowMoreSceneParams(Boolean showMoreSceneParams) {
        this.showMoreSceneParams = showMoreSceneParams;
        set(showMoreSceneParams.toString());
    }

    public void setShowDeleteOnlyOneRow(Boolean showDeleteOnlyOneRow) {
        this.showDeleteOnlyOneRow = showDeleteOnlyOneRow;
        set(showDeleteOnlyOneRow.toString());
    }

    // Defaults to true when nothing is cached. Subclasses may override this.
    public Boolean getContainTarget() {
        return Boolean.parseBoolean(get("true"));
    }

    public void setContainTarget(Boolean containTarget) {
        set(containTarget.toString());
    }

    public String getValue() {
        return get(null);
    }

    public void setValue(String value) {
        set(value);
    }

    // An empty value clears the control instead of storing it.
    public void setValueAndUpdateControl(String value) {
        if (StringUtils.isEmpty(value)) {
            this.clear();
        } else {
            setValue(value);
            updateControlData("value", value);
        }
    }

    // Sends the picker result to the control named in the action id, through the proxy of the view
    // carried by the closing event. This path does not check the inited flag.
    public void updateParamValue(String controlKey, Object paramValue, ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(2);
        data.put("paramValue", paramValue);
        IClientViewProxy clientViewProxy = closedCallBackEvent.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(controlKey, "updateData", new Object[]{data});
    }

    /**
     * 设置页面状态
     *
     * @param pageState
     */
    public void setPageState(String pageState) {
        updateControlData("pageState", pageState);
    }

    public void setDate(String date) {
        updateControlData("date", date);
    }

    // Stays false until bindData calls setInited, and until then it blocks updateControlData.
    public Boolean getInited() {
        return Boolean.parseBoolean(get("false"));
    }

    public void setInited(Boolean init) {
        set(init.toString());
    }

    // The cache key is the control key, an underscore and the caller's method name minus its first
    // three letters. Stack frame 2 is the method that called set or get. For example, setBizApp on
    // control "rule1" writes "rule1_BizApp", and getBizApp reads the same key. Because of this,
    // set and get must be called directly from a method named with a three-letter prefix. With no
    // view, nothing is stored.
    public void set(String value) {
        if (this.getView() != null) {
            this.getView().getPageCache().put(this.getKey() + "_" + Thread.currentThread().getStackTrace()[2].getMethodName().substring(3), value);
        }
    }

    public String get(String value) {
        if (this.getView() != null) {
            // Same key rule as set, taken from the calling getter's name.
            String valueCache = this.getView().getPageCache().get(this.getKey() + "_" + Thread.currentThread().getStackTrace()[2].getMethodName().substring(3));
            // An empty cached string counts as unset, so the default is returned.
            if (StringUtils.isNotEmpty(valueCache)) {
                return valueCache;
            }
        }
        return value;
    }

    @Override
    public void clear() {
        // Empties the stored value and tells the client to clear.
        this.setValue("");
        updateControlData("clear", Boolean.TRUE);
    }

    @Override
    public void clearAll() {
        this.setValue("");
        this.updateControlData("clearAll", Boolean.TRUE);
    }

    // Falls back to the yyyy-MM-dd pattern when no format is given. The format is cached and
    // applied as the mask of the ruledate control, and then the date field is shown.
    public void setDateFormat(LinkedHashMap<String, Object> argsJson) {
        String dateFormat = (String) argsJson.get("dateFormat");
        if (StringUtils.isEmpty(dateFormat)) {
            dateFormat = "yyyy-MM-dd";
        }
        this.getView().getPageCache().put("ruleDateFormat", dateFormat);
        this.updateRuleDateFormat(dateFormat);
        updateControlData("showDate", Boolean.TRUE);
    }

    protected void updateRuleDateFormat(String dateFormat) {
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(4);
        Map<String, Object> itemMap = Maps.newHashMapWithExpectedSize(4);
        paramMap.put("mask", dateFormat);
        itemMap.put("item", paramMap);
        this.getView().updateControlMetadata("ruledate", itemMap);
    }

    @Override
    public void setFormStatus(int status) {
        // A locked status makes the control read-only (VIEW); any other status lets it be edited
        // (EDIT).
        if (isLock(status, this.getLock())) {
            setPageState("VIEW");
        } else {
            setPageState("EDIT");
        }
    }
}
