/*
 * Carries the settings and running state of one operation inside an accounting-scheme execution.
 * This covers the scheme, app, entity and operation identity, batching options, log ids, result
 * counters, status, retry strategy, collected detail-log summaries and failed bill ids. Instances
 * sort by seq. The counter setters add to the current total instead of replacing it. setParams and
 * getHash depend on appId, bussiness and oper, so those must be set before setParams is called.
 */
package kd.fi.iep.info;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.enums.ExecuteType;
import kd.fi.iep.enums.FailRetryStrategy;
import kd.sdk.annotation.SdkDeprecated;

public class IntellExceOperInfo implements Comparable<IntellExceOperInfo> {
    private Long schemaId;
    private String schemaNumber;// 核算方案编码
    private String schemaName;// 核算方案名称
    private ExecuteType executeType;// 执行类型
    private Integer stopStartTime;
    private Integer stopEndTime;
    private String appId;
    private String appNumber;
    private String appName;
    // 参数列
    private String opersystem;
    private String bussiness;
    private String bussinessName;
    private String oper;
    private String operName;
    private Long targetbooksId;
    @JsonIgnore
    private QFilter datafilter;
    private Long creatorId;
    private String creatorName;

    // 动态参数
    @JsonIgnore
    private JSONObject params;
    /** 是否按单传 */
    private boolean issingle;
    /** 批量大小 */
    private int eachbatchsize;
    /** 聚合字段 */
    private String groupbyscoll;
    /** true:停止执行，false:未停止执行 */
    private boolean isStopRuning;
    /** 执行顺序 */
    private int seq;
    /** 批量生成方案总日志编号 */
    private long sumLogId;
    /** 批量总日志编号 */
    private long operLogId;
    /** 执行成功数量 */
    private int operRTSC;
    /** 执行失败数量 */
    private int operRTFC;
    /** 执行状态 */
    private ExecuteStatus executeStatus;
    /** 执行总数 */
    private int operRTC;
    /** 执行结果 */
    private String execDetails;

    /**
     * Summary list filled by addExecDetailLog and addAllExecDetailLogs, and by the batch insert
     * methods of the log DAO.
     */
    private List<IntellExecDetailLog> execDetailLogs = new ArrayList<>(4);

    /** 失败措施 */
    private FailRetryStrategy failRetryStrategy;

    /** 记录本次操作失败的单据id */
    @JsonIgnore
    private Set<Object> failSrcBillIds = new HashSet<>(16);

    public long getSumLogId() {
        return sumLogId;
    }

    public void setSumLogId(long sumLogId) {
        this.sumLogId = sumLogId;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public long getOperLogId() {
        return operLogId;
    }

    public void setOperLogId(long operLogId) {
        this.operLogId = operLogId;
    }

    public int getOperRTC() {
        return operRTC;
    }

    /**
     * Adds to the running total rather than assigning it: setOperRTC(5) followed by setOperRTC(3)
     * leaves operRTC at 8.
     */
    public void setOperRTC(int operRTC) {
        this.operRTC += operRTC;
    }

    public int getOperRTSC() {
        return operRTSC;
    }

    /**
     * Accumulates in the same way as setOperRTC.
     */
    public void setOperRTSC(int operRTSC) {
        this.operRTSC += operRTSC;
    }

    public int getOperRTFC() {
        return operRTFC;
    }

    /**
     * Accumulates in the same way as setOperRTC.
     */
    public void setOperRTFC(int operRTFC) {
        this.operRTFC += operRTFC;
    }

    public String getExecDetails() {
        return execDetails;
    }

    public void setExecDetails(String execDetails) {
        this.execDetails = execDetails;
    }

    public List<IntellExecDetailLog> getExecDetailLogs() {
        return execDetailLogs;
    }

    public void setExecDetailLogs(List<IntellExecDetailLog> execDetailLogs) {
        this.execDetailLogs = execDetailLogs;
    }

    /**
     * Drops the entry once the list already holds 1000 items.
     */
    public void addExecDetailLog(IntellExecDetailLog execDetailLog) {
        if (execDetailLogs.size() < 1000)
            this.execDetailLogs.add(execDetailLog);
    }

    /**
     * Only the current size is checked, so the whole list is added while fewer than 1000 entries
     * are held. For example, 900 held plus 500 added leaves 1400.
     */
    public void addAllExecDetailLogs(List<IntellExecDetailLog> execDetailLogs) {
        if (this.execDetailLogs.size() < 1000)
            this.execDetailLogs.addAll(execDetailLogs);
    }

    public String getOperName() {
        return operName;
    }

    public void setOperName(String operName) {
        this.operName = operName;
    }

    public Long getSchemaId() {
        return schemaId;
    }

    public ExecuteType getExecuteType() {
        return executeType;
    }

    public void setExecuteType(ExecuteType executeType) {
        this.executeType = executeType;
    }

    public void setSchemaId(Long schemaId) {
        this.schemaId = schemaId;
    }

    public Integer getStopStartTime() {
        return stopStartTime;
    }

    public void setStopStartTime(Integer stopStartTime) {
        this.stopStartTime = stopStartTime;
    }

    public Integer getStopEndTime() {
        return stopEndTime;
    }

    public void setStopEndTime(Integer stopEndTime) {
        this.stopEndTime = stopEndTime;
    }

    public QFilter getDatafilter() {
        return datafilter;
    }

    @SdkDeprecated
    public void setDatafilter(QFilter datafilter) {
        this.datafilter = datafilter;
    }

    public Long getTargetbooksId() {
        return targetbooksId;
    }

    public void setTargetbooksId(Long targetbooksId) {
        this.targetbooksId = targetbooksId;
    }

    public String getOpersystem() {
        return opersystem;
    }

    public void setOpersystem(String opersystem) {
        this.opersystem = opersystem;
    }

    public String getBussiness() {
        return bussiness;
    }

    @SdkDeprecated
    public void setBussiness(String bussiness) {
        this.bussiness = bussiness;
    }

    public String getBussinessName() {
        return bussinessName;
    }

    public void setBussinessName(String bussinessName) {
        this.bussinessName = bussinessName;
    }

    public String getOper() {
        return oper;
    }

    @SdkDeprecated
    public void setOper(String oper) {
        this.oper = oper;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public JSONObject getParams() {
        return params;
    }

    /**
     * Parses the argument's toString as JSON. A parse error is swallowed and leaves params
     * unchanged, and so does null, empty text or an empty object. Otherwise params is rebuilt,
     * with every occurrence of the unique key built from appId, bussiness and oper removed from
     * each name: if that key were "abc", "abcsize" would become "size".
     */
    public void setParams(Object paramObj) {
        if (Objects.nonNull(paramObj)) {
            String os = paramObj.toString();
            if (StringUtils.isNotEmpty(os)) {
                try {
                    JSONObject json = JSONObject.parseObject(os);
                    if (json != null && json.size() > 0) {
                        this.params = new JSONObject();
                        String uniqueKey = DynamicParamModel.getUniqueKey(this.appId, this.bussiness, this.oper);
                        for (String param : json.keySet()) {
                            this.params.put(param.replace(uniqueKey, ""), json.get(param));
                        }
                    }

                } catch (Exception e) {
                }
            }
        }
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Hashes the same unique key, so two infos with equal appId, bussiness and oper return the
     * same value.
     */
    public Integer getHash() {
        return DynamicParamModel.getUniqueKey(this.appId, this.bussiness, this.oper).hashCode();
    }

    public boolean isSingle() {
        return issingle;
    }

    public void setIssingle(boolean issingle) {
        this.issingle = issingle;
    }

    public int getEachbatchsize() {
        return eachbatchsize;
    }

    public void setEachbatchsize(int eachbatchsize) {
        this.eachbatchsize = eachbatchsize;
    }

    public String getGroupbyscoll() {
        return groupbyscoll;
    }

    public void setGroupbyscoll(String groupbyscoll) {
        this.groupbyscoll = groupbyscoll;
    }

    public boolean isStopRuning() {
        return isStopRuning;
    }

    public void setStopRuning(boolean isRuning) {
        this.isStopRuning = isRuning;
    }

    /**
     * Orders by ascending seq: seq 2 against seq 5 gives -3, so the first sorts before the second.
     */
    @Override
    public int compareTo(IntellExceOperInfo info) {
        return this.getSeq() - info.getSeq();
    }

    public FailRetryStrategy getFailRetryStrategy() {
        return failRetryStrategy;
    }

    /**
     * Starts from IGNORE and maps only "tryagain" and "tryagainthree"; any other text stays
     * IGNORE. The argument must not be null, because switching on a null String throws
     * NullPointerException.
     */
    @SdkDeprecated
    public void setFailRetryStrategy(String failRetryStrategy) {
        this.failRetryStrategy = FailRetryStrategy.IGNORE;
        switch (failRetryStrategy) {
            case "tryagain":
                this.failRetryStrategy = FailRetryStrategy.TRYAGAIN;
                break;
            case "tryagainthree":
                this.failRetryStrategy = FailRetryStrategy.TRYAGAINTHREE;
                break;
            default:
                break;
        }
    }

    public Set<Object> getFailSrcBillIds() {
        return failSrcBillIds;
    }

    /**
     * The ids go into a HashSet, so a repeated failed id is kept only once.
     */
    public void addFilSrcBillId(Object failRecordId) {
        this.failSrcBillIds.add(failRecordId);
    }

    public void addFilSrcBillId(Set<Object> failRecordIds) {
        this.failSrcBillIds.addAll(failRecordIds);
    }

    public ExecuteStatus getExecuteStatus() {
        return executeStatus;
    }

    /**
     * Every branch stores the argument, so the new status replaces the old one whatever it was
     * before.
     */
    public void setExecuteStatus(ExecuteStatus executeStatus) {
        if (ExecuteStatus.STOP == executeStatus) {
            this.executeStatus = executeStatus;
            return;
        }
        if (ExecuteStatus.PROCESSING == this.executeStatus) {
            this.executeStatus = executeStatus;
            return;
        }
        this.executeStatus = executeStatus;
    }


}
