/*
 * Fills an operation result for reversal voucher generation from the voucher build reports.
 * buildOperateResult restricts ai_buildreport to the given bill ids, a minimum creation time and
 * build type "9". processDataSet then walks the matching rows and marks each bill successful or
 * failed by the first row that decides it.
 */
package kd.bos.ext.fi.ai;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.operation.DapOperationResultHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReverseVoucherUtil {

    /**
     * errorresult and isexceptionreport feed getMessageFromRow, as do the entry message and the
     * entry error level.
     */
    private static final String SQL = "id,sourcebillno,fsourcebillid,buildstate,entryentity.message,entryentity.errlevel,entryentity.seq,errorresult,isexceptionreport";

    /**
     * 根据凭证生成报告填充冲销凭证的操作结果
     */
    public static void buildOperateResult(OperationResult result, Set<Long> idSet, Date time){
        // 构建查询条件
        QFilter qFilter = createQFilter(idSet, time);

        // 使用QueryServiceHelper.queryDataSet查询数据
        processDataSet(result, idSet, qFilter);
    }

    private static QFilter createQFilter(Set<Long> idSet, Date time) {
        // Only reports created at or after time count, so reports from earlier runs for the same
        // bills are ignored.
        QFilter qFilter = new QFilter("fsourcebillid", "in", idSet).and(new QFilter("createtime", ">=", time));
        // 业务类型=冲销凭证
        qFilter.and(new QFilter("buildvouchertype", "=", "9"));
        return qFilter;
    }

    private static void processDataSet(OperationResult result, Set<Long> idSet, QFilter qFilter) {
        // Holds the bills still waiting for an outcome. A bill leaves once it gets success or an
        // error, so later rows for it are skipped and each bill is reported at most once.
        Set<Long> addMessageBillIds = new HashSet<>(idSet);
        // 按生成状态升序、创建时间降序查询凭证生成报告
        try (DataSet ds = QueryServiceHelper.queryDataSet(DapOperationResultHelper.class.getName(), "ai_buildreport",
                SQL, qFilter.toArray(), "buildstate asc,createtime desc")) {
            for (Row row : ds) {
                Long billId = row.getLong("fsourcebillid");

                // 在idSet中获得单据id
                if (!addMessageBillIds.contains(billId)) {
                    continue;
                }
                // buildstate=0，将单据id放到成功响应中，继续下一条
                String buildState = row.getString("buildstate");
                // Because state 0 sorts ahead of higher states, a successful report for a bill is
                // met before its failed ones.
                if ("0".equals(buildState)) {
                    result.getSuccessPkIds().add(billId);
                    addMessageBillIds.remove(billId);
                }
                // 其他状态：取得错误信息后将单据id放到失败响应中
                else
                {
                    String message = getMessageFromRow(row);
                    // A row without a usable message leaves the bill pending, so a later row may
                    // still decide it. Bills never decided get neither success nor error.
                    if (message != null) {
                        addMessageBillIds.remove(billId);
                        OperateErrorInfo errorInfo = createErrorInfo(billId, message);
                        result.setSuccess(false);
                        result.addErrorInfo(errorInfo);
                    }
                }
            }
        }
    }

    private static String getMessageFromRow(Row row) {
        // An exception report uses errorresult only when it is non-empty and at most 50 characters
        // long. Otherwise it returns a generic message pointing to the report's stack information,
        // and a null flag counts as false.
        if (Boolean.TRUE.equals(row.getBoolean("isexceptionreport"))) {
            String error = row.getString("errorresult");
            return error != null && !error.isEmpty() && error.length() <= 50 ? error : ResManager.loadKDString("“冲销凭证”异常，请查看凭证生成报告“异常堆栈信息”或者联系对应开发处理。", "ReverseVoucherUtil_1", "bos-ext-fi");
        }
        String errLevel = row.getString("entryentity.errlevel");
        // Otherwise, only an entry whose error level is "2" after trimming supplies a message.
        if (errLevel != null && "2".equalsIgnoreCase(errLevel.trim())) {
            return row.getString("entryentity.message");
        }
        return null;
    }

    private static OperateErrorInfo createErrorInfo(Long billId, String message) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setLevel(ErrorLevel.Error);
        errorInfo.setMessage(message);
        errorInfo.setPkValue(billId);
        errorInfo.setTitle(ResManager.loadKDString("冲销凭证","ReverseVoucherUtil_2","bos-ext-fi"));
        return errorInfo;
    }
}
