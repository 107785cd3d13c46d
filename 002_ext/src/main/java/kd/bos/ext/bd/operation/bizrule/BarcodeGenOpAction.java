/*
 * Runs after the operation's transaction and looks up a barcode_rule marked isautogenerate whose
 * bizobj matches the saved entity; if there is none, it does nothing. The rule's entry rows name
 * bill properties, and each is resolved to its entry path and turned into query columns. A row
 * flagged isqtyprop also supplies the quantity column. The saved bills are then queried again by
 * id, and each result row becomes a BarcodeGenerateOption. The options are sent as JSON, together
 * with the rule id and the current org id, to generateSaveBarcodes.
 */
package kd.bos.ext.bd.operation.bizrule;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.ext.bd.common.vo.BarcodeBillEntryData;
import kd.bos.ext.bd.common.vo.BarcodeGenerateOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/*
 * 	操作后，根据规则自动生成条码
 */
public class BarcodeGenOpAction extends AbstractOpBizRuleAction {

	@Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        if (ArrayUtils.isEmpty(entities)) {
           return;
        }
        // The type name of the first entity is used both for the rule lookup and for the query,
        // for all entities in the batch.
        String ruleNumber = entities[0].getDataEntityType().getName();
        QFilter[] autoFilter  = new QFilter[] {
        		new QFilter("isautogenerate", "=", true),
        		new QFilter("bizobj", "=", ruleNumber)
        	};
        DynamicObject barcoderule = BusinessDataServiceHelper.loadSingleFromCache("barcode_rule", autoFilter);
        if(barcoderule == null) {
        	return;
        }
        List<String> entryIds = new ArrayList<>(16);
        Set<String> selectFields = new HashSet<String>(16);
        selectFields.add("id");
        String qtyProp = null;
        MainEntityType dt = EntityMetadataCache.getDataEntityType(ruleNumber);
        for(DynamicObject data: barcoderule.getDynamicObjectCollection("entry")) {
        	String key = data.getString("objprop");
        	if(StringUtils.isBlank(key)) {
        		continue;
        	}
        	// Example: objprop material.number gives pname material. If the metadata places
        	// material in subentryentity under entryentity, the columns become
        	// entryentity.subentryentity.material.number and entryentity.subentryentity.id, and
        	// the id path is kept for entry data.
        	String pname = getPropName(key);
        	String entryName = getEntryName(pname, dt);
        	if(StringUtils.isNotBlank(entryName)) {
        		selectFields.add(entryName + '.' + key);
        		selectFields.add(entryName + '.' + "id");
        		entryIds.add(entryName + '.' + "id");
        	}else {
        		selectFields.add(key);
        	}
        	// When several rule rows are flagged, the last one wins. An entry property gets its
        	// entry path, so the name matches the query column.
        	if(data.getBoolean("isqtyprop")) {
        		qtyProp = key;
        		if(StringUtils.isNotBlank(entryName)) {
        			qtyProp = entryName + '.' + key;
        		}
        	}
        }
        
        List<Long> ids = new ArrayList<>(entities.length);
        for(DynamicObject data : entities) {
        	ids.add(data.getLong("id"));
        }
        DynamicObjectCollection query = QueryServiceHelper.query(
            		ruleNumber, StringUtils.join(selectFields, ","), 
            		new QFilter[] {
            				new QFilter("id", "in", ids.toArray()),
            		});
        
        List<BarcodeGenerateOption> options = new ArrayList<>(query.size());
        for(int i = 0; i < query.size(); i++) {
        	BarcodeGenerateOption option = new BarcodeGenerateOption();
        	DynamicObject data = query.get(i);
        	if(barcoderule.getBoolean("isperitem")) {
        		// The quantity is truncated toward zero, so 3.7 gives a count of 3. Without
        		// isperitem, the count is left unset.
        		BigDecimal quantity = new BigDecimal(data.get(qtyProp).toString()).setScale(0,BigDecimal.ROUND_DOWN);
        		option.setCount(quantity.intValue());
        	}
        	List<BarcodeBillEntryData> entries = new ArrayList<>();
        	for(String entryId : entryIds) {
        		// Removes .id and keeps the last path segment, so entryentity.subentryentity.id
        		// yields subentryentity. Rows with an empty name or a null or non-positive id add
        		// no entry.
        		String[] split = entryId.replace(".id", "").split("\\.");
        		String entryName = split[split.length - 1];
        		Long id = data.getLong(entryId);
        		if(StringUtils.isEmpty(entryName) || id == null || id <= 0) {
        			continue;
        		}
        		BarcodeBillEntryData entryInfo = new BarcodeBillEntryData();
        		entryInfo.setEntryName(entryName);
        		entryInfo.setEntryId(id);
        		entries.add(entryInfo);
        	}
        	option.setEntryNameIds(entries);
        	option.setBillId(data.getLong("id"));
        	options.add(option);
        }
        DispatchServiceHelper.invokeBizService("bd", "barcode", "BarcodeGenerateService", 
        		"generateSaveBarcodes", new Object[] {barcoderule.getLong("id"), RequestContext.get().getOrgId(), JSON.toJSONString(options)});
    }

	//递归查询实体名字
	private String getEntryName(String pname, MainEntityType dt) {
		// Walks outward from the property: it finds the entry that owns pname, then recurses on
		// that entry's name to prefix each enclosing entry. It stops when the owner is not an
		// entry type. A property on the main entity gives null.
		String entryName = getBarcodeMetadataEntryName(pname, dt);
		if(StringUtils.isNotBlank(entryName)) {
			String sup = getEntryName(entryName, dt);
			if(StringUtils.isNotBlank(sup)) {
				entryName = sup + '.' + entryName;
			}
		}
		return entryName;
	}
	
	private String getBarcodeMetadataEntryName(String pname, DynamicObjectType objType) {
		// Returns the owner's name only when the property's parent is an IEntryType. Properties
		// that are not found give null.
		DynamicProperty pType = getPropertyMeta(pname, objType);
		String ename = null;
		if(pType != null) {
			IDataEntityType parentType = pType.getParent();
			if(parentType instanceof IEntryType) {
				ename = parentType.getName();
			}
		}
		return ename;
	}

	public DynamicProperty getPropertyMeta(String pname, DynamicObjectType objType) {
		// Looks the name up on the type directly first, and falls back to findProperty only for a
		// MainEntityType.
		DynamicProperty propMeta = objType.getProperty(pname);
		if(propMeta == null && (objType instanceof MainEntityType)) {
			 propMeta = (DynamicProperty)((MainEntityType)objType).findProperty(pname);
		}
		return propMeta;
	}
	
	public String getPropName(String prop) {
		// Keeps the text before the first dot, so material.number gives material. A string with no
		// dot or a leading dot comes back unchanged, and null stays null.
		String pName = prop;
		if(prop!=null) {
			int indexDot =prop.indexOf('.');
			if(indexDot>0) {
				pName = prop.substring(0, indexDot);
			}
		}
		return pName;
	}
	
}
