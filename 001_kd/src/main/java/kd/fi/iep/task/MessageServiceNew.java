/*
 * Sends one alarm message that summarises an intelligent-schema run to the users configured on
 * that schema. sendIntellShemaExecMessage loads the schema's receivers, notification types and
 * conditions, and asks isNeedSendNotification whether this run's outcome matches a condition. If
 * it does, it maps the comma-separated types to MessageChannels and builds success or failure
 * text, depending on isAllSuccess. It then wraps the text in a MessageInfo and hands that to the
 * message center, logging the per-message results. Throughout, execstatus "2" on summary logs
 * means success and "3" on detail logs means failure.
 */
package kd.fi.iep.task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.JSONUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.iep.info.IntellExecDetailLog;
import kd.fi.iep.info.IntellOperSumLog;

public class MessageServiceNew {
    private static final Log logger = LogFactory.getLog("MessageServiceNew");

    /**
     * Both log lists must be non-null because they are streamed directly. Only a single message is
     * ever built, and it carries every receiver; a failure while sending is logged and not
     * rethrown to the caller.
     */
    public static void sendIntellShemaExecMessage(Long intelschemaId, Long sumLogId, List<IntellOperSumLog> operSumLogs, List<IntellExecDetailLog> intellexecdetaillogs) {
        QFilter fintelschemaidFilter = new QFilter("id", "=", intelschemaId);
        DynamicObject schemaSum = BusinessDataServiceHelper.loadSingle("gl_intellexecschema", StringUtils.join(new String[]{"id,number,name,executor", "notificationtypes",
                "notificationusers", "notificationconditions"}, ","), new QFilter[]{fintelschemaidFilter});
        DynamicObjectCollection receivers = schemaSum.getDynamicObjectCollection("notificationusers");
        String name = schemaSum.getString("name");
        String msgSendTypes = schemaSum.getString("notificationtypes");
        // Without receivers or at least one notification type there is nobody to notify and no
        // channel, so the method stops before counting or building anything.
        if (receivers.isEmpty() || StringUtils.isEmpty(msgSendTypes)) {
            return;
        }
        long schemaId = schemaSum.getLong("id");
        // Only detail logs with status "3" count as failures, and this count alone drives the
        // "fail" send condition.
        long failLogCnt = intellexecdetaillogs.stream().filter(s -> Objects.equals(s.getExecstatus(), "3")).count();
        //获取发送条件
        String sendConditions = schemaSum.getString("notificationconditions");
        logger.info(String.format("startFromSendMessagePlanExecutionSummarySendTask: %s-%s[%s], failLogCnt:%s, operSumLogs.size:%s",
                schemaId, sumLogId, sendConditions, failLogCnt, operSumLogs.size()));

        // 根据条件判断是否需要发送消息
        if (isNeedSendNotification(sendConditions, failLogCnt, operSumLogs)) {
            // 根据条件创建消息内容
            String schemaName = schemaSum.getLocaleString("name").getLocaleValue();
            //校验一下智能方案的通知方式
            String[] channelStrs = msgSendTypes.split(",");
            // Type numbers that match no MessageChannels value are dropped silently, so a schema
            // with the types "x,y" where only y is known yields just one channel.
            List<MessageChannels> effectiveChannels = new ArrayList<>();
            for (String channleItem : channelStrs) {
                Optional<MessageChannels> validatedChannel = channelNumberOf(channleItem);
                validatedChannel.ifPresent(effectiveChannels::add);
            }
            // An empty channel list is only warned about; the message is still built and sent,
            // with an empty notify type.
            if (effectiveChannels.isEmpty()) {
                logger.warn(String.format("for intell schema: %s[%s], No effective message channel available.", schemaName, schemaId));
            }
            // Each receiver row holds its user id in fbasedataid_id, so the message targets
            // exactly the configured users.
            List<Long> userIds = receivers.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
            MessageInfo waitingMessage = buildMessage(schemaId, buildMessageContent(operSumLogs, name, intellexecdetaillogs), userIds, effectiveChannels);
            // The schema's executor is set as the sender, not the current user.
            waitingMessage.setSenderId(schemaSum.getLong("executor_id"));
            List<MessageInfo> waitingMessageList = Collections.singletonList(waitingMessage);
            try {
                // A missing "success" key fails when it is unboxed to boolean, which lands in the
                // catch below and is only logged.
                Map<String, Object> sendMsgResult = MessageCenterServiceHelper.batchSendMessages(waitingMessageList);
                boolean success = (boolean) sendMsgResult.get("success");
                String description = (String) sendMsgResult.get("description");
                logger.info(String.format("successToSendMessagePlanExecutionSummarySendTask: waitingMessageList.size: %s, success: %s, description: %s", waitingMessageList.size(), success, description));
                // The result may lack "data", so an empty map is used and the per-message logging
                // below is skipped.
                Map<String, Object> data = (Map<String, Object>) sendMsgResult.getOrDefault("data", new HashMap<>());
                if (!data.isEmpty()) {
                    List<Long> successMsgIds = (List<Long>) data.getOrDefault("successMsgIds", new ArrayList<>());
                    for (Long successMsgId : successMsgIds) {
                        logger.info(String.format("successToSendMessagePlanExecutionSummarySendTask-success: %s, messageID: %s", null, successMsgId));
                    }
                    // Each failed message is keyed by its MessageInfo and maps to the description
                    // of why sending failed.
                    Map<MessageInfo, String> failMsgs = (Map<MessageInfo, String>) data.getOrDefault("failMsgs", new HashMap<>());
                    for (Map.Entry<MessageInfo, String> failMsg : failMsgs.entrySet()) {
                        MessageInfo failMessageInfo = failMsg.getKey();
                        String failDescription = failMsg.getValue();
                        logger.info(String.format("successToSendMessagePlanExecutionSummarySendTask-fail: %s, messageID: %s, description: %s", JSONUtils.toString(failMessageInfo), failMessageInfo.getId(), failDescription));
                    }
                }
            } catch (Exception e) {
                // JSONUtils.toString declares IOException, so serialising the list for the error
                // log needs its own try; if it fails, the list's toString is logged instead.
                try {
                    logger.error("FailedSendMessagePlanExecutionSummarySendTask: " + JSONUtils.toString(waitingMessageList), e);
                } catch (IOException ex) {
                    logger.error("Failed to parse message: " + waitingMessageList, e);
                }
            }
        }
    }

    /**
     * Summary logs decide the branch, and detail logs supply the failure text. An empty summary
     * list counts as all success (0 of 0 equals size 0), so it produces the success text with an
     * empty operation list.
     */
    private static String buildMessageContent(List<IntellOperSumLog> operSumLogs, String name, List<IntellExecDetailLog> intellexecdetaillogs) {
        boolean allSuccess = isAllSuccess(operSumLogs);
        if (allSuccess) {
            return buildSuccessMessageContent(name, operSumLogs);
        } else {
            return buildFailMessageContent(name, intellexecdetaillogs);
        }
    }

    /**
     * Joins the names of operations with status "2" using commas; operations named A and B give
     * "A,B" inside the success sentence.
     */
    private static String buildSuccessMessageContent(String planName, List<IntellOperSumLog> operSumLogs) {
        StringBuilder successMsg = new StringBuilder();
        successMsg.append(String.format(ResManager.loadKDString("智能方案【%1$s】的", "PlanExecutionSummarySendTask_4", "bos-ext-fi"), planName));
        String success = operSumLogs.stream()
                .filter(s -> Objects.equals(s.getExecstatus(), "2"))
                .map(IntellOperSumLog::getOpername)
                .collect(Collectors.joining(","));
        successMsg.append(String.format(ResManager.loadKDString("“%1$s”任务执行成功。", "PlanExecutionSummarySendTask_6", "bos-ext-fi"), success));
        return successMsg.toString();
    }

    /**
     * Takes at most the first 1000 failed detail logs and groups them by operation name, then by
     * failure detail. groupingBy collects into hash maps, so the order of operations and reasons
     * in the text is not fixed. A null operation name or detail makes groupingBy throw.
     */
    private static String buildFailMessageContent(String name, List<IntellExecDetailLog> intellexecdetaillogs) {
        StringBuilder msgContent = new StringBuilder();
        msgContent.append(String.format(ResManager.loadKDString("智能方案【%1$s】的", "PlanExecutionSummarySendTask_4", "bos-ext-fi"), name));
        // 按任务聚合失败的明细日志
        Map<String, List<IntellExecDetailLog>> groupByOper = intellexecdetaillogs.stream()
                .filter(s -> Objects.equals(s.getExecstatus(), "3"))
                .limit(1000L).collect(Collectors.groupingBy(IntellExecDetailLog::getOpername, Collectors.toList()));
        // Each operation adds one "task failed" phrase, followed by one clause for every distinct
        // failure reason within that operation.
        for (Map.Entry<String, List<IntellExecDetailLog>> entry : groupByOper.entrySet()) {
            String opername = entry.getKey();
            List<IntellExecDetailLog> value = entry.getValue();
            msgContent.append(String.format(ResManager.loadKDString("【%1$s】任务执行失败，",
                    "PlanExecutionSummarySendTask_5", "bos-ext-fi"), opername));

            //按失败原因聚合
            Map<String, List<IntellExecDetailLog>> collect = value.stream().collect(Collectors.groupingBy(IntellExecDetailLog::getExecdetail, Collectors.toList()));
            for (Map.Entry<String, List<IntellExecDetailLog>> e : collect.entrySet()) {
                String execdetail = e.getKey();
                List<IntellExecDetailLog> v = e.getValue();
                // The business name is taken from the first log of the group only. Two logs with
                // bill numbers X1 and X2 that share a reason give one clause listing 【X1，X2】,
                // joined by a full-width comma.
                String operFailReason = String.format(ResManager.loadKDString("%1$s%2$s因为【%3$s】执行失败，",
                        "PlanExecutionSummarySendTask_7", "bos-ext-fi"),
                        v.get(0).getBussinessName(), "【" + v.stream().map(IntellExecDetailLog::getSrcbillnumber)
                                .collect(Collectors.joining("，")) + "】", execdetail);
                msgContent.append(operFailReason);
            }
        }
        msgContent.append(ResManager.loadKDString("请处理。", "PlanExecutionSummarySendTask_8", "bos-ext-fi"));
        return msgContent.toString();
    }

    /**
     * Fills a fixed alarm template: a localized title and tag, the type "alarm", and a link back
     * to the schema record through entity number, operation and business data id.
     */
    private static MessageInfo buildMessage(Long schemaId, String msgContent, List<Long> receiveUserIds, List<MessageChannels> sendChannels) {
        MessageInfo message = new MessageInfo();
        message.setTitle(ResManager.loadKDString("智能方案执行提醒", "PlanExecutionSummarySendTask_1", "bos-ext-fi"));
        message.setContent(msgContent);
        // An empty LocaleString is set as the message tag, while the readable tag text is set
        // separately through setTag.
        ILocaleString tag = new LocaleString();
        message.setMessageTag(tag);
        message.setTag(ResManager.loadKDString("紧急", "PlanExecutionSummarySendTask_2", "bos-ext-fi"));
        message.setUserIds(receiveUserIds);
        message.setType("alarm");
        message.setEntityNumber("gl_intellexecschema");
        message.setOperation("modify");
        message.setBizDataId(schemaId);
        message.setPubaccNumber("flowassist");
        String clientUrl = UrlService.getDomainContextUrl();
        // The content URL opens the gl_intellexecschema form for this schema's pkId, with a
        // localized caption, under the current domain context.
        String contentUrl = clientUrl + String.format("/index.html?formId=%s&type=base&&pkId=%s&caption=%s", "gl_intellexecschema", schemaId, ResManager.loadKDString("智能核算方案", "PlanExecutionSummarySendTask_3", "bos-ext-fi"));
        message.setContentUrl(contentUrl);
        // 设置通知方式
        message.setNotifyType(StringUtils.join(sendChannels.stream().map(MessageChannels::getNumber).distinct().toArray(), ","));
        return message;
    }

    /**
     * The "fail" condition is checked first and wins whenever any failure exists. With conditions
     * "success" and three summary logs all at "2" the result is true; if one of them is "1" it is
     * false.
     */
    private static boolean isNeedSendNotification(String sendConditions, long failedCnt, List<IntellOperSumLog> operSumLogs) {
        if (StringUtils.isEmpty(sendConditions)) {
            return false;
        }
        List<String> conditionList = Arrays.asList(sendConditions.split(","));
        // 如果包含 fail 条件，并且有失败的日志，则返回 true
        if (failedCnt > 0L && conditionList.contains("fail")) {
            return true;
        }
        // 如果包含 success 条件，并且所有日志都执行成功，则返回 true
        return conditionList.contains("success") && operSumLogs.stream().filter(s -> "2".equals(s.getExecstatus())).count() == operSumLogs.size();
    }

    /**
     * Success means every summary log has status "2"; comparing the filtered count with the list
     * size makes an empty list count as success.
     */
    private static boolean isAllSuccess(List<IntellOperSumLog> operSumLogs) {
        return operSumLogs.stream().filter(s -> "2".equals(s.getExecstatus())).count() == operSumLogs.size();
    }

    /**
     * Scans every enum value for an exact, case-sensitive match. Types are split on commas without
     * trimming, so a value like " b" with a leading space finds no channel.
     */
    private static Optional<MessageChannels> channelNumberOf(String number) {
        for (MessageChannels channel : MessageChannels.values()) {
            if (channel.getNumber().equals(number)) {
                return Optional.of(channel);
            }
        }
        return Optional.empty();
    }
}
