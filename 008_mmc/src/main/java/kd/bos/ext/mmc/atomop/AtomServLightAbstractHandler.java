/*
 * Wraps the building of operation plugins so that any failure is logged before it reaches the
 * caller. createWorker hands off to the subclass's create. If that throws, createWorker opens a
 * separate new transaction, turns the exception into a title and a detail text, and writes them as
 * one info log entry with the current org, user and time. It then rethrows the exception wrapped
 * in a KDException. setInparam is a helper that subclasses call to copy a JSON object of string
 * parameters into a plugin's option variables.
 */
package kd.bos.ext.mmc.atomop;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.IOperationServicePlugIn;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

/**
 * 原子操作服务调用主类
 */
public abstract class AtomServLightAbstractHandler implements IAtomServLightHandler {
    /**
     * Used as the ErrorCode code for the exceptions raised by createWorker and setInparam.
     */
    private final static String CLASS_NAME = "AtomServLightHandler";

    private static final Log logger = LogFactory.getLog(AtomServLightAbstractHandler.class);

    @Override
    public List<IOperationServicePlugIn> createWorker(String billid, String opnum) {
        // Any exception from create is caught here, logged and rethrown wrapped, including a
        // KDBizException raised by setInparam.
        try {
            return this.create(billid, opnum);
        } catch (Exception ex) {
            // Logging runs under its own requiresNew transaction, so it is kept apart from
            // whatever transaction the failing create was part of.
            TXHandle tx = TX.requiresNew("mpdm_atomserv");
            boolean logFailed = false;
            try {
                this.log(ex);
            } catch (Exception logEx) {
                // 日志记录失败时回滚日志事务，并把失败原因附加到原异常上
                tx.markRollback();
                ex.addSuppressed(logEx);
                logFailed = true;
            } finally {
                // After a logging failure, a close error is attached to the original exception so
                // that the wrapped exception is still thrown. On the normal path, a close error
                // propagates in its place.
                if (logFailed) {
                    try {
                        tx.close();
                    } catch (Exception closeEx) {
                        ex.addSuppressed(closeEx);
                    }
                } else {
                    tx.close();
                }
            }
            // The error code message falls back to toString when the message is null, so a
            // NullPointerException with no message gives its class name.
            throw new KDException(ex, new ErrorCode(CLASS_NAME, null != ex.getMessage() ? ex.getMessage() : ex.toString()));
        }
    }

    /**
     * Subclasses resolve billid and opnum to the plugins to run; anything thrown here is logged
     * and wrapped by createWorker.
     */
    protected abstract List<IOperationServicePlugIn> create(String billid, String opnum);

    /**
     * 异常日志处理流程：记录日志
     *
     * @param ex 异常
     */
    private void log(Exception ex) {
        // The title prefers the cause. A wrapped exception yields the cause's toString; otherwise
        // the title is the message, or toString when the message is null.
        String title = (ex.getCause() == null ? (null != ex.getMessage() ? ex.getMessage() : ex.toString()) : ex.getCause().toString());
        String detail;
        // KDException supplies its own stack trace text. Other exceptions get toString, a newline,
        // then the frames in Arrays.toString form, such as [A.f(A.java:1), B.g(B.java:2)].
        if (ex instanceof KDException) {
            detail = ((KDException) ex).getStackTraceMessage();
        } else {
            detail = ex.toString() + "\n" + Arrays.toString(ex.getStackTrace());
        }
        this.log(title, ResManager.loadKDString("堆栈信息", "AtomServLightAbstractHandler_0", "bd-mpdm-opplugin"), detail);
    }

    /**
     * 记录日志
     *
     * @param title      异常简要信息（异常message为空则记录异常toString内容）
     * @param detailHead 描述介绍
     * @param detail     异常堆栈完整信息文本内容
     */
    protected void log(String title, String detailHead, String detail) {
        // Builds one CRLF-separated text block and writes it at info level. RequestContext.get()
        // must return a context here, because org and user are read from it.
        StringBuilder sf = new StringBuilder();
        sf.append("mmc_box_ext.AtomServLightAbstractHandler.log: ");
        sf.append("status=error").append("\r\n");
        sf.append("org=").append(RequestContext.get().getOrgId()).append("\r\n");
        sf.append("user=").append(RequestContext.get().getCurrUserId()).append("\r\n");
        sf.append("occurtime=").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append("\r\n");
        // detailHead and title are cut to their first 250 characters, so a 300-character title
        // keeps characters 0 to 249, while detail is written in full. A null title or detailHead
        // throws here.
        sf.append("stacktrace=").append(detailHead.length() > 250 ? detailHead.substring(0, 250) : detailHead).append("\r\n");
        sf.append("title=").append(title.length() > 250 ? title.substring(0, 250) : title).append("\r\n");
        sf.append("stacktrace_tag=").append(detail).append("\r\n");
        logger.info(sf.toString());
    }

    /**
     * 设置输入参数
     *
     * @param inparam 输入参数
     * @param plugin  原子操作
     */
    protected void setInparam(String inparam, IOperationServicePlugIn plugin) {
        // A blank or null inparam leaves the plugin untouched. Otherwise the text must be a JSON
        // object with string values; for example, {"a":"1","b":"x"} sets variable a to 1 and
        // variable b to x.
        if (!StringUtils.isBlank(inparam)) {
            try {
                Map<String, String> params = JSON.parseObject(inparam, new TypeReference<Map<String, String>>() {
                });
                Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    String key = entry.getKey();
                    String val = entry.getValue();
                    // Variables go into the OperateOption that the plugin received through
                    // setContext.
                    plugin.getOption().setVariableValue(key, val);
                }
            } catch (Exception e) {
                String msg = String.format(ResManager.loadKDString("参数：“%1$s”为无法解析为合法字符串。", "AtomServLightAbstractHandler_3", "bos-ext-mmc"), inparam);
                throw new KDBizException(e, new ErrorCode(CLASS_NAME, msg + " [ " + (null != e.getMessage() ? e.getMessage() : e.toString()) + " ]"));
            }
        }
    }

    private long getLogNum() {
        ORM orm = ORM.create();
        return orm.genLongId("mpdm_atmolog");
    }

}
