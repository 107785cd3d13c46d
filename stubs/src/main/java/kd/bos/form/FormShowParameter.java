// Stand-in for the host platform: what a form is opened with (form id, page, caption, open style, callback, custom params); recorded when shown.
package kd.bos.form;

import kd.bos.bill.OperationStatus;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId, formName, caption, pageId, parentPageId, rootPageId, appId;
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private boolean showTitle = true;
    private String parentFormId;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private OperationStatus status = OperationStatus.ADDNEW;
    private boolean hasRight;

    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId((String) map.get("formId"));
        return p;
    }

    public static String toJsonString(FormShowParameter p) {
        return JSON.toJSONString(p.describe());
    }

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getFormName() { return formName; }
    public void setFormName(String formName) { this.formName = formName; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public String getParentPageId() { return parentPageId; }
    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }
    public String getRootPageId() { return rootPageId; }
    public void setRootPageId(String rootPageId) { this.rootPageId = rootPageId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public OpenStyle getOpenStyle() { return openStyle; }
    private final java.util.List<String> custPlugins = new java.util.ArrayList<>();
    /** Plug-ins the caller attaches to the opened form. */
    public void addCustPlugin(String className) { custPlugins.add(className); }
    public java.util.List<String> getCustPlugins() { return custPlugins; }
    public boolean isShowTitle() { return showTitle; }
    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }
    public String getParentFormId() { return parentFormId; }
    public void setParentFormId(String parentFormId) { this.parentFormId = parentFormId; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
    public Map<String, Object> getCustomParams() { return customParams; }
    public void setCustomParams(Map<String, Object> customParams) { this.customParams = customParams; }
    public void setCustomParam(String key, Object value) { customParams.put(key, value); }
    public <T> T getCustomParam(String key) { return (T) customParams.get(key); }

    /** The form's configuration from the scenario's "forms" section, or an empty one. */
    public OperationStatus getStatus() { return status; }
    public void setStatus(OperationStatus status) { this.status = status; }
    public boolean isHasRight() { return hasRight; }
    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }

    public FormConfig getFormConfig() {
        if (formConfig != null) {
            return formConfig;
        }
        FormConfig c = FormMetadataCache.getFormConfig(formId);
        if (c == null) {
            c = new FormConfig();
            c.setModelType("");
        }
        return c;
    }

    /** What the journal shows of this parameter. */
    public Map<String, Object> describe() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("formId", formId);
        if (pageId != null) m.put("pageId", pageId);
        if (caption != null) m.put("caption", caption);
        if (appId != null) m.put("appId", appId);
        if (openStyle.getShowType() != null) m.put("showType", openStyle.getShowType().name());
        if (openStyle.getTargetKey() != null) m.put("targetKey", openStyle.getTargetKey());
        if (openStyle.getCustParam() != null) m.put("style", openStyle.getCustParam());
        if (closeCallBack != null) m.put("callBack", closeCallBack.getActionId());
        if (formConfig != null) m.put("size", formConfig.getWidth() + "x" + formConfig.getHeight());
        if (status != OperationStatus.ADDNEW) m.put("status", status);
        m.put("customParams", customParams);
        return m;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(describe());
    }

    private FormConfig formConfig;

    public void setFormConfig(FormConfig formConfig) { this.formConfig = formConfig; }
}
