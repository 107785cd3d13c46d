// Stand-in for the host platform: runs a scenario's "form" step: opens a view with its plug-ins, controls and form operations, then fires the step's events.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Button;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Vector;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BizBasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.func.AbstractFuncParamPlugIn;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.entity.operation.AbstractOpBizRuleParameterEdit;
import kd.bos.metadata.entity.operation.CustOpParameterPlugin;
import kd.bos.metadata.entity.operation.CustOperationParameter;
import kd.bos.metadata.entity.operation.OpBizRuleElement;
import kd.bos.metadata.entity.validation.CustValidationParamPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.AdvAppScheme;
import kd.bos.workflow.bpmn.model.AdvAppSchemeModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;

public final class FormSteps {
    private FormSteps() {
    }

    /** Opens the form and fires the events in order; returns one line per event (an exception ends the step). */
    public static List<String> run(JSONObject step) {
        List<String> out = new ArrayList<>();
        FormView.resetPages();
        SessionManager.getCurrent().clear();
        CustOperationParameter parameter = new CustOperationParameter();
        parameter.setParameter(step.getString("parameter"));
        FormView view;
        try {
            view = build(step);
            boolean newData = !step.containsKey("id");
            OpBizRuleElement rule = new OpBizRuleElement();
            rule.setParameter(step.getString("parameter"));
            for (AbstractFormPlugin p : view.getPlugins()) {
                if (p instanceof AbstractOpBizRuleParameterEdit) ((AbstractOpBizRuleParameterEdit) p).setOpBizRule(rule);
            }
            view.open(newData, () -> {
                for (AbstractFormPlugin p : view.getPlugins()) {
                    if (p instanceof CustOpParameterPlugin) ((CustOpParameterPlugin) p).openWith(parameter);
                    if (p instanceof CustValidationParamPlugin) ((CustValidationParamPlugin) p).openWith(parameter.getParameter());
                }
            });
            if (view.getOpenCancelMessage() != null) {
                out.add("form " + view.getFormShowParameter().getFormId() + " cancelled: " + view.getOpenCancelMessage());
                return out;
            }
            out.add("form " + view.getFormShowParameter().getFormId() + " opened: " + view.getClass().getSimpleName()
                    + (newData ? " new data" : " id " + step.get("id")));
        } catch (RuntimeException e) {
            out.add("form " + step.getString("formId") + " open threw " + e);
            return out;
        }
        JSONArray events = step.getJSONArray("events");
        for (int i = 0; events != null && i < events.size(); i++) {
            JSONObject ev = events.getJSONObject(i);
            String word = ev.keySet().iterator().next();
            try {
                out.add(word + ": " + fire(view, word, ev.get(word), parameter));
            } catch (RuntimeException e) {
                out.add(word + " threw " + e);
                break;
            }
        }
        return out;
    }

    private static String fire(FormView view, String word, Object arg, CustOperationParameter parameter) {
        JSONArray a = arg instanceof JSONArray ? (JSONArray) arg : null;
        switch (word) {
            case "control":
                return a.getString(0) + "." + a.getString(1) + " -> " + ControlSteps.invoke(view.getControl(a.getString(0)), a);
            case "setValue": {
                if (a.size() > 2) view.getModel().setValue(a.getString(0), a.get(1), a.getIntValue(2));
                else view.getModel().setValue(a.getString(0), a.get(1));
                return a.getString(0) + " = " + show(a.size() > 2 ? view.getModel().getValue(a.getString(0), a.getIntValue(2))
                        : view.getModel().getValue(a.getString(0)));
            }
            case "get": {
                String f = a == null ? (String) arg : a.getString(0);
                Object v = a != null && a.size() > 1 ? view.getModel().getValue(f, a.getIntValue(1)) : view.getModel().getValue(f);
                return f + (a != null && a.size() > 1 ? "[" + a.getIntValue(1) + "]" : "") + " = " + show(v);
            }
            case "focus":
                view.getModel().setEntryCurrentRowIndex(a.getString(0), a.getIntValue(1));
                return a.getString(0) + " row " + a.getIntValue(1);
            case "click":
                view.click((String) arg);
                return (String) arg;
            case "itemClick":
                view.itemClick((String) arg);
                return (String) arg;
            case "invoke": {
                OperationResult r = view.invokeOperation((String) arg);
                return arg + " -> " + (r == null ? "stopped" : r.toString());
            }
            case "confirm": {
                OperationResult r = view.answerConfirm(String.valueOf(arg));
                return arg + " -> " + (r == null ? "no operation" : r.toString());
            }
            case "closedCallBack":
                return closedCallBack(view, (JSONObject) arg);
            case "f7":
                return f7(view, arg instanceof JSONObject ? (JSONObject) arg : new JSONObject().fluentPut("field", arg));
            case "lookup": {
                // The user types in a base-data field: its edit's lookup columns for the referenced type.
                Object edit = view.getControl((String) arg);
                try {
                    java.lang.reflect.Method m = BasedataEdit.class.getDeclaredMethod("loadLookUpSetting", kd.bos.entity.BasedataEntityType.class);
                    m.setAccessible(true);
                    IDataEntityProperty p = view.getModel().getProperty((String) arg);
                    Object ref = p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getComplexType() : null;
                    kd.bos.entity.param.FuzzySearch setting = (kd.bos.entity.param.FuzzySearch) m.invoke(edit,
                            ref instanceof kd.bos.entity.BasedataEntityType ? ref : null);
                    List<String> ids = new ArrayList<>();
                    setting.getComboListFields().forEach(c -> ids.add(c.getId()));
                    return arg + " lookup columns " + ids;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            case "ok":
                return ok(view, parameter);
            case "close":
                view.close();
                return "closed";
            case "customEvent":
                view.customEvent(a.getString(0), a.getString(1), a.size() > 2 ? a.getString(2) : null);
                return a.getString(0) + " " + a.getString(1);
            case "tabSelected":
                ((Tab) view.getControl(a.getString(0))).select(a.getString(1));
                return a.getString(0) + " " + a.getString(1);
            case "hyperLinkClick":
                ((EntryGrid) view.getControl(a.getString(0))).clickHyperLink(a.getString(1), a.getIntValue(2));
                return a.getString(0) + " " + a.getString(1) + " row " + a.getIntValue(2);
            case "rowClick": {
                int[] rows = new int[a.size() - 1];
                for (int i = 1; i < a.size(); i++) rows[i - 1] = a.getIntValue(i);
                ((EntryGrid) view.getControl(a.getString(0))).clickRows(rows);
                return a.getString(0) + " rows " + java.util.Arrays.toString(rows);
            }
            case "flexF7":
                return flexF7(view, (JSONObject) arg);
            case "treeFocus":
                ((kd.bos.form.control.TreeView) view.getControl(a.getString(0))).getTreeState().setFocusNodeId(a.getString(1));
                return a.getString(0) + " focus " + a.getString(1);
            case "wizardStep":
                ((Wizard) view.getControl(a.getString(0))).selectStep(a.getIntValue(1));
                return a.getString(0) + " step " + a.getIntValue(1);
            case "pageRelease":
                view.release();
                return "released";
            case "in": {
                // {"in": {"page": id, "event": {…}}}: the event on another open page (a form this one showed).
                JSONObject in = (JSONObject) arg;
                FormView target = FormView.page(in.getString("page"));
                if (target == null) throw new IllegalArgumentException("no open page " + in.getString("page"));
                String w = in.getJSONObject("event").keySet().iterator().next();
                return in.getString("page") + " " + w + ": " + fire(target, w, in.getJSONObject("event").get(w), parameter);
            }
            case "select": {
                // The user ticks these rows of the list: they become its selection, then the list plug-ins hear the click.
                ListSelectedRowCollection rows = ((ListView) view).getSelectedRows();
                rows.clear();
                for (int i = 0; i < a.size(); i++) rows.add(new ListSelectedRow(a.getLong(i)));
                ListRowClickEvent e = new ListRowClickEvent(view);
                for (AbstractFormPlugin p : view.getPlugins()) {
                    if (p instanceof AbstractListPlugin) ((AbstractListPlugin) p).listRowClick(e);
                }
                return "rows " + rows;
            }
            case "selectAll":
                ((BillList) view.getControl((String) arg)).selectAll();
                return arg + " all " + ((ListView) view).getSelectedRows();
            case "approval":
                return approval(view, (JSONObject) arg);
            default:
                throw new IllegalArgumentException("unknown form event " + word);
        }
    }

    /**
     * An approval page's event reaches its plug-ins as a custom event: {"auditTask": [scheme numbers]} after its data is
     * created for an approval node, or {"beforeSubmit": key} before it submits (printing the plug-ins' decision).
     */
    private static String approval(FormView view, JSONObject arg) {
        if (arg.containsKey("auditTask")) {
            AuditTask task = new AuditTask();
            task.setAdvAppSchemeModel(new AdvAppSchemeModel());
            for (Object n : arg.getJSONArray("auditTask")) {
                AdvAppScheme s = new AdvAppScheme();
                s.setSchemeNumber((String) n);
                task.getAdvAppSchemeModel().getAdvAppSchemes().add(s);
            }
            AfterCreatNewDataForApprovalCustomEvent e = new AfterCreatNewDataForApprovalCustomEvent(view, task);
            view.getPlugins().forEach(p -> p.customEvent(e));
            return "auditTask " + arg.getJSONArray("auditTask");
        }
        BeforeSubmitCustomEventArgs e = new BeforeSubmitCustomEventArgs(view, arg.getString("beforeSubmit"));
        view.getPlugins().forEach(p -> p.customEvent(e));
        return "beforeSubmit cancel=" + e.isCancel() + " showConfirmTips=" + e.isShowConfirmTips() + " submitParams="
                + JSON.toJSONString(e.getSubmitParams());
    }

    /** The child form opened with this action id (the last one with a callback when none is given) closes with the data. */
    private static String closedCallBack(FormView view, JSONObject arg) {
        String actionId = arg.getString("actionId");
        CloseCallBack cb = null;
        FormShowParameter child = null;
        for (FormShowParameter p : view.getShownForms()) {
            CloseCallBack c = p.getCloseCallBack();
            if (c != null && (actionId == null || actionId.equals(c.getActionId()))) {
                cb = c;
                child = p;
            }
        }
        // "class": the callback a form-side operation named by its class (the child it opened before this step).
        if (cb == null) cb = new CloseCallBack(arg.getString("class"), actionId);
        Object data = arg.containsKey("rows") ? rows(arg.getJSONArray("rows")) : arg.get("returnData");
        // A returned value "$param:<key>" is what the child form was opened with under that custom param ("<key>.<name>" within it).
        if (data instanceof JSONObject && child != null) {
            FormShowParameter opened = child;
            ((JSONObject) data).replaceAll((k, v) -> v instanceof String && ((String) v).startsWith("$param:")
                    ? opened(opened, ((String) v).substring(7)) : v);
        }
        // "longArrays": [keys]: those returned values come as Long[], as a list form returns its selected ids.
        if (data instanceof JSONObject && arg.getJSONArray("longArrays") != null) {
            for (Object k : arg.getJSONArray("longArrays")) {
                ((JSONObject) data).put((String) k, ((JSONObject) data).getJSONArray((String) k).toJavaList(Long.class).toArray(new Long[0]));
            }
        }
        if (data != null && arg.getString("type") != null) {
            try {
                data = JSON.parseObject(JSON.toJSONString(data), Class.forName(arg.getString("type")));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        view.fireClosedCallBack(cb, data);
        return cb.getActionId() + " " + show(data);
    }

    /** Rows a list returns: ids, or {"pk", "billNo", "number"}. */
    private static ListSelectedRowCollection rows(JSONArray spec) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object o : spec) {
            JSONObject j = o instanceof JSONObject ? (JSONObject) o : new JSONObject().fluentPut("pk", o);
            ListSelectedRow row = new ListSelectedRow(DataStore.key(j.get("pk")));
            row.setBillNo(j.getString("billNo"));
            row.setNumber(j.getString("number"));
            rows.add(row);
        }
        return rows;
    }

    /** F7 on a base-data field: the edit builds and shows the list; "select" then picks that id. */
    private static String f7(FormView view, JSONObject arg) {
        String field = arg.getString("field");
        Control c = view.getControl(field);
        if (!(c instanceof BasedataEdit)) {
            view.putControl(field, c = edit(view, new BizBasedataEdit(), field, null));
        }
        ListShowParameter p = ((BasedataEdit) c).click();
        if (p == null) {
            return field + " no list";
        }
        if (arg.containsKey("select")) view.fireClosedCallBack(p.getCloseCallBack(), arg.get("select"));
        if (arg.containsKey("rows")) view.fireClosedCallBack(p.getCloseCallBack(), rows(arg.getJSONArray("rows")));
        return field + " list " + p + (arg.containsKey("select") ? " selected " + show(view.getModel().getValue(field)) : "");
    }

    /** The custom param the child was opened with; "<key>.<name>" goes on into that param's map. */
    private static Object opened(FormShowParameter child, String path) {
        String[] parts = path.split("\\.");
        Object v = child.getCustomParam(parts[0]);
        for (int i = 1; i < parts.length && v instanceof Map; i++) v = ((Map<?, ?>) v).get(parts[i]);
        return v;
    }

    /** OK on a parameter editor: check first (false keeps it open and shows the text), then the parameter goes back to the parent. */
    private static String ok(FormView view, CustOperationParameter parameter) {
        for (AbstractFormPlugin p : view.getPlugins()) {
            StringBuilder msg = new StringBuilder();
            Object result = null;
            boolean checked = true;
            if (p instanceof CustOpParameterPlugin) {
                result = ((CustOpParameterPlugin) p).clickOk(parameter, msg);
                checked = result != null;
            } else if (p instanceof CustValidationParamPlugin) {
                checked = ((CustValidationParamPlugin) p).checkValidation(msg);
                if (checked) result = ((CustValidationParamPlugin) p).clickOk();
            } else if (p instanceof AbstractOpBizRuleParameterEdit) {
                checked = ((AbstractOpBizRuleParameterEdit) p).checkParameter();
                if (checked) result = ((AbstractOpBizRuleParameterEdit) p).getParameter();
            } else if (p instanceof AbstractFuncParamPlugIn) {
                checked = Boolean.TRUE.equals(((AbstractFuncParamPlugIn) p).checkSetting(msg));
                if (checked) result = ((AbstractFuncParamPlugIn) p).getSetting();
            } else {
                continue;
            }
            if (!checked) {
                if (msg.length() > 0) view.showTipNotification(msg.toString());
                return "kept open" + (msg.length() > 0 ? ": " + msg : "");
            }
            view.returnDataToParent(result);
            view.close();
            return String.valueOf(result);
        }
        view.close();
        return "closed";
    }

    /** Builds a view (and its parents) from a step or a "parent" object. */
    private static FormView build(JSONObject s) {
        String formId = s.getString("formId");
        String entity = s.getString("entity");
        if (entity == null && formId != null && Scenario.section("entities").containsKey(formId)) entity = formId;
        String kind = s.getString("view");
        if (kind == null) kind = s.containsKey("selected") ? "list" : s.containsKey("entity") ? "bill" : "form";
        FormView view = "list".equals(kind) ? new ListView() : "bill".equals(kind) ? new BillView() : new FormView();
        FormShowParameter p = "list".equals(kind) ? new ListShowParameter() : new FormShowParameter();
        if (p instanceof ListShowParameter) ((ListShowParameter) p).setBillFormId(entity);
        p.setFormId(formId);
        p.setPageId(s.getString("pageId"));
        FormConfig config = p.getFormConfig();
        p.setAppId(config.getAppId());
        p.setFormName(s.containsKey("formName") ? s.getString("formName") : config.getCaption());
        if (s.getJSONObject("params") != null) p.setCustomParams(new LinkedHashMap<>(s.getJSONObject("params")));
        FormView parent = s.getJSONObject("parent") == null ? null : build(s.getJSONObject("parent"));
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
            p.setParentFormId(parent.getFormShowParameter().getFormId());
            FormShowParameter pp = parent.getFormShowParameter();
            p.setRootPageId(pp.getRootPageId() == null ? pp.getPageId() : pp.getRootPageId());
        }
        MainEntityType type = entity == null ? null : EntityMetadataCache.getDataEntityType(entity);
        // The host captions a form with its entity's display name.
        if (type != null) p.setCaption(type.getDisplayName().toString());
        DynamicObject data = null;
        if (type != null && !"list".equals(kind)) {
            data = s.containsKey("id") ? BusinessDataServiceHelper.loadSingle(s.get("id"), entity)
                    : BusinessDataServiceHelper.newDynamicObject(entity);
            if (s.getJSONObject("data") != null) fill(type, data, s.getJSONObject("data"));
        }
        view.initialize(p, entity, new FormDataModel(type, data));
        view.setParentView(parent);
        if (s.getJSONObject("mainView") != null) view.setMainView(build(s.getJSONObject("mainView")));
        JSONArray selected = s.getJSONArray("selected");
        for (int i = 0; selected != null && i < selected.size(); i++) {
            // A selected row is its id, or {"id", "billNo", "entryId"}.
            JSONObject row = selected.get(i) instanceof JSONObject ? selected.getJSONObject(i) : new JSONObject().fluentPut("id", selected.get(i));
            ListSelectedRow r = new ListSelectedRow(row.getLong("id"));
            r.setBillNo(row.getString("billNo"));
            r.setEntryPrimaryKeyValue(row.getLong("entryId"));
            ((ListView) view).getSelectedRows().add(r);
        }
        JSONObject focus = s.getJSONObject("focus");
        if (focus != null) focus.forEach((k, v) -> view.getModel().setEntryCurrentRowIndex(k, ((Number) v).intValue()));
        if (s.getString("status") != null) p.setStatus(OperationStatus.valueOf(s.getString("status")));
        JSONObject cache = s.getJSONObject("pageCache");
        if (cache != null) cache.forEach((k, v) -> view.getPageCache().put(k, String.valueOf(v)));
        JSONObject containers = s.getJSONObject("containers");
        if (containers != null) containers.forEach((k, v) -> view.putContainer(k, ((JSONArray) v).toJavaList(String.class)));
        JSONObject controls = s.getJSONObject("controls");
        if (controls != null) addControls(view, controls);
        JSONObject operates = s.getJSONObject("operates");
        if (operates != null) operates.forEach((k, v) -> view.registerOperate(k, new LinkedHashMap<>((JSONObject) v)));
        JSONArray plugins = s.getJSONArray("plugins");
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            Object pl = plugins.get(i);
            view.addPlugin((AbstractFormPlugin) newInstance(pl instanceof JSONObject ? ((JSONObject) pl).getString("class") : (String) pl));
        }
        return view;
    }

    /** Puts the controls a spec names ({key: kind word, class or object}) on the view. */
    /**
     * F7 on an item of a flex field: {"service": flex service class, "field": flex field, "baseProperty": its base field,
     * "item": item property, "alias": item alias, "edit": "assistant|basedata", "asstTypeId", "caption", "billFormId"}.
     * The host hands the service the item's edit and property and the list it is about to show.
     */
    private static String flexF7(FormView view, JSONObject a) {
        ((kd.bos.entity.property.FlexProp) view.getModel().getDataEntityType().findProperty(a.getString("field")))
                .setBasePropertyKey(a.getString("baseProperty"));
        kd.bos.entity.property.AssistantProp item = new kd.bos.entity.property.AssistantProp();
        item.setName(a.getString("item"));
        item.setAlias(a.getString("alias"));
        item.setAsstTypeId(a.getString("asstTypeId"));
        kd.bos.form.field.BasedataEdit edit = "assistant".equals(a.getString("edit"))
                ? new kd.bos.form.field.AssistantFlexEdit() {
                    @Override public DynamicProperty getProperty() { return item; }
                } : new kd.bos.form.field.BasedataEdit() {
                    @Override public DynamicProperty getProperty() { return item; }
                };
        view.putControl(a.getString("item"), edit);
        kd.bos.list.ListShowParameter list = new kd.bos.list.ListShowParameter();
        list.setCaption(a.getString("caption"));
        list.setBillFormId(a.getString("billFormId"));
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, item, list);
        try {
            ((kd.bos.form.flex.AbstractFlexBasedataService) Class.forName(a.getString("service")).getDeclaredConstructor().newInstance())
                    .beforeFlexItemF7(e);
        } catch (ReflectiveOperationException x) {
            throw new IllegalStateException(x);
        }
        return a.getString("item") + (e.isCancel() ? " cancelled" : "") + " filter " + list.getListFilterParameter().getFilter();
    }

    public static void addControls(FormView view, JSONObject controls) {
        controls.forEach((k, v) -> view.putControl(k, control(view, k, v)));
    }

    /** Header values and entry rows (arrays of row objects) of new data; references by id. */
    public static void fill(MainEntityType type, DynamicObject target, JSONObject values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) e.getValue()) fill(type, rows.addNew(), (JSONObject) r);
            } else {
                IDataEntityProperty p = type.findProperty(e.getKey());
                if (p != null) AbstractFormDataModel.setRowValue(target, p, e.getValue());
            }
        }
    }

    /** A control from its kind word (text, combo, basedata, field, label, grid, billlist, control, container, tab, wizard,
     *  cardentry, progress, vector, button) or class name, or {"class"|"type", "baseEntityId"}, or the server edit of {"fieldType": field type class, "set": {..}}. */
    private static Control control(FormView view, String key, Object spec) {
        JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject().fluentPut("type", spec);
        if (o.containsKey("fieldType")) {
            return FieldSteps.serverEdit(FieldSteps.field(o.getString("fieldType"), key, o.getJSONObject("set")));
        }
        if (o.containsKey("ap")) {
            return ControlSteps.runtimeControl(o.getString("ap"), key, o.getJSONObject("set"));
        }
        String kind = o.containsKey("class") ? o.getString("class") : o.getString("type");
        Control c;
        switch (kind) {
            case "text": c = new TextEdit(); break;
            case "combo": c = new ComboEdit(); break;
            case "basedata": c = new BizBasedataEdit(); break;
            case "field": c = new FieldEdit(); break;
            case "label": c = new Label(); break;
            case "grid": c = new EntryGrid(); break;
            case "billlist": c = new BillList(); break;
            case "control": c = new Control(); break;
            case "container": c = new Container(); break;
            case "tab": c = new Tab(); break;
            case "wizard": c = new Wizard(); break;
            case "cardentry": c = new CardEntry(); break;
            case "progress": c = new ProgressBar(); break;
            case "vector": c = new Vector(); break;
            case "button": c = new Button(); break;
            default: c = (Control) newInstance(kind);
        }
        // A grid's "selectRows": the entry rows the user ticked.
        if (c instanceof EntryGrid && o.getJSONArray("selectRows") != null) {
            ((EntryGrid) c).setSelectRows(o.getJSONArray("selectRows").toJavaObject(int[].class));
        }
        return c instanceof BasedataEdit ? edit(view, (BasedataEdit) c, key, o.getString("baseEntityId")) : c;
    }

    /** A base-data edit gets the field's referenced entity unless one is given. */
    private static BasedataEdit edit(FormView view, BasedataEdit edit, String key, String baseEntityId) {
        IDataEntityProperty p = view.getModel().getProperty(key);
        edit.setBaseEntityId(baseEntityId != null ? baseEntityId
                : p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getBaseEntityId() : null);
        return edit;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    private static String show(Object v) {
        if (v instanceof DynamicObject) return "DynamicObject(" + ((DynamicObject) v).getPkValue() + ")";
        if (v instanceof Map || v instanceof List) return JSON.toJSONString(v);
        return String.valueOf(v);
    }
}
