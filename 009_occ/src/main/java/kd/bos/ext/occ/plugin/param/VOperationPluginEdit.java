/*
 * Edits the parameters of a custom operation. showParameter parses the stored JSON into the
 * realoperation and checkpermission fields, and returnParameter writes those two fields back as
 * JSON. check rejects an empty operation code.
 */
package kd.bos.ext.occ.plugin.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.metadata.entity.operation.CustOpParameterPlugin;
import kd.bos.metadata.entity.operation.CustOperationParameter;

public class VOperationPluginEdit extends CustOpParameterPlugin {
	
	/**
	 * Returns false and appends a localized message to s when no operation code is entered; s is
	 * only appended to, never cleared.
	 */
	public boolean check(StringBuilder s)
	{
		 boolean verify=true;
		 String realoperation = (String)this.getModel().getValue("realoperation");
		 
		 if (StringUtil.isEmpty(realoperation))
		 {
		     verify=false;
		     s.append(ResManager.loadKDString("请输入实际调用的操作的编码。", "VOperationPluginEdit_0", "bos-ext-occ"));
		 }
		 
		 return verify;
	}
	
	@Override
	protected void showParameter(CustOperationParameter v)
	{
		Map<String,Object> mapParam=new HashMap<String,Object>();
		String paramValue=v.getParameter();
		// A blank stored parameter leaves the map empty, so both fields are set to null.
		if (StringUtils.isNotBlank(paramValue))
		{
			mapParam=SerializationUtils.fromJsonString(paramValue, Map.class);
		}
		this.getModel().setValue("realoperation", mapParam.get("realoperation"));
		this.getModel().setValue("checkpermission", mapParam.get("checkpermission"));
	}
    
	@Override
	protected void returnParameter(CustOperationParameter v)
	{
		Map<String,Object> mapParam=new HashMap<String,Object>();	
		mapParam.put("realoperation",(String)this.getModel().getValue("realoperation"));
		mapParam.put("checkpermission",(Boolean)this.getModel().getValue("checkpermission"));
		String paramValue= SerializationUtils.toJsonString(mapParam);
		v.setParameter(paramValue);
	}
}
