/*
 * Carries the quote data, keyed by a Long id, and the data model to handlers before a quote runs.
 * It also holds the selected rows and a cancel flag and message that a handler can set to veto the
 * quote. Its per-position row lookup works the same way as the after-event's.
 */
package kd.bos.ext.scmc.operation.quote.events;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class BeforeDoQuoteEventArgs {
	/**
	 * Public as well as reachable through isCancel and setCancel, so writing the field and calling
	 * the setter change the same flag; it starts false.
	 */
	public boolean cancel = false;
	private Map<Long, Map<String, Object>> quoteDataEntity;
	private String cancelMessage;
	private IDataModel model;
	private int[] selectRows;
	private Map<String, List<Integer>> allPositionSelectRows = new HashMap<String, List<Integer>>();

	public void setSelectRows(int[] selectRows) {
		this.selectRows = selectRows;
	}

	/**
	 * Unlike the after-event args, gives back null rather than an empty array when no rows were
	 * set.
	 */
	public int[] getSelectRows() {
		return selectRows;
	}

	public Map<String, List<Integer>> getAllPositionSelectRows() {
		return allPositionSelectRows;
	}

	public void setAllPositionSelectRows(Map<String, List<Integer>> allPositionSelectRows) {
		this.allPositionSelectRows = allPositionSelectRows;
	}

	public IDataModel getModel() {
		return model;
	}

	public void setModel(IDataModel model) {
		this.model = model;
	}

	public BeforeDoQuoteEventArgs(Map<Long, Map<String, Object>> dataEntity) {

		quoteDataEntity = dataEntity;
	}

	public Map<Long, Map<String, Object>> getQuoteDataEntity() {
		return quoteDataEntity;
	}

	public void setQuoteDataEntity(Map<Long, Map<String, Object>> quoteDataEntity) {
		this.quoteDataEntity = quoteDataEntity;
	}

	/**
	 * 取消报价操作，默认否
	 */
	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public String getCancelMessage() {
		return cancelMessage;
	}

	public void setCancelMessage(String cancelMessage) {
		this.cancelMessage = cancelMessage;
	}

	/**
	 * Returns a fresh int copy of the position's row list, or an empty array when the position has
	 * no entry.
	 */
	public int[] getSelectRowsByPosition(String pricePositon) {
		List<Integer> actualSelectRows = this.allPositionSelectRows.get(pricePositon);
		int[] quoteRows = new int[0];
		if (actualSelectRows != null) {
			quoteRows = new int[actualSelectRows.size()];
			for (int i = 0; i < actualSelectRows.size(); i++) {
				quoteRows[i] = actualSelectRows.get(i);
			}
		}
		return quoteRows;
	}

}
