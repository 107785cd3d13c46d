package kd.bos.ext.bd.common.vo;

import java.util.List;

/**
 * What the barcode service generates for one bill: the bill id, how many barcodes (per item) and
 * the entry rows involved.
 */
public class BarcodeGenerateOption {

	private long billId;
	private int count;
	private List<BarcodeBillEntryData> entryNameIds;

	public long getBillId() {
		return billId;
	}

	public void setBillId(long billId) {
		this.billId = billId;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<BarcodeBillEntryData> getEntryNameIds() {
		return entryNameIds;
	}

	public void setEntryNameIds(List<BarcodeBillEntryData> entryNameIds) {
		this.entryNameIds = entryNameIds;
	}
}
