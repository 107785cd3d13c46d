/*
 * Finds the default process route (pdm_route) for a production org and a manufacturing material,
 * and returns its primary key. call parses both arguments as Long and delegates to
 * getProcessRoute. That method searches three tiers in order: type A routes bound to the material
 * itself, then type B routes bound to one of the material's control groups, then type C routes
 * with no material condition. Every tier also applies the org's base data filter and the shared
 * main-process, status and enable conditions, and the first hit is returned.
 */
package kd.bos.ext.mmc.func;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/** 
* @Title: GetDefaultProcessroute
*
* 根据生产组织和物料获取默认工艺路线
*/
public class GetDefaultProcessroute  implements BOSUDFunction{

	private static final Log logger = LogFactory.getLog(GetDefaultProcessroute.class);
	private ExpressionContext expContext;
	private static final String ENTITYID_ROUTE = "pdm_route";
	
	public GetDefaultProcessroute(ExpressionContext expContext) {
		this.expContext=expContext;
	}

	public GetDefaultProcessroute() {
	}
	
	@Override
	public String getName() {
		return "GetDefaultProcessroute";
	}

	@Override
	public BOSUDFunction getInstance(ExpressionContext arg0) {
		return new GetDefaultProcessroute(expContext);
	}

	@Override
	public Object call(Object... args) {
		if(args[0]==null||args[0].equals(""))
			return null;
		if(args[1]==null||args[1].equals(""))
			return null;
		// Parses through toString, so a Long or a numeric string both work; a non-numeric value
		// throws NumberFormatException.
		Long orgId = Long.valueOf(args[0].toString());
		Long mftmaterialID = Long.valueOf(args[1].toString());
		logger.info("[getRoutefunc]orgid:" + String.valueOf(orgId) + "materialid:"+ String.valueOf(mftmaterialID));
		DynamicObject processroute = getProcessRoute(mftmaterialID,orgId);	
		// Returns the pk rather than the object, or null when none of the three tiers finds a
		// route.
		return processroute==null? null : processroute.getPkValue();
	}
	
	public DynamicObject getProcessRoute(Long mftmaterialid, Long orgid) {
		// Built once with ismainprocess 1, status C and enable 1 chained by and, and reused in all
		// three tiers.
		QFilter statusFilter = new QFilter("ismainprocess","=","1") ;
		statusFilter.and(new QFilter("status", "=", "C"));
		statusFilter.and(new QFilter("enable", "=", "1"));
		
		// Limits every tier to routes the given org may use, as defined by the base data sharing
		// filter for pdm_route.
		QFilter orgqFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITYID_ROUTE, orgid);
		QFilter typeA = new QFilter("processtype", "=", "A");
		QFilter typeB = new QFilter("processtype", "=", "B");
		QFilter typeC = new QFilter("processtype", "=", "C");
		
		// The id is a bd_materialmftinfo id. Its masterid is the underlying material, whose pk is
		// compared with the route's material.id in tier A.
		DynamicObject mftmaterial = BusinessDataServiceHelper.loadSingleFromCache(mftmaterialid,"bd_materialmftinfo");
		DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
		QFilter materialFilter = new QFilter("material.id","=",bdmaterial.getPkValue());
		DynamicObjectCollection materialgroup = mftmaterial.getDynamicObjectCollection("mftcontrolentry");
		List<Long> grouplist = new ArrayList<Long>();
		// Collects the pk of each mftcontrolentry row's materialcontrol; only tier B uses this
		// list.
		for(DynamicObject group:materialgroup){
			grouplist.add((Long)(group.getDynamicObject("materialcontrol").getPkValue()));			
		}
		
		// Tier A: a type A route bound to this exact material takes priority over group and
		// default routes.
		DynamicObject processroute = BusinessDataServiceHelper.loadSingleFromCache(ENTITYID_ROUTE,"id",new QFilter[] { orgqFilter,typeA, materialFilter,statusFilter });
		if(processroute!=null){
			return processroute;
		}
		//找业务组
		if(grouplist.size()>0){
			// Tier B runs only when tier A found nothing and the material has at least one control
			// group. For example, groups [11, 12] match a type B route whose materialgroup is 11
			// or 12.
			DynamicObject processroute1 = BusinessDataServiceHelper.loadSingleFromCache(ENTITYID_ROUTE,"id",new QFilter[] { orgqFilter,typeB, statusFilter,new QFilter("materialgroup","in",grouplist)});
			if(processroute1!=null){
				return processroute1;
			}
		}
		//找默认
		processroute = BusinessDataServiceHelper.loadSingleFromCache(ENTITYID_ROUTE,"id",new QFilter[] { orgqFilter,typeC, statusFilter});
		if(processroute!=null)
			return processroute;
		
		// Reached only when all three tiers come back empty.
		logger.info("[getRoutefunc]route is null");		
		return null;
	}
}
