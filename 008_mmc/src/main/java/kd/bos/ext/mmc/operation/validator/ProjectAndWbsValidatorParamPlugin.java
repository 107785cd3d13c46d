/*
 * Backs the parameter editor for the project/WBS validator, round-tripping its settings through
 * the entry grid. returnValidation turns each grid row into a map with projectnumber and wbsnumber
 * and stores the JSON list as the validation parameter. afterBindData reads the stored parameter
 * back and rebuilds one grid row per pair. Both methods use the same keys that
 * ProjectAndWbsValidator reads.
 */
package kd.bos.ext.mmc.operation.validator;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.entity.validation.CustValidation;
import kd.bos.metadata.entity.validation.CustValidationParamPlugin;

/**
 * 页面模型插件
 *
 */
public class ProjectAndWbsValidatorParamPlugin extends CustValidationParamPlugin {

    @Override
    protected void returnValidation(CustValidation v) {
        // 获取表格里所有数据
        DynamicObjectCollection dynColl = this.getModel().getEntryEntity("entryentity");
        // An empty grid skips setParameter, so v's earlier parameter is not overwritten here.
        if (!dynColl.isEmpty()) {
            List<Map<String, String>> list = new ArrayList<>(dynColl.size());
            for (DynamicObject dynamicObject : dynColl) {
                // 把页面的数据设置到校验参数里面。该参数是校验类的参数，也就是校验插件里面的预处理和校验函数中可以获取到该参数。
                Map<String, String> mapParam = new HashMap<>(2);
                mapParam.put("projectnumber", dynamicObject.getString("projectnumber"));
                mapParam.put("wbsnumber", dynamicObject.getString("wbsnumber"));
                list.add(mapParam);
            }
            // Stored as a JSON string because the validator reads the parameter as a string and
            // parses it back into a list of maps.
            String paramValue = SerializationUtils.toJsonString(list);
            v.setParameter(paramValue);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 加载校验参数。（上面方法是设置到该参数）
        CustValidation custValidation = (CustValidation) this.loadParameter();
        String parameter = custValidation.getParameter();
        // A missing parameter or an empty list leaves the grid untouched.
        if (parameter != null) {
            @SuppressWarnings("unchecked")
            List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils.fromJsonString(parameter, List.class);
            if (list != null && !list.isEmpty()) {
                // Creates one row per stored pair. size then counts from index 0, so the i-th pair
                // is written to row i.
                this.getModel().batchCreateNewEntryRow("entryentity", list.size());
                int size = 0;
                // 把参数里面的项目wbs数据设置到页面表格上
                for (Map<String, String> map : list) {
                    this.getModel().setValue("projectnumber", map.get("projectnumber"), size);
                    this.getModel().setValue("wbsnumber", map.get("wbsnumber"), size);
                    size++;
                }
                // Refreshes the grid so the values set through the model are shown.
                this.getView().updateView("entryentity");
            }
        }
    }

}
