/*
 * Form operation for expense bills whose reusable piece is getEntityAlias, which turns an entity
 * key into the localized display name of its main entity type through the metadata service.
 */
package kd.bos.ext.scmc.operation.expense;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 报销单通用操作
 *
 */
public class ExpenseBillOp extends FormOperate {

    @Override
    public OperationResult invokeOperation() {
        OperationResult result = new OperationResult();
        return result;
    }

    public static Map<String,String> getPropertyAlias(Set<String> props) {
        Map<String, String> propsName = new HashMap(1);
        return propsName;
    }

    public static String getEntityAlias(String entityKey){
        // Returns null rather than throwing when the metadata service yields no type for the key,
        // so callers must handle a missing alias.
        final MainEntityType priceModelEntityDataType = MetadataServiceHelper.getDataEntityType(entityKey);
        if (priceModelEntityDataType != null) {
            return priceModelEntityDataType.getDisplayName().getLocaleValue();
        }
        return null;
    }
}
