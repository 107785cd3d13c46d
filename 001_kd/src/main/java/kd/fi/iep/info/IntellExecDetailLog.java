/*
 * Holds a display summary of one execution-detail log. The main constructor copies the bill
 * number, status, operation and entity code from a saved log object and shortens its message. The
 * no-arg constructor and setters allow the same fields to be filled one by one.
 */
package kd.fi.iep.info;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class IntellExecDetailLog {

	private String srcbillnumber;

	private String execdetail;

	private String execstatus;

	private String oper;

	private String opername;

	private String bussiness;

	private String bussinessName;

	/**
	 * The message is passed through groupString. opername is read from the log's "opname" field.
	 */
	public IntellExecDetailLog(DynamicObject logObj, String bussinessName) {
		super();
		this.srcbillnumber = logObj.getString("srcbillnumber");
		this.execdetail = groupString(logObj.getString("execdetail"));
		this.execstatus = logObj.getString("execstatus");
		this.oper = logObj.getString("oper");
		this.opername = logObj.getString("opname");
		this.bussiness = logObj.getString("bussiness");
		this.bussinessName = bussinessName;
	}

	public IntellExecDetailLog() {

	}

	/**
	 * An empty message becomes "unknow reason". Otherwise the text after the first colon is
	 * returned: "TraceId:t1  stock short" gives "t1  stock short". Text without a colon is
	 * returned whole, since indexOf gives -1 and substring(0) keeps everything. If the first colon
	 * is the last character, the whole text is also returned.
	 */
	private String groupString(String details) {
		details = StringUtils.isEmpty(details) ? "unknow reason" : details;
		if (details.indexOf(":") == details.length() - 1) {
			return details;
		}
		return details.substring(details.indexOf(":") + 1);
	}

	public String getSrcbillnumber() {
		return srcbillnumber;
	}

	public void setSrcbillnumber(String srcbillnumber) {
		this.srcbillnumber = srcbillnumber;
	}

	public String getExecdetail() {
		return execdetail;
	}

	public void setExecdetail(String execdetail) {
		this.execdetail = execdetail;
	}

	public String getExecstatus() {
		return execstatus;
	}

	public void setExecstatus(String execstatus) {
		this.execstatus = execstatus;
	}

	public String getOper() {
		return oper;
	}

	public void setOper(String oper) {
		this.oper = oper;
	}

	public String getOpername() {
		return opername;
	}

	public void setOpername(String opername) {
		this.opername = opername;
	}

	public String getBussiness() {
		return bussiness;
	}

	public void setBussiness(String bussiness) {
		this.bussiness = bussiness;
	}

	public String getBussinessName() {
		return bussinessName;
	}

	public void setBussinessName(String bussinessName) {
		this.bussinessName = bussinessName;
	}

}
