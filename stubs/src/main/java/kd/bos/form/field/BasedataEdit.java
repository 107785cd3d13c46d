// Stand-in for the host platform: a base-data field's edit; click() opens its F7 list (createShowListForm plus getOtherFilters), journaled.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Journal;

public class BasedataEdit extends FieldEdit {
    private String baseEntityId;
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) { beforeF7SelectListeners.add(listener); }
    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    public String getItemTypeName() { return getClass().getSimpleName(); }
    public boolean isF7MultipleSelect() { return false; }
    public boolean isF7BatchFill() { return false; }

    protected ListShowParameter createShowListForm(BasedataProp prop) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(getBaseEntityId());
        p.setMultiSelect(isF7MultipleSelect());
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(new CloseCallBack(this, key));
        return p;
    }

    protected List<QFilter> getOtherFilters() {
        return new ArrayList<>();
    }

    /** F7: builds the list parameter and its filters and shows the list; null when the edit opens none. */
    private String displayProp;
    private boolean showUsed;

    public String getDisplayProp() { return displayProp; }
    public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }
    public boolean isShowUsed() { return showUsed; }
    public void setShowUsed(boolean showUsed) { this.showUsed = showUsed; }

    private List<QFilter> qFilters;

    /** The filters set on the edit for its list (null when none were set). */
    public List<QFilter> getQFilters() { return qFilters; }

    /** The lookup's drop-down columns: the referenced type's number and name, where it has them. */
    protected kd.bos.entity.param.FuzzySearch loadLookUpSetting(kd.bos.entity.BasedataEntityType refBDType) {
        kd.bos.entity.param.FuzzySearch setting = new kd.bos.entity.param.FuzzySearch();
        for (String column : new String[] {"number", "name"}) {
            if (refBDType == null || refBDType.getProperty(column) != null) {
                setting.getComboListFields().add(new kd.bos.entity.param.ShowColumn(column));
            }
        }
        return setting;
    }

    /** The list parameter of the F7, built for the method that opens it. */
    protected ListShowParameter createAndSetListShowParameter(String sourceMethod) {
        return createShowListForm((BasedataProp) getModel().getProperty(key));
    }

    public ListShowParameter click() {
        ListShowParameter p = createAndSetListShowParameter("click");
        if (p == null) {
            Journal.add("f7", key + " no list");
            return null;
        }
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(this, getModel().getProperty(key), p);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) l.beforeF7Select(before);
        if (before.isCancel()) {
            Journal.add("f7", key + " cancelled");
            return null;
        }
        // The edit's own filters (getQFilters) go on the list too.
        List<QFilter> own = getQFilters();
        Journal.add("f7", key + " filters=" + getOtherFilters() + (own == null || own.isEmpty() ? "" : " edit filters=" + own));
        view.showForm(p);
        return p;
    }


}
