/*
 * Holds the settings a query-entity field's F7 list is opened with, as plain properties with no
 * logic of their own: setters only store and getters only return, so any default or check lives in
 * the code that reads them. MulQueryEdit adds one more flag on top.
 */
package kd.bos.ext.hr.metadata.edit;

import java.util.List;

import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.Plugin;

/**
 * The server edit of a field that refers to a query entity: how its F7 list is shown.
 */
public class QueryEdit extends BasedataEdit {

    /**
     * Plain text with no check; the person field in the field tests reads back "list" here and
     * "hrq_person_list" as its bill form.
     */
    private String listModel;

    private String treeFormId;

    private String billFormId;

    private String editSearchProp;

    /**
     * False until a setter runs.
     */
    private boolean preciseSearch;

    private String viewDetailList;

    /**
     * Null until a setter runs, since no list is created here; code that loops over it must allow
     * for that.
     */
    private List<Plugin> basedataControllers;

    public String getListModel() {
        return listModel;
    }

    public void setListModel(String listModel) {
        this.listModel = listModel;
    }

    public String getTreeFormId() {
        return treeFormId;
    }

    public void setTreeFormId(String treeFormId) {
        this.treeFormId = treeFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getEditSearchProp() {
        return editSearchProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }

    public boolean isPreciseSearch() {
        return preciseSearch;
    }

    public void setPreciseSearch(boolean preciseSearch) {
        this.preciseSearch = preciseSearch;
    }

    public String getViewDetailList() {
        return viewDetailList;
    }

    public void setViewDetailList(String viewDetailList) {
        this.viewDetailList = viewDetailList;
    }

    public List<Plugin> getBasedataControllers() {
        return basedataControllers;
    }

    public void setBasedataControllers(List<Plugin> basedataControllers) {
        this.basedataControllers = basedataControllers;
    }
}
