/*
 * Fills an OperationResult with a success or an error for each bill of a voucher generation run. A
 * non-blank service error marks every bill failed without any query. Otherwise the ai_buildreport
 * rows written since start are read, and each bill takes the first row that settles it. Bills are
 * tracked in an open set: a bill leaves the set at its first success or at its first error that
 * has a message, so the query reports each bill at most once.
 */
package kd.bos.ext.fi.ai.operation;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按凭证生成报告（ai_buildreport）填写生成、预览凭证的操作结果
 */
public class DapOperationResultHelper {

    private static final String FIELDS = "fsourcebillid,buildstate,errorresult,isexceptionreport,entryentity.message,entryentity.errlevel";

    public static OperationResult buildResult(Long[] billIds, String error, OperationResult sr, Date start) {
        return buildResult(billIds, error, sr, start, false);
    }

    /**
     * 服务返回错误时每张单据记该错误；否则取 start 之后的生成报告：生成状态 "0" 为成功，其余记报告中的错误。
     * 预生成（preBuild）时没有报告的单据也算成功。
     */
    public static OperationResult buildResult(Long[] billIds, String error, OperationResult sr, Date start, boolean preBuild) {
        String title = ResManager.loadKDString("生成凭证", "DapOperationResultHelper_0", "bos-ext-fi");
        if (StringUtils.isNotBlank(error)) {
            for (Long billId : billIds) {
                addError(sr, billId, error, title);
            }
            return sr;
        }
        Set<Long> open = new HashSet<>(Arrays.asList(billIds));
        QFilter filter = new QFilter("fsourcebillid", "in", open).and(new QFilter("createtime", ">=", start));
        try (DataSet ds = QueryServiceHelper.queryDataSet(DapOperationResultHelper.class.getName(), "ai_buildreport",
                FIELDS, filter.toArray(), "buildstate asc,createtime desc")) {
            for (Row row : ds) {
                Long billId = row.getLong("fsourcebillid");
                if (!open.contains(billId)) {
                    continue;
                }
                if ("0".equals(row.getString("buildstate"))) {
                    addSuccess(sr, billId);
                    open.remove(billId);
                    continue;
                }
                String message = Boolean.TRUE.equals(row.getBoolean("isexceptionreport")) ? row.getString("errorresult")
                        : ("2".equals(trim(row.getString("entryentity.errlevel"))) ? row.getString("entryentity.message") : null);
                // A row with a blank message leaves the bill open, so a later row for that bill
                // can still decide it.
                if (StringUtils.isNotBlank(message)) {
                    open.remove(billId);
                    addError(sr, billId, message, title);
                }
            }
        }
        if (preBuild) {
            // This also covers bills whose reports all lacked a message.
            open.forEach(billId -> addSuccess(sr, billId));
        }
        return sr;
    }

    private static void addSuccess(OperationResult sr, Long billId) {
        // The check keeps a bill from being listed twice.
        if (!sr.getSuccessPkIds().contains(billId)) {
            sr.getSuccessPkIds().add(billId);
        }
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /** The failed result carries its first error as its message, as the callers read it. */
    private static void addError(OperationResult sr, Long billId, String message, String title) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setLevel(ErrorLevel.Error);
        errorInfo.setMessage(message);
        errorInfo.setPkValue(billId);
        errorInfo.setTitle(title);
        sr.addErrorInfo(errorInfo);
        if (StringUtils.isBlank(sr.getMessage())) {
            sr.setMessage(message);
        }
        // One error fails the whole result, while bills already in the success list stay there.
        sr.setSuccess(false);
    }
}
