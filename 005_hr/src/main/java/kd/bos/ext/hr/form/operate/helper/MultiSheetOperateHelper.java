/*
 * Query and validation helpers for the toolbar of multi-table import and export templates.
 * constructTemplateQfilter builds the filter that selects templates of one purpose, bound to one
 * entity and visible to the logged-in user. checkTemplatesCondition loads the first selected
 * template of type hrcs_multientityimptmpl and checks that every structure-tree entry row has both
 * relation properties set. The two methods share no state and may be called in either order.
 */
package kd.bos.ext.hr.form.operate.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 多表导入导出，Toolbar控制相关方法
 *
 */
public class MultiSheetOperateHelper {


    /**
     * 按模板用途(export/impt)和所操作模板所绑定的实体组装查询条件
     * 
     *
     * @param templateType 模板的用途(导出export/导入impt)
     * @param entityNumber 列表模板绑定的实体number
     * @return 模板查询条件
     */
    public static QFilter constructTemplateQfilter(String templateType, String entityNumber) {
        // The filter built is: tmpltype = templateType AND bound entity number = entityNumber AND
        // (applyscope = "0" OR (applyscope = "1" AND the template's users include the current
        // user)).
        QFilter qfilter = new QFilter("tmpltype", "=", templateType);
        QFilter qfilterSecond = new QFilter("mainentitytmpl.bizobject.number", "=", entityNumber);
        // applyscope'使用范围'：applyscope=0时表示'所有员工'；
        // applyscope=1时表示'所选人员'
        QFilter qFilterThird = new QFilter("applyscope", "=", "0");
        // 登录用户ID
        long currUserId = RequestContext.get().getCurrUserId();
        // Scope "1" templates count only when their user multi-select holds the login user. For
        // example, user 100 sees all scope "0" templates plus only those scope "1" templates that
        // list user 100.
        QFilter qFilterThirdTemp = new QFilter("applyscope", "=", "1");
        qFilterThirdTemp.and("users.fbasedataid.id", "=", currUserId);
        // The or is applied within the scope filter, so it joins only the two scope branches and
        // leaves the purpose and entity conditions required.
        qFilterThird.or(qFilterThirdTemp);
        qfilter.and(qfilterSecond);
        qfilter.and(qFilterThird);
        return qfilter;
    }

    /**
     * 检查所选模板结构树上的分录关联条件是否都已设置
     * 
     * @param templatesIds 所选模板ID，取第一个检查
     * @return 错误信息，合法时为空串
     */
    public static String checkTemplatesCondition(Object[] templatesIds) {
        // An empty string means every row passed, so callers treat a blank result as valid.
        String errMsg = "";
        // Only templatesIds[0] is loaded and checked; any further ids are ignored.
        DynamicObject templateData =
                BusinessDataServiceHelper.loadSingle(templatesIds[0], "hrcs_multientityimptmpl");
        // 获取多表模板中结构树相关分录
        DynamicObjectCollection assocEntityTmplDyoColl =
                templateData.getDynamicObjectCollection("assocentitytmplentry");
        for (DynamicObject dynamicObject : assocEntityTmplDyoColl) {
            // A row fails when either its left or its right relation property is blank.
            if (StringUtils.isBlank(dynamicObject.getString("relationleftprop"))
                    || StringUtils.isBlank(dynamicObject.getString("relationrightprop"))) {
                errMsg = String.format(
                        ResManager.loadKDString("当“%s”作为模板导出时,请设置分录与其他实体关联条件。",
                                "MultiSheetExportByImpt_5", "bos-ext-hr", new Object[0]),
                        templateData.getLocaleString("name").toString());
                // Stops at the first failing row. The message names the template's localized name,
                // not the row.
                break;
            }
        }
        return errMsg;
    }

}
