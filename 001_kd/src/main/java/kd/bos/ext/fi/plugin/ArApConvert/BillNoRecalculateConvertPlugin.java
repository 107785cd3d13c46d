/*
 * Marks source entry rows that need no payment recalculation when the converted target bill is
 * saved, and hands their IDs onward as a JSON string stored in an option variable. initVariable
 * records the target and source main entity names, which later steps use to choose their branches,
 * so it must run before the other two methods. afterBuildQueryParemeter uses getSelector to add
 * the extra source fields that the row tests need for the current source type. afterFieldMapping
 * collects the ConvertSource rows of every target bill and tests each row with the rule for its
 * target and source pair. It adds the entry ID of each row that passes and, when at least one row
 * passes, writes the IDs to the noRecalculateSrcEntryIds variable.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;

/**
 * 转换时记录保存时不需要重新计算款项的源单分录ID
 * */
public class BillNoRecalculateConvertPlugin extends AbstractConvertPlugIn {

	// 目标单据主实体标识
	private String targetEntityNumber;

	// 源单主实体标识
	private String srcEntityNumber;

	/**
	 * 初始化参数
	 */
	@Override
	public void initVariable(InitVariableEventArgs e) {

		// These two names drive every branch in getSelector and afterFieldMapping, which only
		// compare them against fixed entity keys.
		targetEntityNumber = this.getTgtMainType().getName();
		srcEntityNumber = this.getSrcMainType().getName();
	}

	/**
	 * 按源单类型追加需要查询的源单字段
	 */
	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		// The fields added here are the ones later read through getValue, so a row test can only
		// use values that were queried at this step.
		List<String> selectorSrcField = getSelector();
		for (String srcField : selectorSrcField) {
			e.addSrcField(srcField);
		}
	}

	/**
	 * 收集保存时不需要重新计算款项的源单分录ID
	 */
	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {

		// 取转换生成的目标单据
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

		// Rows from all target bills go into one list, so each test below runs once per source row
		// no matter which bill the row mapped into; the bill count only sets the starting
		// capacity.
		List<DynamicObject> srcRows = new ArrayList<>(billDataEntitys.length);
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			// ConvertSource 为该目标单据对应的源单行
			@SuppressWarnings("unchecked")
			List<DynamicObject> rows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
			srcRows.addAll(rows);
		}
		// With no source rows there is nothing to test, so the option variable is left unset.
		if(ObjectUtils.isEmpty(srcRows)){
			return;
		}

		// A set keeps each entry ID once, even if the same source row appears under more than one
		// target bill.
		Set<Long> noRecalculateSrcEntryIds = new HashSet<>(billDataEntitys.length);

		// 目标单据为财务应付单
		if ("ap_finapbill".equals(targetEntityNumber)) {
			// 入库单
			if ("im_purinbill".equals(srcEntityNumber)) {
				for (DynamicObject srcRow : srcRows) {
					// BigDecimal.compareTo ignores scale, so a stored 0.00 counts as zero here and
					// in every other zero check below.
					Long entryId = (Long) getValue(e, srcRow, "billentry.id");
					// verifyqty 为0时，保存时不需要重新计算款项
					BigDecimal verifyqty = (BigDecimal) getValue(e, srcRow, "billentry.verifyqty");
					if (verifyqty.compareTo(BigDecimal.ZERO) == 0) {
						noRecalculateSrcEntryIds.add(entryId);
					}
				}
			}

			// 采购合同或采购订单
			if ("conm_purcontract".equals(srcEntityNumber) || "pm_purorderbill".equals(srcEntityNumber)) {
				for (DynamicObject srcRow : srcRows) {
					Long entryId = (Long) getValue(e, srcRow, "billentry.id");
					BigDecimal joinpayablepriceqty = (BigDecimal) getValue(e, srcRow, "billentry.joinpayablepriceqty");
					if (joinpayablepriceqty.compareTo(BigDecimal.ZERO) == 0) { // joinpayablepriceqty 为0时，保存时不需要重新计算款项
						noRecalculateSrcEntryIds.add(entryId);
					}
				}
			}

			// 业务应付单
			if ("ap_busbill".equals(srcEntityNumber)) {
				// Business payable rows use the "entry" entry key, not "billentry". For example,
				// e_quantity 5, e_unwoffqty 5, e_amount 100, e_unwoffnotaxamt 100 and both
				// invoiced values 0 qualify, but e_unwoffqty 4 does not.
				for (DynamicObject srcRow : srcRows) {
					Long entryId = (Long) getValue(e, srcRow, "entry.id");
					// 当e_invoicedqty已开票数量为0，e_invoicednotaxamt已开票金额(无税)为0，e_unwoffqty未核销数量=数量，e_unwoffnotaxamt未核销金额（无税）=金额时，保存时不需要重新计算款项
					BigDecimal e_invoicedqty = (BigDecimal) getValue(e, srcRow, "entry.e_invoicedqty");
					BigDecimal e_invoicednotaxamt = (BigDecimal) getValue(e, srcRow, "entry.e_invoicednotaxamt");
					BigDecimal e_unwoffqty = (BigDecimal) getValue(e, srcRow, "entry.e_unwoffqty");
					BigDecimal e_quantity = (BigDecimal) getValue(e, srcRow, "entry.e_quantity");
					BigDecimal e_unwoffnotaxamt = (BigDecimal) getValue(e, srcRow, "entry.e_unwoffnotaxamt");
					BigDecimal e_amount = (BigDecimal) getValue(e, srcRow, "entry.e_amount");
					if (e_invoicedqty.compareTo(BigDecimal.ZERO) == 0
							&& e_invoicednotaxamt.compareTo(BigDecimal.ZERO) == 0
							&& e_unwoffqty.compareTo(e_quantity) == 0
							&& e_unwoffnotaxamt.compareTo(e_amount) == 0) {
						noRecalculateSrcEntryIds.add(entryId);
					}
				}
			}

			// 报销单
			if ("er_publicreimbursebill".equals(srcEntityNumber)) {
				for (DynamicObject srcRow : srcRows) {
					Long entryId = (Long) getValue(e, srcRow, "expenseentryentity.id");
					// The Integer is unboxed for the comparison with 0.
					Integer iscreateappaycount = (Integer) getValue(e, srcRow,
							"expenseentryentity.iscreateappaycount");
					// iscreateappaycount 为0时，保存时不需要重新计算款项
					if (0 == iscreateappaycount) {
						noRecalculateSrcEntryIds.add(entryId);
					}
				}
			}
		}

		// 业务应付单的 是否重新计算款项
		if ("ap_busbill".equals(targetEntityNumber)) {
			// 采购合同或采购订单
			if ("conm_purcontract".equals(srcEntityNumber) || "pm_purorderbill".equals(srcEntityNumber)) {
				// A business payable target reuses the financial payable rules for these sources
				// and for inbound bills, but it has no branch for business payable or
				// reimbursement sources, so rows from those sources are never added here.
				for (DynamicObject srcRow : srcRows) {
					Long entryId = (Long) getValue(e, srcRow, "billentry.id");
					BigDecimal joinpayablepriceqty = (BigDecimal) getValue(e, srcRow, "billentry.joinpayablepriceqty");
					// joinpayablepriceqty 为0时，保存时不需要重新计算款项
					if (joinpayablepriceqty.compareTo(BigDecimal.ZERO) == 0) {
						noRecalculateSrcEntryIds.add(entryId);
					}
				}
			}

			// 入库单
			if ("im_purinbill".equals(srcEntityNumber)) {
				for (DynamicObject srcRow : srcRows) {
					Long entryId = (Long) getValue(e, srcRow, "billentry.id");
					// verifyqty 为0时，保存时不需要重新计算款项
					BigDecimal verifyqty = (BigDecimal) getValue(e, srcRow, "billentry.verifyqty");
					if (verifyqty.compareTo(BigDecimal.ZERO) == 0) {
						noRecalculateSrcEntryIds.add(entryId);
					}
				}
			}
		}

		// 目标单据为财务应收单
		if ("ar_finarbill".equals(targetEntityNumber)) {
			// 销售合同或销售订单
			if ("conm_salcontract".equals(srcEntityNumber) || "sm_salorder".equals(srcEntityNumber)) {
				// The financial receivable and business receivable targets apply the same checks
				// to contract and order sources.
				for (DynamicObject srcRow : srcRows) {
					Long entryId = (Long) getValue(e, srcRow, "billentry.id");
					// arjoinqty 为0时，保存时不需要重新计算款项
					BigDecimal arjoinqty = (BigDecimal) getValue(e, srcRow, "billentry.arjoinqty");
					if (arjoinqty.compareTo(BigDecimal.ZERO) == 0) {
						noRecalculateSrcEntryIds.add(entryId);
					}
				}
			}

			// 出库单
			if ("im_saloutbill".equals(srcEntityNumber)) {
				for (DynamicObject srcRow : srcRows) {
					Long entryId = (Long) getValue(e, srcRow, "billentry.id");
					// remainjoinpriceqty - returnqty(退货数量) = qty(实际出库数量)时，保存时不需要重新计算款项
					BigDecimal remainjoinpriceqty = (BigDecimal) getValue(e, srcRow, "billentry.remainjoinpriceqty");
					BigDecimal returnqty = (BigDecimal) getValue(e, srcRow, "billentry.returnqty");
					BigDecimal qty = (BigDecimal) getValue(e, srcRow, "billentry.qty");
					// The row qualifies when remaining quantity minus returned quantity equals the
					// outbound quantity. For example, 10 − 2 = 8 with qty 8 is added, while qty 7
					// is not.
					if (remainjoinpriceqty.subtract(returnqty).compareTo(qty) == 0) {
						noRecalculateSrcEntryIds.add(entryId);
					}
				}
			}

			// 业务应收单
			if ("ar_busbill".equals(srcEntityNumber)) {
				for (DynamicObject srcRow : srcRows) {
					Long entryId = (Long) getValue(e, srcRow, "entry.id");
					// 当e_invoicedqty已开票数量为0，e_invoicednotaxamt已开票金额(无税)为0，e_relateinvqty为0，e_relateinvamt为0，e_unwoffqty未核销数量=数量，e_unwoffnotaxamt未核销金额（无税）=金额时，保存时不需要重新计算款项
					BigDecimal e_invoicedqty = (BigDecimal) getValue(e, srcRow, "entry.e_invoicedqty");
					BigDecimal e_invoicednotaxamt = (BigDecimal) getValue(e, srcRow, "entry.e_invoicednotaxamt");
					BigDecimal e_relateinvqty = (BigDecimal) getValue(e, srcRow, "entry.e_relateinvqty");
					BigDecimal relateinvamt = (BigDecimal) getValue(e, srcRow, "entry.e_relateinvamt");
					BigDecimal e_unwoffqty = (BigDecimal) getValue(e, srcRow, "entry.e_unwoffqty");
					BigDecimal e_quantity = (BigDecimal) getValue(e, srcRow, "entry.e_quantity");
					BigDecimal e_unwoffnotaxamt = (BigDecimal) getValue(e, srcRow, "entry.e_unwoffnotaxamt");
					BigDecimal e_amount = (BigDecimal) getValue(e, srcRow, "entry.e_amount");
					// This test requires all six conditions, including zero related-invoice
					// quantity and amount. For example, quantity 3, unwritten-off 3, amount 60,
					// unwritten-off amount 60 and all four invoice values 0 qualify; a
					// related-invoice amount of 10 excludes the row.
					if (e_invoicedqty.compareTo(BigDecimal.ZERO) == 0
							&& e_invoicednotaxamt.compareTo(BigDecimal.ZERO) == 0
							&& e_relateinvqty.compareTo(BigDecimal.ZERO) == 0
							&& relateinvamt.compareTo(BigDecimal.ZERO) == 0
							&& e_unwoffqty.compareTo(e_quantity) == 0
							&& e_unwoffnotaxamt.compareTo(e_amount) == 0) {
						noRecalculateSrcEntryIds.add(entryId);
					}
				}
			}
		}

		// 业务应收单的 是否重新计算款项
		if ("ar_busbill".equals(targetEntityNumber)) {
			// 销售合同或销售订单
			if ("conm_salcontract".equals(srcEntityNumber) || "sm_salorder".equals(srcEntityNumber)) {
				for (DynamicObject srcRow : srcRows) {
					Long entryId = (Long) getValue(e, srcRow, "billentry.id");
					// arjoinqty 为0时，保存时不需要重新计算款项
					BigDecimal arjoinqty = (BigDecimal) getValue(e, srcRow, "billentry.arjoinqty");
					if (arjoinqty.compareTo(BigDecimal.ZERO) == 0) {
						noRecalculateSrcEntryIds.add(entryId);
					}
				}
			}
			// 出库单
			if ("im_saloutbill".equals(srcEntityNumber)) {
				for (DynamicObject srcRow : srcRows) {
					Long entryId = (Long) getValue(e, srcRow, "billentry.id");
					// remainjoinpriceqty - returnqty(退货数量) = qty(实际出库数量)时，保存时不需要重新计算款项
					BigDecimal remainjoinpriceqty = (BigDecimal) getValue(e, srcRow, "billentry.remainjoinpriceqty");
					BigDecimal returnqty = (BigDecimal) getValue(e, srcRow, "billentry.returnqty");
					BigDecimal qty = (BigDecimal) getValue(e, srcRow, "billentry.qty");
					if (remainjoinpriceqty.subtract(returnqty).compareTo(qty) == 0) {
						noRecalculateSrcEntryIds.add(entryId);
					}
				}
			}
		}
		
		// The variable is set only when at least one ID qualified. If none did, it stays unset
		// rather than holding an empty array.
		if (noRecalculateSrcEntryIds.size() > 0) {
			getOption().setVariableValue("noRecalculateSrcEntryIds", SerializationUtils.toJsonString(noRecalculateSrcEntryIds));
			
		}
	}
	
	
	/**
	 * Looks up the field's property by its full path key, such as "billentry.verifyqty", and reads
	 * that property's value from the given source row.
	 */
	private Object getValue(AfterFieldMappingEventArgs e, DynamicObject srcRow, String field) {
		return ((DynamicProperty) e.getFldProperties().get(field)).getValue(srcRow);
	}
	
	/**
	 * Field choice depends only on the source type and ignores the target. For example, a
	 * reimbursement source always adds iscreateappaycount even when the target branch does not
	 * read it. The capacity of 8 matches the largest group, which is the eight business receivable
	 * fields.
	 */
	private List<String> getSelector() {
		// 明细相关字段
		List<String> selector = new ArrayList<>(8);
		// 入库单
		if ("im_purinbill".equals(srcEntityNumber)) {
			selector.add("billentry.verifyqty");
		}
		// 采购合同或采购订单
		if ("conm_purcontract".equals(srcEntityNumber) || "pm_purorderbill".equals(srcEntityNumber)) {
			selector.add("billentry.joinpayablepriceqty");
		}
		// 销售合同或销售订单
		if ("conm_salcontract".equals(srcEntityNumber) || "sm_salorder".equals(srcEntityNumber)) {
			selector.add("billentry.arjoinqty");
		}
		// 出库单
		if ("im_saloutbill".equals(srcEntityNumber)) {
			selector.add("billentry.remainjoinpriceqty");
			selector.add("billentry.returnqty"); // 退货数量
			selector.add("billentry.qty"); // 实际出库数量
		}
		// 业务应付单
		if ("ap_busbill".equals(srcEntityNumber)) {
			selector.add("entry.e_invoicedqty");
			selector.add("entry.e_invoicednotaxamt");
			selector.add("entry.e_unwoffqty");
			selector.add("entry.e_quantity");
			selector.add("entry.e_unwoffnotaxamt");
			selector.add("entry.e_amount");
		}
		// 业务应收单
		if ("ar_busbill".equals(srcEntityNumber)) {
			selector.add("entry.e_invoicedqty");
			selector.add("entry.e_invoicednotaxamt");
			selector.add("entry.e_relateinvqty");
			selector.add("entry.e_relateinvamt");
			selector.add("entry.e_unwoffqty");
			selector.add("entry.e_quantity");
			selector.add("entry.e_unwoffnotaxamt");
			selector.add("entry.e_amount");
		}
		// 报销单
		if ("er_publicreimbursebill".equals(srcEntityNumber)) {
			selector.add("expenseentryentity.iscreateappaycount");
		}
		// An unlisted source type gives an empty list, so no extra fields are queried.
		return selector;
	}
}
