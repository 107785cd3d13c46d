/*
 * Decides whether a requirement type record lists a trace way whose number equals the second
 * argument, and returns a Boolean. call rejects blank arguments and turns the first argument into
 * an id, whether it arrives as a DynamicObject or a Long. It then passes that id to
 * checkRequireTypeTraceWay, which loads the bd_requiretype record with its traceway collection and
 * scans the entries.
 */
package kd.bos.ext.mmc.func;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** 
* @Title: CheckRequireTypeTraceWay
*
* 校验追溯方式是否在需求类型中
*/
public class CheckRequireTypeTraceWay  implements BOSUDFunction{

	private static final Log logger = LogFactory.getLog(CheckRequireTypeTraceWay.class);
	private ExpressionContext expContext;
	/**
	 * Entity key that checkRequireTypeTraceWay loads from, keeping only the id and traceway
	 * fields.
	 */
	public static final String BD_REQUIRETYPE = "bd_requiretype";
	
	public CheckRequireTypeTraceWay(ExpressionContext expContext) {
		this.expContext=expContext;
	}

	public CheckRequireTypeTraceWay() {
	}
	
	@Override
	public String getName() {
		return "CheckRequireTypeTraceWay";
	}

	@Override
	public BOSUDFunction getInstance(ExpressionContext arg0) {
		return new CheckRequireTypeTraceWay(expContext);
	}

	@Override
	public Object call(Object... args) {
		// Starts as false so that a blank argument or no match returns Boolean false, never null.
		boolean exist =false;
		
		if(args[0] == null || args[0].equals("")){
			
			return exist;
		}		
			
		if(args[1] == null || args[1].equals("")){
			
			return exist;
		}
		
		Object requireTypeObj = args[0];		
		// toString lets any non-null value be compared, so an Integer 2 is matched as the text
		// "2".
		String traceWayNumber = args[1].toString();
		Long requireTypeId =null;
		
		// Any type other than DynamicObject or Long leaves requireTypeId null, and that null is
		// passed on to the lookup as it is.
		if(requireTypeObj instanceof DynamicObject){
			DynamicObject org = (DynamicObject) requireTypeObj;
			requireTypeId =org.getLong("id");
		}
		else if(requireTypeObj instanceof Long){
			
			requireTypeId = (Long)requireTypeObj;
		}
		logger.info("[CheckRequireTypeTraceWay]requireTypeId:" + String.valueOf(requireTypeId) + "traceWayNumber:" + traceWayNumber);
		
		exist = checkRequireTypeTraceWay(requireTypeId,traceWayNumber);		
				
		return exist;
	}
	
	/**
	 * 校验需求类型的追溯方式中是否包含指定编码的追溯方式
	 * @param requireTypeId 需求类型id
	 * @param traceWayNumber 追溯方式编码
	 * @return
	 */
	private boolean checkRequireTypeTraceWay(Long requireTypeId,String traceWayNumber) {
		// Uses the cached load; when no record matches the id, the Optional is empty and the
		// method falls through to false.
		DynamicObject requireType = BusinessDataServiceHelper.loadSingleFromCache(BD_REQUIRETYPE, "id,traceway",new QFilter[]{new QFilter("id","=",requireTypeId)});		
		Optional<DynamicObject> optional = Optional.ofNullable(requireType);
		
		if (optional.isPresent()) {
			DynamicObjectCollection traceWayCols = optional.get().getDynamicObjectCollection("traceway");
			for(DynamicObject traceWayCol:traceWayCols) {
				// Each traceway row holds its referenced trace way under fbasedataid, and rows
				// with no reference are skipped.
				Optional<DynamicObject> optionalTraceWay = Optional.ofNullable(traceWayCol.getDynamicObject("fbasedataid"));
				// The comparison is exact and case-sensitive, and calling equals on traceWayNumber
				// means a referenced record with a null number gives false. The first matching row
				// returns true.
				if(optionalTraceWay.isPresent()&&traceWayNumber.equals(optionalTraceWay.get().getString("number"))){
					return true;
				}
			}
		}	
		
		return false;
	}


}
