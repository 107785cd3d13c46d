package kd.bos.ext.bd.common.vo;

/**
 * One entry row of a bill for barcode generation: the entry's name and the row id.
 */
public class BarcodeBillEntryData {

	private String entryName;
	private Long entryId;

	public String getEntryName() {
		return entryName;
	}

	public void setEntryName(String entryName) {
		this.entryName = entryName;
	}

	public Long getEntryId() {
		return entryId;
	}

	public void setEntryId(Long entryId) {
		this.entryId = entryId;
	}
}
