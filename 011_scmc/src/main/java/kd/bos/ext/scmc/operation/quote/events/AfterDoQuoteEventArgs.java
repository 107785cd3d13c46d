/*
 * Carries the outcome of a quote operation to handlers: the form view, the selected row indexes as
 * one flat array and as per-position lists keyed by a position string, and a flag marking calls
 * made from a listener. Both row getters return empty arrays instead of null when nothing was
 * recorded.
 */
package kd.bos.ext.scmc.operation.quote.events;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class AfterDoQuoteEventArgs {

	private int[] selectRows;

	private Map<String,List<Integer>> allPositionSelectRows = new HashMap<String,List<Integer>>();

	private IFormView view;
	
	/*
	 * 用于区分是否是监听器的调用方法。
	 */
	private boolean islistener;
	
	public boolean isIslistener() {
		return islistener;
	}

	public void setIslistener(boolean islistener) {
		this.islistener = islistener;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public void setSelectRows(int[] selectRows) {
		this.selectRows = selectRows;
	}

	public int[] getSelectRows() {
		if(selectRows == null) {
			return new int[0];
		}
		return selectRows;
	}

	public Map<String, List<Integer>> getAllPositionSelectRows() {
		return allPositionSelectRows;
	}

	public void setAllPositionSelectRows(Map<String, List<Integer>> allPositionSelectRows) {
		this.allPositionSelectRows = allPositionSelectRows;
	}
	
	/**
	 * Unboxes the list stored under the given position into a new int array, so edits to the
	 * result never touch the map; an unknown position gives a zero-length array.
	 */
	public int[] getSelectRowsByPosition(String pricePositon) {
		List<Integer> actualSelectRows = this.allPositionSelectRows.get(pricePositon);
		int[] quoteRows = new int[0];
		if(actualSelectRows != null) {
			quoteRows = new int[actualSelectRows.size()];
			for(int i = 0;i<actualSelectRows.size();i++) {
				quoteRows[i]=actualSelectRows.get(i);
			}
		}
		return quoteRows;
	}

}
