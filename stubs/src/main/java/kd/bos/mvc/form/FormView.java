// Stand-in for the host platform: the form view: opens with the plug-in events in the host's order, fires propertyChanged, clicks, operations and callbacks, and journals what it shows.
package kd.bos.mvc.form;

import kd.bos.form.MessageTypes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.IPageCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormSteps;
import kd.bos.standin.Scenario;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.mvc.PageCache;
import kd.bos.standin.Journal;
import kd.bos.dataentity.entity.DynamicObject;

public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();
    private static final AtomicInteger SEQ = new AtomicInteger();

    protected FormShowParameter showParameter = new FormShowParameter();
    protected String entityId;
    protected IDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected final Map<String, Map<String, Object>> operates = new HashMap<>();
    protected IFormView parentView, mainView;
    protected final PageCache pageCache = new PageCache();
    protected final List<String> records = Collections.synchronizedList(new ArrayList<>());
    protected final List<FormShowParameter> shownForms = Collections.synchronizedList(new ArrayList<>());
    protected ConfirmCallBackListener pendingConfirm;
    protected MessageBoxOptions pendingOptions;
    protected String pendingCustomValue;
    protected final Map<String, List<String>> containers = new LinkedHashMap<>();
    protected boolean creatingData;
    protected String openCancelMessage;
    protected Object returnData;
    protected boolean closed;

    /** The open view of that page id, or null. */
    public static FormView page(String pageId) { return pageId == null ? null : PAGES.get(pageId); }

    /** Forgets every page (a new form step). */
    public static void resetPages() { PAGES.clear(); }
    /** Page ids count from page1 again (a new scenario). */
    public static void resetSequence() { SEQ.set(0); }


    public void initialize(FormShowParameter parameter, String entityId, IDataModel model) {
        this.showParameter = parameter;
        this.entityId = entityId;
        this.model = model;
        if (parameter.getPageId() == null) parameter.setPageId("page" + SEQ.incrementAndGet());
        PAGES.put(parameter.getPageId(), this);
        if (model instanceof AbstractFormDataModel) {
            ((AbstractFormDataModel) model).setChangeListener(e -> { if (!creatingData) plugins.forEach(p -> p.propertyChanged(e)); });
        }
    }

    public void addPlugin(AbstractFormPlugin plugin) { plugin.setView(this); plugins.add(plugin); }
    public List<AbstractFormPlugin> getPlugins() { return plugins; }
    public void putControl(String key, Control control) { control.setKey(key); control.setView(this); controls.put(key, control); }
    public void registerOperate(String key, Map<String, Object> spec) { operates.put(key, spec); }
    public void setParentView(IFormView parentView) { this.parentView = parentView; }
    public void setMainView(IFormView mainView) { this.mainView = mainView; }
    /** What this view showed, in order. */
    public List<FormShowParameter> getShownForms() { return shownForms; }
    public Object getReturnData() { return returnData; }

    /** Puts controls into a container of the control tree (container key -> child keys). */
    public void putContainer(String key, List<String> children) { containers.put(key, children); }
    /** The message a plug-in cancelled the opening with (null when the form opened). */
    public String getOpenCancelMessage() { return openCancelMessage; }

    /**
     * Opens the form: the plug-ins' events in the host's order (a list has no data events); an editor hook runs after the data is
     * created or loaded. preOpenForm may cancel the opening; values set while new data is created fire no propertyChanged.
     */
    public void open(boolean newData, Runnable afterData) {
        EventObject e = new EventObject(this);
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, showParameter);
        for (AbstractFormPlugin p : plugins) {
            p.preOpenForm(pre);
            if (pre.isCancel()) {
                openCancelMessage = pre.getCancelMessage() == null ? "" : pre.getCancelMessage();
                record("form", "open cancelled: " + openCancelMessage);
                return;
            }
        }
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        creatingData = newData;
        try {
            // A list has no data events, unless its form has a model of its own (a list form with entries).
            boolean data = !(this instanceof IListView) || (model != null && model.getDataEntity() != null);
            if (data) plugins.forEach(p -> { if (newData) p.afterCreateNewData(e); else p.afterLoadData(e); });
        } finally {
            creatingData = false;
        }
        if (afterData != null) afterData.run();
        plugins.forEach(p -> p.beforeBindData(e));
        // The controls bind to the data as the form shows it.
        BindingContext binding = new BindingContext(model == null ? null : model.getDataEntity());
        new ArrayList<>(controls.values()).forEach(c -> c.bindData(binding));
        plugins.forEach(p -> p.afterBindData(e));
    }

    protected void record(String kind, String text) {
        records.add(kind + ": " + text);
        Journal.add(kind, text);
    }

    @Override public IDataModel getModel() { return model; }
    @Override public FormShowParameter getFormShowParameter() { return showParameter; }
    @Override public String getPageId() { return showParameter.getPageId(); }
    @Override public String getEntityId() { return entityId; }
    /** A control of the form; for a key the form lacks the plug-ins are asked (onGetControl). */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null && key != null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            plugins.forEach(p -> p.onGetControl(args));
            c = args.getControl();
        }
        return (T) c;
    }

    /** The control tree: the scenario's containers with their controls, then the other controls. */
    public FormRoot getRootControl() {
        FormRoot root = new FormRoot();
        root.setKey("root");
        List<String> placed = new ArrayList<>();
        containers.forEach((k, children) -> {
            Container c = controls.get(k) instanceof Container ? (Container) controls.get(k) : new Container();
            c.setKey(k);
            c.getItems().clear();
            for (String child : children) {
                Control item = controls.get(child);
                if (item == null) putControl(child, item = new Control());
                c.getItems().add(item);
                placed.add(child);
            }
            root.getItems().add(c);
            placed.add(k);
        });
        controls.forEach((k, c) -> { if (!placed.contains(k)) root.getItems().add(c); });
        return root;
    }
    @Override public IFormView getParentView() { return parentView; }
    @Override public IFormView getMainView() { return mainView; }
    @Override public IFormView getViewNoPlugin(String pageId) { return pageId == null ? null : PAGES.get(pageId); }
    @Override public IPageCache getPageCache() { return pageCache; }
    @Override public void activate() { record("form", "activate " + getPageId()); }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getPageId() == null) parameter.setPageId("page" + SEQ.incrementAndGet());
        parameter.setParentPageId(getPageId());
        parameter.setRootPageId(showParameter.getRootPageId() == null ? getPageId() : showParameter.getRootPageId());
        shownForms.add(parameter);
        // Custom params reach the opened form as the host hands them on: through JSON.
        parameter.setCustomParams(JSON.parseObject(JSON.toJSONString(parameter.getCustomParams()), com.alibaba.fastjson.parser.Feature.OrderedField));
        record("form", "show " + parameter);
        boolean list = parameter instanceof ListShowParameter;
        FormView child = list ? new ListView() : new FormView();
        String entity = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormConfig().getEntityTypeId();
        // A list form with a model of its own (the form's "entityTypeId" in "forms") gets new data of it.
        String modelEntity = list ? parameter.getFormConfig().getEntityTypeId() : entity;
        MainEntityType type = modelEntity == null || !DataStore.hasType(modelEntity) ? null : EntityMetadataCache.getDataEntityType(modelEntity);
        JSONObject formSpec = Scenario.section("forms").getJSONObject(parameter.getFormId());
        DynamicObject childData = type == null ? null : BusinessDataServiceHelper.newDynamicObject(modelEntity);
        // "data": what the opened form's own plug-ins (the host's) fill in, such as a mapping page's rows.
        if (childData != null && formSpec != null && formSpec.getJSONObject("data") != null) FormSteps.fill(type, childData, formSpec.getJSONObject("data"));
        child.initialize(parameter, entity, new FormDataModel(type, childData));
        child.setParentView(this);
        // The opened form's controls: the "controls" of its entry in the scenario's "forms".
        if (formSpec != null && formSpec.getJSONObject("controls") != null) FormSteps.addControls(child, formSpec.getJSONObject("controls"));
        // A plug-in of the project that the caller attached (addCustPlugin) runs in the opened form; others are the host's.
        for (String plugin : parameter.getCustPlugins()) {
            try {
                child.addPlugin((AbstractFormPlugin) Class.forName(plugin).getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!child.getPlugins().isEmpty()) child.open(true, null);
    }


    @Override public IFormView getView(String pageId) { return getViewNoPlugin(pageId); }
    @Override public void sendFormAction(IFormView view) { record("form", "send form action " + (view == null ? null : view.getPageId())); }
    @Override public void showSuccessNotification(String msg, Integer millis) { showSuccessNotification(msg); }
    @Override public void showTipNotification(String msg, Integer millis) { showTipNotification(msg); }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        showConfirm(msg, detail, options, confirmTypes, listener, btnNames, null);
    }

    @Override public void showMessage(String msg) { record("message", msg); }
    @Override public void showErrorNotification(String msg) { record("notification", "error " + msg); }
    @Override public void showTipNotification(String msg) { record("notification", "tip " + msg); }
    @Override public void showSuccessNotification(String msg) { record("notification", "success " + msg); }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        showConfirm(msg + (detail == null || detail.isEmpty() ? "" : " (detail: " + detail.trim().replace("\r\n", "; ") + ")"),
                options, confirmTypes, listener);
        pendingCustomValue = customValue;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        record("visible", String.join(",", keys) + "=" + visible);
    }

    /** The page's services: the page cache, and a client proxy that journals what it is asked to send to the client. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type.isInstance(pageCache)) return type.cast(pageCache);
        if (type == FormViewPluginProxy.class) return (T) new FormViewPluginProxy(this);
        if (type != IClientViewProxy.class) return null;
        return (T) new ClientViewProxy(this);
    }

    @Override public void openUrl(String url) { record("url", url); }
    @Override public void updateControlMetadata(String key, Map<String, Object> config) { record("metadata", key + " " + JSON.toJSONString(config)); }

    /** A client control raised an event: every plug-in hears it. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        plugins.forEach(p -> p.customEvent(e));
    }

    /** The page is released (closed for good). */
    public void release() {
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.pageRelease(e));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        pendingOptions = options;
        pendingCustomValue = null;
        record("confirm", msg + " [" + options + ", " + confirmTypes + ", " + (listener == null ? "" : listener.getCallBackId()) + "]");
    }

    @Override public void showOperationResult(OperationResult result) { showOperationResult(result, null); }
    @Override public void showOperationResult(OperationResult result, String operateName) { record("result", (operateName == null ? "" : operateName + " ") + result); }
    @Override public void executeClientCommand(String command, Object... args) { record("client", command + " " + JSON.toJSONString(args)); }
    @Override public void updateView() { record("form", "updateView"); }
    @Override public void updateView(String key) { record("form", "updateView " + key); }
    @Override public OperationResult invokeOperation(String operateKey) { return invokeOperation(operateKey, null); }
    @Override public OperationResult invokeOperation(String operateKey, OperateOption option) { return runOperate(operateKey, option, null); }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record("form", "return to parent " + (data instanceof String ? data : JSON.toJSONString(data)));
    }

    /** Closes the form; a parent that opened it with a callback gets the returned data. */
    @Override
    public void close() {
        // The plug-ins hear the form is closing first (they may still return data to the parent).
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(before));
        closed = true;
        record("form", "close " + showParameter.getFormId());
        CloseCallBack cb = showParameter.getCloseCallBack();
        if (cb != null && parentView instanceof FormView) ((FormView) parentView).fireClosedCallBack(cb, returnData);
    }

    /** Runs the form-side operation registered for the key (or the default one) through the host's flow. */
    public OperationResult runOperate(String key, OperateOption option, Map<String, Object> runParameters) {
        Map<String, Object> spec = operates.getOrDefault(key, new HashMap<>());
        FormOperate op;
        try {
            op = spec.get("class") == null ? new DefaultDynamicFormOperate()
                    : (FormOperate) Class.forName((String) spec.get("class")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Object> opMeta = new HashMap<>(spec);
        opMeta.remove("class");
        opMeta.put("key", key);
        if (opMeta.get("parameter") instanceof Map) opMeta.put("parameter", new HashMap<>((Map<?, ?>) opMeta.get("parameter")));
        op.initialize(opMeta);
        op.setView(this);
        if (option != null) op.setOption(option);
        if (runParameters != null) op.getParameter().putAll(runParameters);
        record("operate", key + " " + op.getClass().getName());
        return op.invokeOperate();
    }

    public void fireBeforeDoOperation(BeforeDoOperationEventArgs args) {
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(args);
            if (args.isCancel()) return;
        }
    }

    public void fireAfterDoOperation(AfterDoOperationEventArgs args) { plugins.forEach(p -> p.afterDoOperation(args)); }

    /** A child form closed: its callback's plug-in (all plug-ins when none is named) gets the data; an F7 list sets the field. */
    public void fireClosedCallBack(CloseCallBack cb, Object data) {
        if (cb != null && cb.getPlugin() instanceof BasedataEdit) {
            if (data != null) model.setValue(((BasedataEdit) cb.getPlugin()).getFieldKey(), data);
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb == null ? null : cb.getActionId(), data);
        Control target = cb == null || !(cb.getPlugin() instanceof String) ? null : controlOf((String) cb.getPlugin(), cb.getActionId());
        Object owner = target != null ? target : cb == null ? null : cb.getPlugin();
        if (owner instanceof String) owner = callBackOwner((String) owner);
        if (owner instanceof ICloseCallBack && !(owner instanceof AbstractFormPlugin)) ((ICloseCallBack) owner).closedCallBack(e);
        else if (cb != null && cb.getPlugin() instanceof AbstractFormPlugin) ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(e);
        else plugins.forEach(p -> p.closedCallBack(e));
    }

    /** A callback named by its class (a form-side operation): a new instance on this view. */
    private Object callBackOwner(String className) {
        Object owner;
        try {
            owner = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (owner instanceof AbstractOperate) ((AbstractOperate) owner).setView(this);
        return owner;
    }

    /** A click on a control reaches its click listeners: beforeClick first (any may cancel), then click. */
    public void click(String key) {
        Control c = getControl(key);
        if (c == null) putControl(key, c = new Control());
        BeforeClickEvent before = new BeforeClickEvent(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) l.beforeClick(before);
        if (before.isCancel()) {
            record("click", key + " cancelled");
            return;
        }
        EventObject e = new EventObject(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) l.click(e);
    }

    public void itemClick(String key) {
        ItemClickEvent e = new ItemClickEvent(this, key);
        plugins.forEach(p -> p.itemClick(e));
    }

    /** The user answers the open confirmation box; an operation's box runs the operation again on OK/Yes with sourceName=MessageCallBackType. */
    public OperationResult answerConfirm(String answer) {
        ConfirmCallBackListener l = pendingConfirm;
        pendingConfirm = null;
        if (l == null) {
            return null;
        }
        record("confirm", "answer " + answer);
        boolean ok = "ok".equalsIgnoreCase(answer) || "yes".equalsIgnoreCase(answer);
        // OK of an OK/Cancel box comes back as Yes, as the host does.
        MessageBoxResult result = "cancel".equalsIgnoreCase(answer) ? MessageBoxResult.Cancel : "no".equalsIgnoreCase(answer)
                ? MessageBoxResult.No : "ok".equalsIgnoreCase(answer) && pendingOptions == MessageBoxOptions.OK ? MessageBoxResult.OK
                : MessageBoxResult.Yes;
        if (l.getOwner() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) l.getOwner()).confirmCallBack(new MessageBoxClosedEvent(this, l.getCallBackId(), result, pendingCustomValue));
            return null;
        }
        // A form operation that answers boxes itself gets the button.
        if (l.getOwner() instanceof IConfirmCallBack) {
            ((IConfirmCallBack) l.getOwner()).confirmCallBack(new MessageBoxClosedEvent(this, l.getCallBackId(), result, pendingCustomValue));
            return null;
        }
        if (ok && l.getOwner() instanceof AbstractOperate) {
            OperateOption option = OperateOption.create();
            l.getOperateOption().forEach(option::setVariableValue);
            Map<String, Object> params = new HashMap<>();
            params.put("sourceName", "MessageCallBackType");
            return runOperate(((AbstractOperate) l.getOwner()).getOperateKey(), option, params);
        }
        return null;
    }

    @Override public void showMessage(String msg, String msgDesc, MessageTypes type) { record("message", type + " " + msg + ": " + msgDesc); }
    @Override public void updateView(String key, int row) { record("form", "updateView " + key + " row " + row); }
    @Override public void setEnable(Boolean enable, int row, String... keys) { record("control", String.join(",", keys) + " row " + row + " enable " + enable); }
    /** The control of the class a callback names, the one whose key starts the action id first. */
    private Control controlOf(String className, String actionId) {
        Control found = null;
        for (Control c : controls.values()) {
            if (!c.getClass().getName().equals(className)) continue;
            if (actionId != null && actionId.startsWith(c.getKey() + ".")) return c;
            if (found == null) found = c;
        }
        return found;
    }
}
