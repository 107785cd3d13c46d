/*
 * Settings plugin for a function parameter with two fields, a source field and a data mapper
 * table. Clicking either field opens a modal picker: a field tree form for the source field or the
 * fbd_data_mapper list for the table. Each picker is tagged with the field key as its action id,
 * and closedCallBack uses that id to write the picked value back. checkSetting requires both
 * fields, and getSetting turns them into the function call text.
 */
package kd.bos.ext.fi.plugin;

import java.util.EventObject;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.func.AbstractFuncParamPlugIn;
import kd.bos.list.ListShowParameter;
import kd.bos.util.StringUtils;

public class DataMapperMatchPluginIn extends AbstractFuncParamPlugIn {
    private static final String SIGN_SOURCEPROP = "source_prop";
    private static final String SIGN_MAPPERTABLE = "mapper_table";

    private static final String FROM_SELECTFIELD = "botp_selectfield";

    @Override
    public void initialize() {
        super.initialize();
        // Without these listeners, click is never called for the two fields.
        this.addClickListeners(new String[] {SIGN_SOURCEPROP, SIGN_MAPPERTABLE});
    }

    /**
     * Fails with a single message if either field is blank. The message is appended to the
     * caller's builder.
     */
    public Boolean checkSetting(StringBuilder msgBuilder) {
        String sourceProp = (String) this.getModel().getValue(SIGN_SOURCEPROP);
        String mapperTable = (String) this.getModel().getValue(SIGN_MAPPERTABLE);
        if (StringUtils.isBlank(sourceProp) || StringUtils.isBlank(mapperTable)) {
            msgBuilder.append(ResManager.loadKDString("请填写“字段项”。", "DataMapperMatchPluginIn_0", "bos-ext-fi", new Object[0]));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (SIGN_SOURCEPROP.equalsIgnoreCase(source.getKey())) {
            showSelectFieldForm(SIGN_SOURCEPROP);
        } else if (SIGN_MAPPERTABLE.equalsIgnoreCase(source.getKey())) {
            // Only the first selected row is used later, in closedCallBack.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("fbd_data_mapper", false);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, SIGN_MAPPERTABLE));
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(listShowParameter);
        }
    }

    private void showSelectFieldForm(String actionId) {
        FormShowParameter form = new FormShowParameter();
        form.setFormId(FROM_SELECTFIELD);
        TreeNode fieldNodes = getVarNodes();
        // The picker receives the variable tree from getVarNodes as JSON, in the custom parameter
        // treenodes.
        String nodesJson = SerializationUtils.toJsonString(fieldNodes);
        form.getCustomParams().put("treenodes", nodesJson);
        {
            // The action id tells closedCallBack which field the returned value belongs to.
            form.setCloseCallBack(new CloseCallBack(this, actionId));
            form.getOpenStyle().setShowType(ShowType.Modal);
        }
        this.getView().showForm(form);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent ccbe) {
        super.closedCallBack(ccbe);
        if (SIGN_SOURCEPROP.equalsIgnoreCase(ccbe.getActionId())) {
            // A null return, such as from a picker closed without a choice, leaves the field
            // unchanged.
            String prop = Optional.ofNullable(ccbe.getReturnData()).map(Objects::toString).orElseGet(() -> null);
            Optional.ofNullable(prop).ifPresent(o -> this.getModel().setValue(SIGN_SOURCEPROP, o));
        } else if (SIGN_MAPPERTABLE.equalsIgnoreCase(ccbe.getActionId())) {
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) ccbe.getReturnData();
            Optional.ofNullable(lsrc).ifPresent(o -> {
                // Only the first row's number is stored, not its id.
                ListSelectedRow lsr = lsrc.get(0);
                this.getModel().setValue(SIGN_MAPPERTABLE, lsr.getNumber());
            });
        }
    }

    public String getSetting() {
        String sourceProp = (String) this.getModel().getValue(SIGN_SOURCEPROP);
        // A blank value becomes 0, so the call always keeps two arguments. For example, function
        // id F, source amount and a blank table give F('amount', '0').
        sourceProp = StringUtils.isBlank(sourceProp) ? "0" : sourceProp;
        String mapperTable = (String) this.getModel().getValue(SIGN_MAPPERTABLE);
        mapperTable = StringUtils.isBlank(mapperTable) ? "0" : mapperTable;
        // Both values are placed between single quotes exactly as they are.
        String setting = String.format("%s('%s', '%s')", this.getFuncId(), sourceProp, mapperTable);
        return setting;
    }

}
