package kd.bos.ext.hr.metadata.field;

import java.util.Map;

/**
 * A field that refers to a query entity.
 */
public interface IQueryField {

    /**
     * Adds the query entity and the display and edit-search properties to the client editor.
     */
    default Map<String, Object> createQueryEditor(String baseEntityId, Map<String, Object> ctlRet, String displayProp,
            String editSearchProp) {
        ctlRet.put("queryEntityId", baseEntityId);
        ctlRet.put("displayProp", displayProp);
        ctlRet.put("editSearchProp", editSearchProp);
        return ctlRet;
    }
}
