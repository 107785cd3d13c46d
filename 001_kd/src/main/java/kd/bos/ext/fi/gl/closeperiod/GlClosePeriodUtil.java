/*
 * Runs one general-ledger close-period check remotely. It serializes the context to JSON and calls
 * ClosePeriodCheckService.execute with the check item number. The JSON reply is parsed into a
 * GlClosePeriodCheckServiceResult, and its CheckResult is returned. A missing item or context, an
 * unsuccessful run and a parse failure all end in a KDBizException.
 */
package kd.bos.ext.fi.gl.closeperiod;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.servicehelper.DispatchServiceHelper;

public class GlClosePeriodUtil {

    /**
     * The private constructor leaves the class usable only through its static methods.
     */
    private GlClosePeriodUtil() {
    }

    protected static CheckResult invokeGLClosePeriodCheckService(GLClosePeriodCheckItem checkItem,
                                                                 CheckContext context) {
        if (checkItem == null) {
            throw new KDBizException(ResManager.loadKDString("执行总账结账检查检查项不存在。", "GlClosePeriodUtil_0", "bos-ext-fi"));
        }

        if (context == null) {
            throw new KDBizException(ResManager.loadKDString("执行总账结账检查检查参数为空。", "GlClosePeriodUtil_1", "bos-ext-fi"));
        }
        String contextParam = SerializationUtils.toJsonString(context);
        Object result = DispatchServiceHelper.invokeBizService("fi",
                "gl",
                "ClosePeriodCheckService",
                "execute",
                new Object[]{contextParam, checkItem.getNumber()});
        // The service reply is taken as JSON text through its toString.
        String josn = result.toString();
        try {
            GlClosePeriodCheckServiceResult checkServiceResult = SerializationUtils.fromJsonString(josn, GlClosePeriodCheckServiceResult.class);
            if (!checkServiceResult.isExcuteSuccess) {
                // This exception is thrown inside the try, so the catch below catches it again and
                // wraps its stack text in a new exception of the same message key.
                throw new KDBizException(ResManager.loadKDString("执行总账结账检查发生错误：%1$s。", "GlClosePeriodUtil_2", "bos-ext-fi",
                        checkServiceResult.getErrorMsg()));
            }
            return checkServiceResult.getCheckResult();
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("执行总账结账检查发生错误：%1$s。", "GlClosePeriodUtil_2", "bos-ext-fi",
                    printError(e)));
        }
    }

    /**
     * Builds the text recursively, with each cause's text first, a newline, and then this
     * throwable's own stack trace. For A caused by B, the result is B's trace, a newline, then A's
     * full trace.
     */
    private static String printError(Throwable t) {
        if (null == t) {
            return null;
        }
        StringBuilder upper = new StringBuilder();
        if (null != t.getCause() && null != t.getCause().getStackTrace()) {
            upper.append(printError(t.getCause())).append("\n");
        }

        StringWriter sW = new StringWriter();
        try (PrintWriter pW = new PrintWriter(sW)) {
            t.printStackTrace(pW);
            pW.flush();
        } catch (Exception ignore) {
        }
        upper.append(sW.toString());

        return upper.toString();
    }
}
