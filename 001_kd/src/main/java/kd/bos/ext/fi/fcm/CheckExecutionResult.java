/*
 * Holds the outcome of running a set of check items, as one wrapper per item. Each wrapper holds
 * the item detail, execution status, error text, trace id, online view id and the QFilter array of
 * matching bills. isFinalApproval folds the list into a single pass or fail decision. It is marked
 * to be skipped in JSON, so the decision is recomputed from the list each time it is needed. The
 * nested Jackson serializer writes the bill filters as an array of serialized QFilter strings, or
 * as null when their combined length reaches a configurable limit. The deserializer rebuilds
 * QFilter objects from those strings.
 */
package kd.bos.ext.fi.fcm;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.beans.Transient;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.ConfigurationUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 检查项集合的执行结果。
 *
 */
public class CheckExecutionResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 检查项执行结果集合。
     */
    List<CheckResultWrapper> itemCheckResultList;

    /**
     * 检查项执行结果包装对象。
     */
    public static class CheckResultWrapper implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * 检查项
         */
        private CheckItemDetail checkItem;
        /**
         * 列表执行结果形式的标识
         */
        private String onlineViewId;
        /**
         * 满足条件的单据数据源。
         */
        @JsonDeserialize(using = QFiltersDeserializer.class)
        @JsonSerialize(using = QFiltersSerializer.class)
        private QFilter[] billFilters;

        /**
         * 检查项执行结果
         */
        private ExecuteStatus executeStatus;

        /**
         * 错误信息
         */
        private String errMsg;

        /**
         * 检查项执行轨迹id
         */
        private String executionTraceId;

        public CheckResultWrapper() {
        }

        /**
         * 是否是外部地址，即以 http:// 或 https:// 开头
         *
         * @return
         */
        @Transient
        @JsonIgnore
        @Deprecated
        public final boolean isOnlineViewExternal() {
            return kd.bos.dataentity.utils.StringUtils.isNotEmpty(this.getOnlineViewId()) && (this.getOnlineViewId().startsWith("https://") || this.getOnlineViewId().startsWith("http://"));
        }

        public CheckResultWrapper(CheckItemDetail checkItem, ExecuteStatus executeStatus) {
            this.checkItem = checkItem;
            this.executeStatus = executeStatus;
        }

        public CheckResultWrapper(CheckItemDetail checkItem, ExecuteStatus executeStatus, String msg) {
            this(checkItem, executeStatus);
            this.errMsg = msg;
        }

        /**
         * Factory for an item that failed with an error: the same as the three-argument
         * constructor with ExecuteStatus.ERROR.
         */
        public static CheckResultWrapper error(CheckItemDetail checkItem, String errMsg) {
            CheckResultWrapper wrapper = new CheckResultWrapper(checkItem, ExecuteStatus.ERROR);
            wrapper.setErrMsg(errMsg);
            return wrapper;
        }

        /**
         * 获取检查项信息。
         *
         * @return
         */
        public CheckItemDetail getCheckItem() {
            return checkItem;
        }

        public void setCheckItem(CheckItemDetail checkItem) {
            this.checkItem = checkItem;
        }

        /**
         * 获取检查项的执行状态。
         *
         * @return
         */
        public ExecuteStatus getExecuteStatus() {
            return executeStatus;
        }

        public void setExecuteStatus(ExecuteStatus executeStatus) {
            this.executeStatus = executeStatus;
        }

        /**
         * 获取满足条件的单据数据源。
         *
         * @return
         */

        public QFilter[] getBillFilters() {
            return billFilters;
        }

        /**
         * 设置满足条件的单据数据源。
         */

        public void setBillFilters(QFilter[] billFilters) {
            this.billFilters = billFilters;
        }


        public String getOnlineViewId() {
            return onlineViewId;
        }

        public void setOnlineViewId(String onlineViewId) {
            this.onlineViewId = onlineViewId;
        }

        @Override
        public String toString() {
            return "CheckResultWrapper{"
                    + "checkItem=" + checkItem
                    + ", onlineViewId='" + onlineViewId + '\''
                    + ", billFilters=" + Arrays.toString(billFilters)
                    + ", executeStatus=" + executeStatus
                    + ", errMsg='" + errMsg + '\''
                    + ", executionTraceId='" + executionTraceId + '\''
                    + '}';
        }

        public String getErrMsg() {
            return errMsg;
        }

        public void setErrMsg(String errMsg) {
            this.errMsg = errMsg;
        }

        public String getExecutionTraceId() {
            return executionTraceId;
        }

        public void setExecutionTraceId(String executionTraceId) {
            this.executionTraceId = executionTraceId;
        }
    }

    /**
     * 构造方法
     */
    public CheckExecutionResult() {
    }

    /**
     * 构造方法。
     *
     * @param itemCheckResultList 本次检查项的执行结果集合。
     */
    public CheckExecutionResult(List<CheckResultWrapper> itemCheckResultList) {
        this.itemCheckResultList = itemCheckResultList;
    }

    /**
     * 本次检查项执行控制结果，true标识最终通过。false标识最终失败
     * 1.检查项集合为空, 返回true；
     * 2.集合中存在检查项类型为err且执行结果为error/fail, 则最终结果为false；其它情况返回true；
     *
     * @return 本次检查项执行的控制结果。
     */
    @Transient
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean isFinalApproval() {
        // A null or empty list approves. Otherwise a single wrapper whose item has suggest type
        // SUGGEST_TYPE_ERR and whose status is ERROR or FAIL rejects the whole run. For example,
        // [err item with FAIL, other item with ERROR] gives false. [other item with ERROR, err
        // item with any other status] gives true, since no wrapper meets both conditions.
        // getCheckItem() is dereferenced for every wrapper, so each wrapper needs a check item.
        return CollectionUtils.isEmpty(itemCheckResultList) || itemCheckResultList.stream().noneMatch(x ->
                CheckItemDetail.SUGGEST_TYPE_ERR.equals(x.getCheckItem().getSuggestType())
                        && (ExecuteStatus.ERROR == x.executeStatus || ExecuteStatus.FAIL == x.executeStatus));
    }


    /**
     * 获取检查项执行结果信息。
     *
     * @return
     */
    public List<CheckResultWrapper> getItemCheckResultList() {
        return itemCheckResultList;
    }

    public void setItemCheckResultList(List<CheckResultWrapper> itemCheckResultList) {
        this.itemCheckResultList = itemCheckResultList;
    }

    @Override
    public String toString() {
        // Reuses isFinalApproval, so the printed decision follows the same rules as the method
        // callers check.
        return String.format("final decision: %s, details: %s", isFinalApproval(),
                StringUtils.join(this.itemCheckResultList));
    }

    static class QFiltersSerializer extends StdSerializer<QFilter[]> {

        /**
         * Read from the configuration key fi.fcm.checkitem.filtermaxsize when the serializer
         * instance is created, with a default of 10000 characters. The sum of all serialized
         * filter lengths must stay strictly below it.
         */
        private final int FILTER_SERIALIZE_STRING_LIMIT =
                ConfigurationUtil.getInteger("fi.fcm.checkitem.filtermaxsize", 10000);

        private static final long serialVersionUID = -7328529632511064640L;

        public QFiltersSerializer() {
            super(QFilter[].class);
        }

        @Override
        public void serialize(QFilter[] filters, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
                throws IOException {
            if (filters != null) {
                List<String> serializedStrs = new ArrayList<>(filters.length);
                // Running total of serialized characters. With the default limit, filters of 6000
                // and 3999 characters (9999 in total) are written as a two-string array. Filters
                // of 6000 and 4000 characters (exactly 10000) take the null branch, because the
                // comparison is strictly less than.
                int size = 0;
                // Every filter is serialized before anything is written, so the total length is
                // known before choosing between the array and null.
                for (QFilter qFilter : filters) {
                    String str = qFilter.toSerializedString();
                    size += str.length();
                    serializedStrs.add(str);
                }
                // 序列化后总长度超出限制时写入null
                if (size < FILTER_SERIALIZE_STRING_LIMIT) {
                    jsonGenerator.writeStartArray();
                    for (String serializedStr : serializedStrs) {
                        jsonGenerator.writeString(serializedStr);
                    }
                    jsonGenerator.writeEndArray();
                }else {
                    // The filters are dropped whole, not cut down, so the JSON for this wrapper
                    // carries no bill filters at all.
                    jsonGenerator.writeNull();
                }
            }
        }
    }

    static class QFiltersDeserializer extends StdDeserializer<QFilter[]> {
        private static final long serialVersionUID = -553696062133526992L;

        protected QFiltersDeserializer() {
            super(QFilter[].class);
        }

        @Override
        public QFilter[] deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
                throws IOException {
            List<QFilter> list = new ArrayList<>();
            // Expects the parser to be on the array's start token. Each following token's text is
            // parsed with QFilter.fromSerializedString until the closing bracket, so the array
            // keeps the order in which the filters were written.
            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                list.add(QFilter.fromSerializedString(jsonParser.getText()));
            }
            return list.toArray(new QFilter[0]);
        }
    }
}
