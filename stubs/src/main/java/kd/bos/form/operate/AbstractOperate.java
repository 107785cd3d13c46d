// Stand-in for the host platform: base of form-side operations (key, view, option, runtime parameters) built from the registered opMeta.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

/**
 * Holds an operation's metadata map, view, option and runtime parameters, and its getters fall
 * back in order: first a value set on the object, then the opMeta entry where one is read, then
 * the view's value, or the operation key for type and name.
 */
public abstract class AbstractOperate {
    protected Map<String, Object> opMeta = new HashMap<>();
    private IFormView view;
    private OperateOption option = OperateOption.create();
    private final Map<String, Object> parameter = new HashMap<>();

    public void initialize(Map<String, Object> opMeta) {
        this.opMeta = opMeta;
    }

    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    public OperateOption getOption() { return option; }
    public void setOption(OperateOption option) { this.option = option; }
    /** Runtime parameters of this run (e.g. sourceName after a confirmation). */
    public Map<String, Object> getParameter() { return parameter; }
    public String getOperateKey() { return (String) opMeta.get("key"); }
    /** The operation type (the registered "type", else the key). */
    public String getType() { return type != null ? type : opMeta.get("type") == null ? getOperateKey() : (String) opMeta.get("type"); }
    public void setOperateKey(String key) { opMeta.put("key", key); }

    public LocaleString getOperateName() {
        Object name = opMeta.get("name");
        return new LocaleString(name == null ? getOperateKey() : name.toString());
    }

    public String getEntityId() { return entityId != null ? entityId : view == null ? null : view.getEntityId(); }

    public String getPermissionEntityId() {
        Object p = permissionEntityId != null ? permissionEntityId : opMeta.get("permissionEntityId");
        return p == null ? getEntityId() : p.toString();
    }

    public boolean needSelectData() {
        return true;
    }

    private String pageId;
    private String type;
    private String entityId;
    private String permissionEntityId;

    public String getPageId() { return pageId != null ? pageId : view == null ? null : view.getPageId(); }
    public void setPageId(String pageId) { this.pageId = pageId; }
    /** The operation's type (save, submit, ...): the registered "type", else its key. */
    public void setType(String type) { this.type = type; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public void setPermissionEntityId(String permissionEntityId) { this.permissionEntityId = permissionEntityId; }
    public void setParameter(Map<String, Object> parameter) { this.parameter.clear(); this.parameter.putAll(parameter); }
}
