/*
 * Adds CheckMTOStrategyValidator to the operation and, before data loads, asks for the fields it
 * needs. Those come from every manufacturing-strategy mapping group that contains GZ009, taken
 * from ManustrConfigCache. For entry paths it also loads the entry's seq and, through a sub-entry,
 * the sub-entry's seq and the field between it and the last segment.
 */
package kd.bos.ext.mmc.operation.bizrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.ext.mmc.cache.ManustrConfigCache;
import kd.bos.ext.mmc.operation.validator.CheckMTOStrategyValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

public class CheckMTOStrategyOpAction extends AbstractOpBizRuleAction {

	private static final Log log = LogFactory.getLog(CheckMTOStrategyOpAction.class);
	
	/**
	 * 配置单据
	 */
	public static final String CONFIG_ENTITY = "bd_manustrconfig";

	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		Long startTime = System.currentTimeMillis();
		log.warn("--------CheckMTOStrategyOpAction BEGIN------------");
		final String billid = this.billEntityType.getName();
		Map<String, Object> manustrConfigFieldMap = ManustrConfigCache.getManustrConfigFieldMap(billid);
		if(manustrConfigFieldMap == null || manustrConfigFieldMap.isEmpty()){
			return;
		}
		List<Map<String, String>> fieldMapList = (List<Map<String, String>>) manustrConfigFieldMap.getOrDefault("filedMapList",new ArrayList<>());
		if(fieldMapList.isEmpty()){
			return;
		}
		
		MainEntityType appBillMainType = MetadataServiceHelper.getDataEntityType(billid);
		DataEntityPropertyCollection entry = appBillMainType.getProperties();
		Set<String> fields = new HashSet<String>();
		for(Map<String, String> fieldMap : fieldMapList){
			if(!fieldMap.containsKey("GZ009")){
				continue;
			}
			// Every value of a qualifying group is loaded, not just the GZ009 one.
			for(String field : fieldMap.values()){
				if(field == null || "".equals(field)){
					continue;
				}
				if(!e.getFieldKeys().contains(field)){
					// A trailing ".id" is dropped: "material.id" loads "material".
					if(field.endsWith(".id")){
						e.getFieldKeys().add(field.substring(0, field.lastIndexOf(".")));
					}else{
						e.getFieldKeys().add(field);
					}
					
					//根据字段层级关系查询输出字段
					String[] split = field.split("[.]");
					if(split.length > 0){
						fields.addAll(Arrays.asList(split));
					}
					
					int index = field.indexOf(".");
		        	if(index == -1){
		        		continue;
		        	}
					
		        	String name = field.substring(0, index);
		        	// Example: "entryentity.subentryentity.material.id", where the first two
		        	// segments are entry and sub-entry. This adds "entryentity.seq" here, then
		        	// "subentryentity.seq" and "material". A path like "entryentity.qty" stops
		        	// after the first seq.
		        	if(entry.get(name) instanceof EntryProp){
		        		e.getFieldKeys().add(name + ".seq");
		        		DynamicObjectType propertyType = ((EntryProp) entry.get(name)).getDynamicCollectionItemPropertyType();
		        		DataEntityPropertyCollection entryProp = propertyType.getProperties();
		        		if(field.length() < index + 1){
		        			continue;
		        		}
		        		String substring = field.substring(index + 1, field.length());
		        		if(substring.indexOf(".") == -1 || !(entryProp.get(substring.substring(0,substring.indexOf(".")))instanceof SubEntryProp)){
		        			continue;
		        		}
		        		e.getFieldKeys().add(substring.substring(0,substring.indexOf("."))+".seq");
		        		e.getFieldKeys().add(substring.substring(substring.indexOf(".") + 1,substring.lastIndexOf(".")));
		        	}
				
				}
				
			}
		}
		e.getFieldKeys().addAll(fields);
		log.warn("--------CheckMTOStrategyOpAction END------------"+ (System.currentTimeMillis() - startTime));
	
		
		
	}


	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CheckMTOStrategyValidator());		
	}
	
	

}
