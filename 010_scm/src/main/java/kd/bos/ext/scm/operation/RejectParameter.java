package kd.bos.ext.scm.operation;

/**
 * Keys of the reject-reason operation parameter. Each key is also the name of the checkbox field
 * that RejectReasonCusPlugin shows it in.
 */
public final class RejectParameter {

	public static final String REASON_VISIBLE = "reasonvisible";
	public static final String REASON_MUST_INPUT = "reasonmustinput";
	public static final String REASON_ATT_VISIBLE = "reasonattvisible";
	public static final String REASON_ATT_MUST_INPUT = "reasonattmustinput";

	private RejectParameter() {
	}
}
