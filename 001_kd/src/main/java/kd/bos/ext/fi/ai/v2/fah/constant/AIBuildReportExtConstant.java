/*
 * Holds the entity keys for the build report and for its new header and new entry, so code can
 * refer to them by name.
 */
package kd.bos.ext.fi.ai.v2.fah.constant;

public class AIBuildReportExtConstant {
  // ai_buildreport
  public static final String AI_BUILDREPORT  = "ai_buildreport";
  // ai_newbuildreporthead
  public static final String AI_NEWBUILDREPORTHEAD  = "ai_newbuildreporthead";
  // ai_newbuildreportentry
  public static final String AI_NEWBUILDREPORTENTRY  = "ai_newbuildreportentry";
}
