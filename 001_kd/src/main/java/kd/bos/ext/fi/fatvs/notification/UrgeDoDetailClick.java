/*
 * Reacts to button clicks on a pushed notification. Whatever button is pressed, the message is
 * marked read for the current user, announced as ignored, and removed from the client notification
 * cache. The button keyed "detail" also opens the message center first. The notification id from
 * the base class serves as the message id for every helper, so it must be numeric text. Opening
 * comes before the read-state update, so the page request is already made even if marking the
 * message read then fails.
 */
package kd.bos.ext.fi.fatvs.notification;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.notification.AbstractNotificationClick;
import kd.bos.notification.NotificationClientCache;
import kd.bos.notification.events.ButtonClickEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.notification.NotificationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 催办处理的事件类。
 *
 */
public class UrgeDoDetailClick extends AbstractNotificationClick {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(UrgeDoDetailClick.class);

    /**
     * The one button key that also opens the message center detail before the message is marked
     * read; every other key only marks it read.
     */
    private static final String DETAIL_BUTTON_KEY = "detail";


    /**
     * 按钮事件处理方法，在前台点击消息按钮时被触发。点击详情按钮时打开消息中心详情；无论点击哪个按钮，都将消息设置为已读状态
     */
    @Override
    public void buttonClick(ButtonClickEventArgs eventArgs) {
        String notificationId = this.getNotificationId();
        String key = eventArgs.getButtonKey();
        switch (key) {
            case DETAIL_BUTTON_KEY:
                // The form view comes from the click context. showMsgCenterDetail returns quietly
                // when the view is null, and the read state is still updated on the next line.
                showMsgCenterDetail(this.getFormView(), notificationId);
                setMsgReadState(notificationId);
                break;
            default:
                setMsgReadState(notificationId);
                break;
        }
    }

    private void showDetail(String msgId) {
        IFormView formView = this.getFormView();
        if (formView == null) {
            logger.info("UrgeDoDetailClick--showDetail--formView is null");
            return;
        }
        Map<String, Object> systemNotice = new HashMap<>(16);
        Map<String, Object> messageMap = MessageCenterServiceHelper.getMessageById(Collections.singletonList(Long.parseLong(msgId)));
        if (CollectionUtils.isEmpty(messageMap)) {
            showMsgCenterDetail(formView, msgId);
            return;
        }
        List<MessageInfo> messageList = (List<MessageInfo>) messageMap.get("messageInfos");
        if (messageList != null && !messageList.isEmpty() && messageList.get(0) != null) {
            MessageInfo messageInfo = messageList.get(0);
            systemNotice = messageInfo.getParams();
        }
        Map<String, Object> param = null;
        if (CollectionUtils.isEmpty(systemNotice)) {
            showMsgCenterDetail(formView, msgId);
            return;
        } else {
            param = (Map<String, Object>) systemNotice.get("systemNotice");
            if (CollectionUtils.isEmpty(param)) {
                showMsgCenterDetail(formView, msgId);
                return;
            }
        }
        String msgdetailtype = param.get("msgdetailtype").toString();
        switch (msgdetailtype) {
            case "2":
                showBillForm(formView, param);
                break;
            case "3":
                break;
            default:
                showMsgCenterDetail(formView, msgId);
                break;
        }
    }

    private void showBillForm(IFormView formView, Map<String, Object> param) {
        String messagelink = param.get("messagelink").toString();
        Object pkId = param.get("pkId");
        if (Objects.isNull(pkId) || 0L == (Long) pkId) {
            return;
        }
        UrgeDoDetailClick.this.showForm(formView, messagelink, pkId);
    }

    /**
     * 打开生成的表单页面
     * @param view   当前视图
     * @param formId 表单Id
     * @param pkId   单据id
     */
    public void showForm(IFormView view, String formId, Object pkId) {
        // Opens the bill named by formId and pkId in a new tab of the main page. The view is used
        // directly, so the caller must pass a non-null one.
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(formId);
        billShowParameter.setPkId(pkId);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(billShowParameter);
    }

    /**
     * Chooses how to reach the message center. Without a main view it opens the wf_msg_center form
     * by URL. With a main view it opens the wftask app and passes the message id through custom
     * parameters.
     */
    private void showMsgCenterDetail(IFormView formView, String msgId) {
        if (null == formView) {
            return;
        }
        logger.info(String.format("UrgeDoDetailClick--showDetail--1 msgId:%s", msgId));
        // On this branch the form is opened by URL and no message id goes along, so the user lands
        // on the general message center page rather than on this message.
        if (formView.getMainView() == null) {
            formView.openUrl("?formId=wf_msg_center");
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("view", formView);
            map.put("appmainnumber", "wf_msg_center");
            // The display name is taken from the wftask app metadata so that the opened app
            // carries its registered name.
            map.put("appname", AppMetadataCache.getAppInfo("wftask").getName());
            Map<String, Object> customparameters = new HashMap<>(2);
            customparameters.put("tabType", 2);
            // Long.valueOf turns "123" into 123L, but a non-numeric id such as "abc" throws
            // NumberFormatException and ends the click handling before the app opens.
            customparameters.put("messageId", Long.valueOf(msgId));
            map.put("customparameters", customparameters);
            OpenPageUtils.openApp("wftask", (String) null, map, formView);
        }
    }

    /**
     * 设置消息为已读状态
     * @param msgId 消息id
     */
    private void setMsgReadState(String msgId) {
        // The context's user id is parsed to a Long because setMsgReadState takes a list of Long
        // recipients; here that list has one element.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // A null msgId skips only the read-state update. The ignore notification and the cache
        // removal below still run, with the null id.
        if (msgId != null) {
            MessageCenterServiceHelper.setMsgReadState(Long.valueOf(msgId), Collections.singletonList(userId));
        }
        // 发送忽略通知
        NotificationServiceHelper.sendIgnoreNotification(RequestContext.get().getUserId(), msgId);
        // 移除消息缓存
        NotificationClientCache.removeNotification(RequestContext.get().getUserId(), msgId);
    }

}
