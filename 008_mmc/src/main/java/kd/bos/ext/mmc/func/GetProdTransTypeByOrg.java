/*
 * Resolves an mpdm_transactproduct record for a production org and returns its pk. call passes the
 * org id and an order type string to getProdTransType. That method maps the order type to one of
 * two fixed transactiontype ids and loads the first matching record from cache with isfault 1,
 * status C and enable 1. getProdTransTypeFromOrg is a separate public entry that call does not
 * use: it reads the org's isoutsrcmft flag from fmm_defaultorg and picks between two other fixed
 * ids.
 */
package kd.bos.ext.mmc.func;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/** 
* @Title: GetProdTransTypeByOrg
*
* 根据生产组织获取生产业务类型
*/
public class GetProdTransTypeByOrg  implements BOSUDFunction{

	
	private ExpressionContext expContext;
	public GetProdTransTypeByOrg(ExpressionContext expContext) {
		this.expContext=expContext;
	}

	public GetProdTransTypeByOrg() {
	}
	
	@Override
	public String getName() {
		return "GetProdTransTypeByOrg";
	}

	@Override
	public BOSUDFunction getInstance(ExpressionContext arg0) {
		return new GetProdTransTypeByOrg(expContext);
	}

	@Override
	public Object call(Object... args) {
		if(args[0]==null||args[0].equals(""))
			return null;
		if(args[1]==null||args[1].equals(""))
			return null;
		Long orgId = Long.valueOf(args[0].toString());
		// The order type is compared as text, so a numeric argument is converted with toString
		// first.
		String ordertype = args[1].toString();
		DynamicObject prodTransType = getProdTransType(orgId, ordertype);
		return prodTransType==null? null : prodTransType.getPkValue();
	}
	
	private DynamicObject getProdTransType(Long orgid,String type) {
		// mpdm_transactproduct 生产业务事务处理
		
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", orgid);
		QFilter qFilter = new QFilter("isfault", "=", "1");
		qFilter.and(new QFilter("status", "=", "C"));
		qFilter.and(new QFilter("enable", "=", "1"));
		long transtype=0l;
		// Only the exact string "10050" selects the first id; every other value selects the
		// second.
		if(type.equals("10050")){
			transtype = 1213802446967548928l;
		}else{
			transtype = 738166303168232448l;
		}		
		qFilter.and(new QFilter("transactiontype", "=", transtype));
        DynamicObject dyProdTransType =	BusinessDataServiceHelper.loadSingleFromCache("mpdm_transactproduct", "id",
                                        new QFilter[] { baseDataFilter, qFilter });		
		return dyProdTransType  ;
	}
	
	public DynamicObject getProdTransTypeFromOrg(Long orgid) {
		// mpdm_transactproduct 生产业务事务处理
		DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("fmm_defaultorg",
				"isoutsrcmft", new QFilter[] { new QFilter("createorg", "=", orgid) });
		// An org without an fmm_defaultorg record returns null before any transaction lookup.
		if (loadSingle == null) {
			return null;
		}
		boolean outsrc = false;
		// A null isoutsrcmft is treated as false, which selects the second id.
		if (loadSingle.get("isoutsrcmft") != null) {
			outsrc = loadSingle.getBoolean("isoutsrcmft");
		}
		long transtype = 0l;
		if (outsrc) {
			transtype = 1003669515940520960l;// *委外生产入库
		} else {
			transtype = 738166303168232448l;// *生产入库
		}

		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", orgid);
		// Uses the uncached loadSingle, unlike getProdTransType, with the same isfault, status and
		// enable conditions.
		DynamicObject dyProdTransType = BusinessDataServiceHelper.loadSingle("mpdm_transactproduct", "id",
				new QFilter[] { baseDataFilter, new QFilter("transactiontype", "=", transtype),
						new QFilter("isfault", "=", "1"), new QFilter("status", "=", "C"),
						new QFilter("enable", "=", "1") });

		return dyProdTransType;
	}

  

}
