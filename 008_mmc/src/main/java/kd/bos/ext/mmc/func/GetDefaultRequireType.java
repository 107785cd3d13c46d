/*
 * Derives a material's requirement type from its org and bill type through a chain of lookups.
 * call normalises the org and material arguments to ids and calls getRequireType. That method
 * reads the bill's alonedemandtype setting from bd_manustrconfig to build a project-requirement
 * filter, then picks the material's manufacturing strategy group from bd_materialinventoryinfo,
 * preferring the record created by the org. Next it takes the highest-priority strategy in that
 * group, loads the strategy's requiretype, and returns it only if that type has status C and
 * enable 1. Any missing link returns null.
 */
package kd.bos.ext.mmc.func;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/** 
* @Title: GetDefaultRequireType
*
* 自定义函数
* 根据组织和物料以及单据类型，获取物料的需求类型。
*/
public class GetDefaultRequireType  implements BOSUDFunction{

	private static final Log logger = LogFactory.getLog(GetDefaultRequireType.class);
	private ExpressionContext expContext;
	public static final String BD_MANUSTRCONFIG = "bd_manustrconfig";
	public static final String BD_MANUSTRATEGYGROUP = "bd_manustrategygroup";
	public static final String BD_MATERIALINVENTORYINFO = "bd_materialinventoryinfo";
	
	public GetDefaultRequireType(ExpressionContext expContext) {
		this.expContext=expContext;
	}

	public GetDefaultRequireType() {
	}
	
	@Override
	public String getName() {
		return "GetDefaultRequireType";
	}

	@Override
	public BOSUDFunction getInstance(ExpressionContext arg0) {
		return new GetDefaultRequireType(expContext);
	}

	@Override
	public Object call(Object... args) {
		
		if(args[0] == null || args[0].equals("")){
			
			return null;
		}		
			
		if(args[1] == null || args[1].equals("")){
			
			return null;
		}
		
		Object orgObj = args[0];
		Object materialObj = args[1];			
		// billType is the bill entity key matched against entryentity.billentity in the strategy
		// config.
		String billType = args[2].toString();
		Long orgId = null;
		Long materialId  = null;
		
		// The org and material may each come as a DynamicObject or a Long; any other type leaves
		// that id null.
		if(orgObj instanceof DynamicObject){
			DynamicObject org = (DynamicObject) orgObj;
			 orgId =org.getLong("id");
		}
		else if(orgObj instanceof Long){
			
			orgId = (Long)orgObj;
		}
		
		if(materialObj instanceof DynamicObject){
			DynamicObject mateiral = (DynamicObject) materialObj;
			materialId =mateiral.getLong("id");
		}
		else if(materialObj instanceof Long){
			
			materialId = (Long)materialObj;
		}
		
		logger.info("[getRequireTypefunc]orgid:" + String.valueOf(orgId) + "materialid:" + String.valueOf(materialId)+"billType:" +billType);
		
		DynamicObject requireType = getRequireType(materialId,orgId,billType);	
		
		// Returns the requirement type's pk, or null when the chain breaks at any step.
		return requireType==null? null : requireType.getPkValue();
	}
	
	public DynamicObject getRequireType(Long materialId, Long orgId, String billType) {

		// 需求类型默认为空
		DynamicObject requireType = null;
		// F7基础过滤条件：状态，数据状态
		QFilter statusFilter = new QFilter("status", "=", "C");
		QFilter enableFilter = new QFilter("enable", "=", "1");
		// 根据单据类型，从生产策略配置表中读取该单据的需求类型配置
		QFilter billentityqf = new QFilter("entryentity.billentity", "=", billType);
		
		QFilter aloneDemandtypeFilter = null;
		
		// Reads alonedemandtype from each config entry for this bill. Because the loop overwrites
		// the filter, the last row holding A, B or C decides it. Rows with other values change
		// nothing, and when no row matches the filter stays null.
		DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), BD_MANUSTRCONFIG,
				"entryentity.alonedemandtype", new QFilter[] { statusFilter, enableFilter, billentityqf }, null);
		
		try {
			for (Row row : queryDataSet) {
				String aloneDemandtype = row.getString("entryentity.alonedemandtype");
				if (aloneDemandtype == null)
					continue;
				//配置为C：取项目需求的需求类型
				if("C".equals(aloneDemandtype))
					aloneDemandtypeFilter = new QFilter("entryentity.manustrategy.requiretype.projectreq", "=", "1");
				
				//配置为A或B：取非项目需求的需求类型
				else if("A".equals(aloneDemandtype)||"B".equals(aloneDemandtype))
					aloneDemandtypeFilter= new QFilter("entryentity.manustrategy.requiretype.projectreq", "=", "0");				
			}
		} finally {
			// Closing in finally releases the dataset even when reading a row throws.
			if (queryDataSet != null) {
				queryDataSet.close();
			}
		}
		// F7基础过滤条件：使用组织，状态
		QFilter idFilter = BaseDataServiceHelper.getBaseDataFilter(BD_MATERIALINVENTORYINFO, orgId);
		// Every inventory info record of this material visible to the org is read, and only status
		// C and enable 1 records count.
		QFilter materialFilter = new QFilter("masterid.id", "in", materialId);
		Long orgmanustrategygroupId=0l;
		Long manustrategygroupId = 0L;
		DataSet materialinventoryinfoDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				BD_MATERIALINVENTORYINFO, "id,createorg,manustrategygroup", new QFilter[] { idFilter,
						materialFilter, statusFilter, enableFilter }, null);
		
		try {
			// manustrategygroupId ends as the group of the last row, and orgmanustrategygroupId as
			// the group of a row created by orgId. With rows (createorg 100, group 7) and
			// (createorg 200, group 9) and orgId 100, the two end at 9 and 7, and group 7 is
			// chosen below.
			for (Row data : materialinventoryinfoDataSet) {
				manustrategygroupId = data.getLong("manustrategygroup");				
				if(orgId.equals(data.getLong("createorg"))){
					orgmanustrategygroupId=data.getLong("manustrategygroup");
				}
			}
		} finally {
			if (materialinventoryinfoDataSet != null) {
				materialinventoryinfoDataSet.close();
			}
		}
		//存在物料在拥有组织设置的生产策略组则优先拥有组织的生产策略组
		if(orgmanustrategygroupId!=null&&orgmanustrategygroupId>0){
			manustrategygroupId=orgmanustrategygroupId;
		}
		// Zero means no inventory info record supplied a group, so null is returned.
		if (manustrategygroupId == 0l)
			return requireType;
		
		QFilter qf = new QFilter("id", "=", manustrategygroupId);
		Long manustrategyId = 0l;
		int lastPriority = 0;
		
		// Reads the group's strategy entries, narrowed by the project-requirement filter built
		// from the config.
		DataSet queryDataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), BD_MANUSTRATEGYGROUP,
					"id,entryentity.manustrategy,entryentity.priority",
					new QFilter[] { qf, aloneDemandtypeFilter, statusFilter, enableFilter }, null);
		
		try {
			//如果有多条数据，取entryentity.priority最大的生产策略
			for (Row data : queryDataSet1) {
				int priority = data.getInteger("entryentity.priority");
				// Because of >=, ties go to the later row and a priority of 0 is still accepted.
				// For example, priorities 1, 3, 3 pick the third row's strategy.
				if (priority >= lastPriority) {
					manustrategyId = data.getLong("entryentity.manustrategy");
					lastPriority = priority;
				}
			}
		} finally {
			if (queryDataSet1 != null) {
				queryDataSet1.close();
			}
		}
		
		if (manustrategyId == 0L)
			return requireType;
		// Uncached load that also requires the strategy itself to have status C and enable 1.
		DynamicObject manustrategy = BusinessDataServiceHelper.loadSingle("bd_manustrategy", "id,requiretype",
				new QFilter[] { new QFilter("id", "=", manustrategyId), statusFilter, enableFilter });
		if (manustrategy == null) {
			return requireType;
	
		}
		requireType = manustrategy.getDynamicObject("requiretype");
		//判断需求类型的状态、数据状态
		if(requireType!=null&&"C".equals(requireType.getString("status"))&&"1".equals(requireType.getString("enable")))
			return requireType;
		else
			return null;
		
	}


}
