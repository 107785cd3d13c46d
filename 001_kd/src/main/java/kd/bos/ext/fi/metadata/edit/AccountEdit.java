/*
 * Account picker field that narrows the selectable accounts using the property's account-table and
 * period fields. It marks its list popup with acct_filter and can show full names in the lookup
 * dropdown. getQFilters builds on the base filters and adds account-table, period-validity or
 * fixed end-date conditions.
 */
package kd.bos.ext.fi.metadata.edit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.param.ShowColumn;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.entity.property.AccountProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

@DataEntityTypeAttribute(name = "kd.bos.ext.fi.metadata.edit.AccountEdit")
@SdkDeprecated
public class AccountEdit extends BasedataEdit {
	/**
	 * When no period field is configured, only accounts whose enddate equals this value pass the
	 * filter.
	 */
	private static final String END_DATE = "2999-12-31";

	@Override
	public List<QFilter> getQFilters() {
		// super.getQFilters() is called twice; when the base list is non-null it is reused and
		// added to.
		List<QFilter> filters = super.getQFilters() == null ? new ArrayList<QFilter>(1) : super.getQFilters();
		// 特殊 会计科目过滤控件
		AccountProp acProp = (AccountProp) this.getProperty();
		String accttable = acProp.getAcctTableField();
		if (accttable != null) {
			Object objAcctT = this.getModel().getValue(accttable);
			if (objAcctT != null) {
				DynamicObject acctT = (DynamicObject) objAcctT;
				QFilter qft = new QFilter("accounttable", "=", acctT.getLong("id"));
				filters.add(qft);
			}
		}
		String periodField = acProp.getPeriodField();
		if (periodField != null) {
			DynamicObject period = (DynamicObject)this.getModel().getValue(periodField);
			if (period != null) {
				Date enddate = period.getDate("enddate");
				// Keeps accounts that are valid at the period's end: for an end date E, startdate
				// <= E and enddate >= E.
				QFilter fsd = new QFilter("startdate", "<=", enddate);
				QFilter fed = new QFilter("enddate", ">=", enddate);
				filters.add(fsd);
				filters.add(fed);
			}
		} else {
			// 期初余额不过滤
			if (!this.getView().getEntityId().equals("gl_initbalance")) {
				// Applies to every form except gl_initbalance. The constant is parsed on each
				// call, and a ParseException is rethrown as a KDBizException.
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date date = sdf.parse(END_DATE);
					QFilter filter = new QFilter("enddate", "=", date);
					filters.add(filter);
				} catch (ParseException e) {
					throw new KDBizException(e.getMessage());
				}
			}

		}
		return filters;
	}

	/**
	 * 弹出会计科目列表时，设置科目过滤标识
	 */
	@Override
	protected ListShowParameter createAndSetListShowParameter(String sourceMethod) {
		ListShowParameter show = super.createAndSetListShowParameter(sourceMethod);
		if (Objects.nonNull(show)) {
			// The flag is set only when the base class returned a parameter object.
			show.setCustomParam("acct_filter", "true");
		}
		return show;
	}

	/**
	 * 重写系统的方法，主要是为了处理显示全名还是名字的问题
	 */
	@Override
	protected FuzzySearch loadLookUpSetting(BasedataEntityType refBDType) {
		AccountProp acProp = (AccountProp) this.getProperty();
		FuzzySearch setting = super.loadLookUpSetting(refBDType);
		if (acProp.isDisplayFullname()) {
			boolean hasFullName = false;
			ShowColumn sColumn = null;
			// If several columns have the id name, the last one is kept, because sColumn is
			// overwritten on each match.
			for (ShowColumn sc : setting.getComboListFields()) {
				if (sc.getId().equals("name")) {
					sColumn = sc;
				}
				if (sc.getId().equals("fullname")) {
					hasFullName = true;
				}
			}
			// The name column is renamed to fullname only when no fullname column exists, so the
			// dropdown shows full names without a duplicate column.
			if (!hasFullName && sColumn != null) {
				sColumn.setId("fullname");
			}
		}
		return setting;
	}


}
