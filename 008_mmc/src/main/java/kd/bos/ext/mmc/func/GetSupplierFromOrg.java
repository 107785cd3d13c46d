/*
 * Returns the pk of the supplier set in a production org's fmm_defaultorg record. call parses the
 * org id and getSupplierFromOrg loads that record by createorg. The result is null when the
 * argument is blank, when the org has no record, or when the record has no supplier.
 */
package kd.bos.ext.mmc.func;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** 
* @Title: GetSupplierFromOrg
*
* 根据生产组织的默认设置获取供应商
*/
public class GetSupplierFromOrg  implements BOSUDFunction{

	
	private ExpressionContext expContext;
	public GetSupplierFromOrg(ExpressionContext expContext) {
		this.expContext=expContext;
	}

	public GetSupplierFromOrg() {
	}
	
	@Override
	public String getName() {
		return "GetSupplierFromOrg";
	}

	@Override
	public BOSUDFunction getInstance(ExpressionContext arg0) {
		return new GetSupplierFromOrg(expContext);
	}

	@Override
	public Object call(Object... args) {
		if(args[0]==null||args[0].equals(""))
			return null;
		// Parses through toString, so a Long or a numeric string is accepted; other text throws
		// NumberFormatException.
		Long orgId = Long.valueOf(args[0].toString());
		DynamicObject supplierFromOrg = getSupplierFromOrg(orgId);
		return supplierFromOrg==null? null : supplierFromOrg.getPkValue();
	}
	
	public DynamicObject getSupplierFromOrg(Long orgid) {
		// Loads only the supplier field, matching the record on createorg equal to the org id.
		DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("fmm_defaultorg", "supplier",
				new QFilter[] { new QFilter("createorg", "=", orgid) });
		if (loadSingle == null) {
			return null;
		}
		return loadSingle.getDynamicObject("supplier");
	}

  

}
