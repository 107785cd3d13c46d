/*
 * Finds the mpdm_transactproduct record that an org may use for a given business type and returns
 * its id. call parses both arguments as Long. getProdTransType then combines the org base data
 * filter with isfault 1, status C, enable 1 and transactiontype equal to the business type id, and
 * returns the first row's id.
 */
package kd.bos.ext.mmc.func;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/** 
* @Title: GetProdTransTypeByBizType
*
* 根据生产组织和工单生产经营业务类型获取生产业务类型
*/
public class GetProdTransTypeByBizType  implements BOSUDFunction{

	
	private ExpressionContext expContext;
	public GetProdTransTypeByBizType(ExpressionContext expContext) {
		this.expContext=expContext;
	}

	public GetProdTransTypeByBizType() {
	}
	
	@Override
	public String getName() {
		return "GetProdTransTypeByBizType";
	}

	@Override
	public BOSUDFunction getInstance(ExpressionContext arg0) {
		return new GetProdTransTypeByBizType(expContext);
	}

	@Override
	public Object call(Object... args) {
		// Blank arguments return null, while a failed lookup returns 0L, so callers see two
		// different empty results.
		if(null == args[0]||"".equals(args[0]))
			return null;
		if(null == args[1]||"".equals(args[1]))
			return null;
		
		Long orgId = Long.valueOf(args[0].toString());
		Long bizTypeId = Long.valueOf(args[1].toString());
		
		return getProdTransType(orgId, bizTypeId);
	}
	
	private Object getProdTransType(Long orgid,Long bizTypeId) {
		// mpdm_transactproduct 生产业务事务处理
		// bizTypeId是 生产经营业务类型，根据生产组织和bizTypeId找到mpdm_transactproduct中的生产业务类型
		
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", orgid);
		// A null org filter returns 0L without querying.
		if (null == baseDataFilter) {
		    return 0l;
		}
		QFilter qFilter = new QFilter("isfault", "=", "1");
		qFilter.and(new QFilter("status", "=", "C"));
		qFilter.and(new QFilter("enable", "=", "1"));
		qFilter.and(new QFilter("transactiontype", "=", bizTypeId));
		DynamicObjectCollection idCollection = QueryServiceHelper.query("mpdm_transactproduct", "id",
		        new QFilter[] { baseDataFilter, qFilter });
		// Returns 0L when nothing matches; when several rows match, the first row in query order
		// wins.
		return idCollection.isEmpty() ? 0l : idCollection.get(0).getLong("id");
	}

  

}
