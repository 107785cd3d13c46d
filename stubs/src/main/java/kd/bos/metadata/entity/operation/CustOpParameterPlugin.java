// Stand-in for the host platform: base of a custom operation parameter's editor; on open the host shows the parameter, on OK it checks, then takes it back.
package kd.bos.metadata.entity.operation;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CustOpParameterPlugin extends AbstractFormPlugin {
    protected void showParameter(CustOperationParameter parameter) {
    }

    protected void returnParameter(CustOperationParameter parameter) {
    }

    public boolean check(StringBuilder msgBuilder) {
        return true;
    }

    /** The host's part on open: shows the stored parameter. */
    public void openWith(CustOperationParameter parameter) {
        showParameter(parameter);
    }

    /** The host's part on OK: check first (false keeps the editor open and gives null), then returnParameter. */
    public String clickOk(CustOperationParameter parameter, StringBuilder msgBuilder) {
        if (!check(msgBuilder)) {
            return null;
        }
        returnParameter(parameter);
        OperationParameter got = get();
        return got instanceof CustOperationParameter ? ((CustOperationParameter) got).getParameter() : parameter.getParameter();
    }

    /** The parameter the editor gives back on OK; null leaves it to returnParameter. */
    public OperationParameter get() {
        return null;
    }

    /** The design of the entity whose operation is edited (custom param "entityNumber"). */
    public EntityMetadata getEntityMetadata() {
        return (EntityMetadata) MetadataDao.readMeta((String) getView().getFormShowParameter().getCustomParams().get("entityNumber"),
                MetaCategory.Entity);
    }
}
