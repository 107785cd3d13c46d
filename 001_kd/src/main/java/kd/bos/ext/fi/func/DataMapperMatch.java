/*
 * Formula function for conversion rules that maps a field value through a data-mapper record. It
 * reloads the field named by the first argument from the active row's database record. It then
 * looks for an fbd_data_mapper record whose number is the second argument and whose entry original
 * value equals that field's string value, and returns the entry's target value. It returns "" when
 * the row has no saved id or nothing loads. It returns a localized hint when no mapping matches.
 */
package kd.bos.ext.fi.func;

import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据映射:动态匹配【字段下拉框】选择的记录值
 */

public class DataMapperMatch implements BOSUDFunction {

	private ExpressionContext expContext;

	public DataMapperMatch() {
	}

	public DataMapperMatch(ExpressionContext expContext) {
		this.expContext = expContext;
	}

	public String getName() {
		return "DataMapperMatch";

	}

	@Override
	public Object call(Object... params) {

		// The context is set only through getInstance or the one-argument constructor, and it must
		// be a conversion-rule context for this cast to work.
		CRExpressionContext crec = (CRExpressionContext) expContext;
		String entityName = crec.getActiveRow().getDataEntityType().getName();
		Object pkValue = crec.getActiveRow().getPkValue();
		DynamicObject[] detailDyArr = null;
		DynamicObject conditionDy = null;

		// Objects.toString turns a null argument into the text "null", so the lookups below search
		// for that literal value.
		String prop = Objects.toString(params[0]);
		String number = Objects.toString(params[1]);
		// A non-null primary key means the row is saved, and the record is reloaded by that key.
		if (Objects.nonNull(pkValue)) {//对于子单据，存在单据保存和不保存的情况，因此需要先判断
			detailDyArr = BusinessDataServiceHelper.load(entityName, prop,
					new QFilter[] { new QFilter("id", QCP.equals, pkValue) });
		} else {
			// Falls back to the row's id field; 0 means nothing is stored yet, so there is nothing
			// to map.
			Long id = crec.getActiveRow().getLong("id");
			if (id == 0L) {
				return "";
			}
			detailDyArr = BusinessDataServiceHelper.load(entityName, prop,
					new QFilter[] { new QFilter("id", QCP.equals, id) });
		}
		String rtnResult = "";
		if (detailDyArr != null && detailDyArr.length > 0) {
			conditionDy = detailDyArr[0];
			QFilter filter = new QFilter("number", QCP.equals, number);
			filter.and("entryentity.originalvalue", QCP.equals, conditionDy.getString(prop));
			DynamicObject mapperDataDy = QueryServiceHelper.queryOne("fbd_data_mapper",
					"number,name,entryentity.originalvalue,entryentity.targetvalue", new QFilter[] { filter });
			// If no mapper entry matches, the caller gets a localized configuration hint instead
			// of null.
			return Optional.ofNullable(mapperDataDy).map(o -> o.getString("entryentity.targetvalue")).orElseGet(
					() -> ResManager.loadKDString("请检查“函数映射”是否配置正确。", "DataMapperMatch_0", "bos-ext-fi"));

		}
		return rtnResult;
	}

	@Override
	public BOSUDFunction getInstance(ExpressionContext express) {
		return new DataMapperMatch(express);
	}

}
