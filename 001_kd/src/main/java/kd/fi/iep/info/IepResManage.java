/*
 * Holds two shared string constants.
 */
package kd.fi.iep.info;

public class IepResManage {
	
	public static final String NO_DATA_FOUND = "";
	public static final String FAIL_DATA_FOUND = "";

}
