/*
 * Guards business unique codes around entity operations. Before an operation runs, it reads the
 * operation object from "owner" and the entities from "objs". It then finds the entity's first
 * BizUniqueCodeProp property and passes the batch to BizUniqueCodeHelper. Draft and submit record
 * each non-empty code in the unique-code table, where a repeated code makes the insert fail and
 * the operation stop with an error. Delete removes the codes the deleted bills hold. Every path
 * that returns, including the skipped ones, hands back the interface's default result.
 */
package kd.bos.ext.bd.bizuniquecode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.bd.entity.property.BizUniqueCodeProp;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.entity.IEntityLifecycleFacade;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.Delete;
import kd.bos.service.operation.Draft;
import kd.bos.service.operation.Submit;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 防重具体实现
 */
public class BizUniqueCodeFacade implements IEntityLifecycleFacade {
	private static final Log LOG = LogFactory.getLog(BizUniqueCodeFacade.class);

	@Override
	public FacadeResult beforeExecuteOperate(Map<String, Object> parameters) {
		long begin = System.currentTimeMillis();
		if (parameters.isEmpty()) {
			return IEntityLifecycleFacade.super.beforeExecuteOperate(parameters);
		}
		Object owner = parameters.get("owner");
		Object objs = parameters.get("objs");
		// Without an operation object or a DynamicObject array there is nothing to guard, so the
		// default result is returned unchanged.
		if (owner == null || !(objs instanceof DynamicObject[])) {
			return IEntityLifecycleFacade.super.beforeExecuteOperate(parameters);
		}
		DynamicObject[] dyns = (DynamicObject[]) objs;
		if (dyns.length == 0) {
			return IEntityLifecycleFacade.super.beforeExecuteOperate(parameters);
		}
		// Bill type and database route come from the first object only, so the whole batch is
		// handled as one entity type.
		String billType = dyns[0].getDataEntityType().getName();
		String dbRouteKey = dyns[0].getDataEntityType().getDBRouteKey();
		String propertyName = getPropertyName(billType);
		// Entities with no BizUniqueCodeProp get a null name here and are left alone.
		if (StringUtils.isEmpty(propertyName)) {
			return IEntityLifecycleFacade.super.beforeExecuteOperate(parameters);
		}
		// Draft and submit write codes only when the first object carries the property; operations
		// other than these and delete do nothing here.
		if (owner instanceof Draft || owner instanceof Submit) {
			// draft、submit需要包含该属性
			if (dyns[0].containsProperty(propertyName)) {
				BizUniqueCodeHelper.saveUniqueCode(dyns, billType, dbRouteKey, propertyName);
			}
		} else if (owner instanceof Delete) {
			// 删除
			int billTypeHash = BizUniqueCodeMappingHelper.getInstance().getMappingTable(new DBRoute(dbRouteKey), billType);
			// Deletion needs the bill type's mapping id first, because stored codes are keyed by
			// that id and not by the bill type name.
			BizUniqueCodeHelper.deleteUniqueCode(dyns, billType, dbRouteKey, propertyName, billTypeHash);
		}
		LOG.info("BizUniqueCodeFacade.beforeExecuteOperate-防重耗时：" + (System.currentTimeMillis() - begin));
		return IEntityLifecycleFacade.super.beforeExecuteOperate(parameters);
	}

	/**
	 * Returns the name of the first BizUniqueCodeProp among the entity type's properties, or null
	 * when there is none.
	 */
	private static String getPropertyName(String billType) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		String propertyName = null;
		for (IDataEntityProperty property : properties) {
			if (property instanceof BizUniqueCodeProp) {
				propertyName = property.getName();
				break;
			}
		}
		return propertyName;
	}

}
