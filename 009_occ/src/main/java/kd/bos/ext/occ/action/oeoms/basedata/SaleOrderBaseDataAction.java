/*
 * Provides two read-only lookups for base data. The first lists the element types in the first
 * category of a domain model type as id and Chinese-name pairs. The second checks that the current
 * user holds a given permission on an entity and then returns the id, number and name of its rows
 * where "del" is false. Each method writes its data to the servlet response with Jackson and also
 * returns it wrapped in an ActionResult. Validation failures are returned only as a failed
 * ActionResult.
 */
package kd.bos.ext.occ.action.oeoms.basedata;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.occ.action.common.ActionResult;
import kd.bos.ext.occ.action.common.CodeMsg;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 基础资料
 */
public class SaleOrderBaseDataAction {
    private static final Log LOGGER = LogFactory.getLog(SaleOrderBaseDataAction.class);

    public ActionResult<List<Map<String, Object>>> getControlCommonFields(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String domainModelTypeId = request.getParameter("domainModelTypeId");
        // Only a missing parameter is rejected here. An unknown id is caught by the null check
        // that follows.
        if (Objects.isNull(domainModelTypeId)) {
            return ActionResult.fail(ResManager.loadKDString("模型类型id不能为空", "SaleOrderBaseDataAction_0", "bos-ext-occ"), null);
        }
        DomainModelType domainModelType = DomainModelType.getDomainModelType(domainModelTypeId);
        if (domainModelType == null || CollectionUtils.isEmpty(domainModelType.getCategories())) {
            return ActionResult.fail(ResManager.loadKDString("模型元素不存在", "SaleOrderBaseDataAction_1", "bos-ext-occ"), null);
        }
        // Only the first category's element types are used, and any other categories are ignored.
        List<ElementType> elementTypes = domainModelType.getCategories().get(0).getElementTypes();
        if (CollectionUtils.isEmpty(elementTypes)) {
            return ActionResult.fail(ResManager.loadKDString("模型元素不存在", "SaleOrderBaseDataAction_1", "bos-ext-occ"), null);
        }
        List<Map<String, Object>> ret = new ArrayList<>();
        elementTypes.forEach(ele -> {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("id", ele.getId());
            // Only the "zh_CN" entry of the localized name is read. If an element has no such
            // entry, its "name" is null.
            resultMap.put("name", ele.getName().get("zh_CN"));
            ret.add(resultMap);
        });
        // The body written here is the bare list, not the ActionResult wrapper that the method
        // returns.
        ActionUtil.writeResponseJson(response, new ObjectMapper().writeValueAsString(ret));
        return ActionResult.success(CodeMsg.SUCCESS, ret);
    }

    /**
     * 查询实体信息
     */
    public ActionResult<List<DynamicObject>> queryBaseData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String entityName = request.getParameter("entityName");
        RequestContext context = RequestContext.get();
        // The permission item id is passed on as given. A check result of zero or less means the
        // query is refused.
        if (PermissionServiceHelper.checkPermission(context.getCurrUserId(), context.getOrgId(),
                EntityMetadataCache.getDataEntityType(entityName).getAppId(), entityName, "47150e89000000ac") <= 0) {
            return ActionResult.fail(ResManager.loadKDString("无权查询该基础资料", "SaleOrderBaseDataAction_2", "bos-ext-occ"), null);
        }
        // Rows whose "del" flag is true are excluded from the result.
        QFilter qFilter = new QFilter("del", "=", false);
        DynamicObjectCollection collection = QueryServiceHelper.query(entityName, "id,number,name", new QFilter[]{qFilter});
        ActionUtil.writeResponseJson(response, new ObjectMapper().writeValueAsString(collection));
        return ActionResult.success(CodeMsg.SUCCESS, collection);
    }
}
