/*
 * Builds and sends message-center warnings about fund task schedule runs to the single user held
 * in "inforeceiver". The summary variant sends only when its failure count is positive and links
 * to the "fcs_schedule_log" list by summary log id. The task variant always sends and links to the
 * "fcs_schedule_proposal" list using the schema's primary key. Both return early when no receiver
 * is set, and both log a send failure instead of throwing it.
 */
package kd.bos.ext.tmc.task;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.tmc.model.ScheduleExceOperInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 消息服务工具
 */
public class MessageService {
    private static final Log logger = LogFactory.getLog(MessageService.class.getName());

    /**
     * 发送调度方案异常汇总消息
     */
	public static void sendScheduleShemaExecMessage(DynamicObject schemaSum, ScheduleExceOperInfo exceOperInfo) {
		DynamicObject receiver = schemaSum.getDynamicObject("inforeceiver");
		if (null == receiver) {
			logger.info("info receiver is empty");
			return;
		}
		// getOperRTFC is the failure count that also fills the last placeholder of the content. A
		// count of zero or less sends nothing. With 8 succeeded and 2 failed, the content ends
		// with "本任务执行成功8条数据，异常2条数据。".
		long failLogCnt = exceOperInfo.getOperRTFC();
		if (failLogCnt > 0) {
			String messContent = buildMessageContent(schemaSum, exceOperInfo);
			MessageInfo waitingMessage = buildMessage(schemaSum, messContent, exceOperInfo.getSumLogId());
			// A send failure is caught and logged with the message JSON; the exception object
			// itself is not passed to the logger.
			try {
				long sendMsgId = MessageCenterServiceHelper.sendMessage(waitingMessage);
				logger.info(String.format("successToSendMessagePlanExecutionSummarySendTask: %s, messageID: %s",
						SerializationUtils.toJsonString(waitingMessage), sendMsgId));
			} catch (Exception e) {
				logger.error("FailedSendMessagePlanExecutionSummarySendTask: " + SerializationUtils.toJsonString(waitingMessage));
			}
		}
	}

    /**
     * 调度任务执行异常时通知
     */
	public static void sendScheduleTaskErrorMessage(DynamicObject sche, DynamicObject taskLog) {

        DynamicObject receiver = sche.getDynamicObject("inforeceiver");
        if (null == receiver) {
            logger.info("info receiver is empty");
            return;
        }

        //方案编号、名称、任务名称及执行详情
        String messContent = String.format(ResManager.loadKDString("%1$s %2$s：“%3$s”任务执行异常，执行详情：“%4$s”。","MessageService_4","bos-ext-tmc"),
                sche.getString("number"),
                sche.getString("name"),
                taskLog.getString("taskname"),
                taskLog.getString("executedetails"));
        // The schema's primary key is passed as the redirect id, so the link's sumlogid parameter
        // carries the schema id here.
        MessageInfo waitingMessage = buildTaskMessage(sche, messContent, sche.getPkValue().toString());
        try {
            long sendMsgId = MessageCenterServiceHelper.sendMessage(waitingMessage);
            logger.info(String.format("successToSendMessagePlanExecutionSummarySendTask: %s, messageID: %s",
                    SerializationUtils.toJsonString(waitingMessage), sendMsgId));
        } catch (Exception e) {
            logger.error("FailedSendMessagePlanExecutionSummarySendTask: " + SerializationUtils.toJsonString(waitingMessage));
        }
    }

	/**
	 * The receiver is read again from the summary, and its id becomes the only recipient. The
	 * title embeds the schema number, and the business data id is the schema id.
	 */
	private static MessageInfo buildMessage(DynamicObject schemaSum, String messContent, Long sumLogId) {
		DynamicObject receiver = schemaSum.getDynamicObject("inforeceiver");
		MessageInfo message = new MessageInfo();
		Long schemaId = schemaSum.getLong("id");
		message.setTitle(String.format(ResManager.loadKDString("资金任务调度方案%s执行异常通知", "MessageService_1","bos-ext-tmc"), schemaSum.getString("number")));
		message.setContent(messContent);
		message.setTag(ResManager.loadKDString("资金任务调度方案", "MessageService_2","bos-ext-tmc"));
		message.setUserIds(Collections.singletonList(receiver.getLong("id")));
		message.setType("warning");
		message.setEntityNumber("fcs_schedule_log");
		message.setOperation("modify");
		message.setBizDataId(schemaId);
		String clientUrl = UrlService.getDomainContextUrl();
		// For a summary log id of 123, the link is the domain context URL followed by
		// "/index.html?formId=fcs_schedule_log&type=list&list_formId=bos_list&sumlogid=123".
		String contentUrl = clientUrl + String.format("/index.html?formId=%s&type=list&list_formId=bos_list&sumlogid=%s","fcs_schedule_log",sumLogId);
		message.setContentUrl(contentUrl);
		// Only the message-center channel is set as the notify type.
		message.setNotifyType(MessageChannels.MC.getNumber());
		return message;
	}

    /**
     * Same as buildMessage except that the entity number and the link form are
     * "fcs_schedule_proposal" and the link id comes from the caller.
     */
    private static MessageInfo buildTaskMessage(DynamicObject schemaSum, String content, String redirectId) {
        DynamicObject receiver = schemaSum.getDynamicObject("inforeceiver");
        MessageInfo message = new MessageInfo();
        Long schemaId = schemaSum.getLong("id");
        message.setTitle(String.format(ResManager.loadKDString("资金任务调度方案%s执行异常通知", "MessageService_1","bos-ext-tmc"), schemaSum.getString("number")));
        message.setContent(content);
        message.setTag(ResManager.loadKDString("资金任务调度方案", "MessageService_2","bos-ext-tmc"));
        message.setUserIds(Collections.singletonList(receiver.getLong("id")));
        message.setType("warning");
        message.setEntityNumber("fcs_schedule_proposal");
        message.setOperation("modify");
        message.setBizDataId(schemaId);
        String clientUrl = UrlService.getDomainContextUrl();
        String contentUrl = clientUrl + String.format("/index.html?formId=%s&type=list&list_formId=bos_list&sumlogid=%s","fcs_schedule_proposal",redirectId);
        message.setContentUrl(contentUrl);
        message.setNotifyType(MessageChannels.MC.getNumber());
        return message;
    }

	/**
	 * Fills the placeholders in order: schema number, schema name, task name, success count
	 * (getOperRTSC) and failure count (getOperRTFC).
	 */
	private static String buildMessageContent(DynamicObject schemaSum, ScheduleExceOperInfo exceOperInfo) {
		return String.format(ResManager.loadKDString("%1$s %2$s：“%3$s”任务执行异常，执行详情：本任务执行成功%4$s条数据，异常%5$s条数据。","MessageService_3","bos-ext-tmc"),
				schemaSum.getString("number"),
				schemaSum.getString("name"),
				exceOperInfo.getOperName(),
				exceOperInfo.getOperRTSC(),
				exceOperInfo.getOperRTFC());
	}
}
