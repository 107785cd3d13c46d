/*
 * Workflow approval-page plugin that lets IDI rules block or warn on a bill's submission. When the
 * approval page is created for an AuditTask, the scheme numbers of its advanced application
 * schemes are joined with commas into the page cache. When the submit event arrives, those
 * numbers, the bill id and the entity number are sent to the IDISchemaService billControl service.
 * A force result cancels the submit and shows the rule messages as an error; a confirm result lets
 * it continue with the messages as confirmation tips; any other or failed result lets the submit
 * go ahead without tips. The creation event must come first, or the submit event finds no schemes
 * and does no check.
 */
package kd.bos.ext.data.idi.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.bpmn.model.AdvAppScheme;
import kd.bos.workflow.bpmn.model.AdvAppSchemeModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.IApproverPageEventListener;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;

/**
 * SubmitControlFormPlugin框架处理决定单据提交是否成功，IDI规则检查可以影响单据的提交结果
 */
public class SubmitControlFormPlugin extends AbstractWorkflowPlugin implements IApproverPageEventListener {



    @Override
    public void customEvent(CustomEventArgs e) {

        if (e != null) {
            // Only the before-submit event under the pagecacheKeyForSubmit key is handled here;
            // the page-creation event is handled in the else branch.
            if ("pagecacheKeyForSubmit".equals(e.getKey()) && e instanceof BeforeSubmitCustomEventArgs) {
                BeforeSubmitCustomEventArgs bsc = (BeforeSubmitCustomEventArgs) e;
                String billId = this.getPageCache().get("businesskey");
                String entityNumber = this.getPageCache().get("entitynumber");
                String schemaNumber = getIDISchemaNumbers();
                List<String> schemaNumberList;
                // Splitting needs a comma after the first character, e.g. "S1,S2" gives [S1, S2];
                // a single number gives a one-element list and no value gives an empty list.
                if (StringUtils.isNotEmpty(schemaNumber) && schemaNumber.indexOf(",") > 0) {
                    schemaNumberList = Arrays.asList(schemaNumber.split(","));
                } else {
                    schemaNumberList = new ArrayList(2);
                    if (StringUtils.isNotEmpty(schemaNumber)) {
                        schemaNumberList.add(schemaNumber);
                    }
                }

                // With no entity, bill or scheme, the submit proceeds unchecked and with no tips.
                if (StringUtils.isNotEmpty(entityNumber) && StringUtils.isNotEmpty(billId) && CollectionUtils.isNotEmpty(schemaNumberList)) {
                    // The businesskey must parse as a long; Long.valueOf runs before the try, so
                    // only failures of the remote call are caught.
                    Object[] params = new Object[]{Long.valueOf(billId), entityNumber, schemaNumberList};
                    String result = null;
                    try {
                        result = (String) DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService", "billControl", params);
                    } catch (Exception ex) {
                        // A failed call leaves result null, which falls through to letting the
                        // submit go ahead without tips.
                        this.logger.error(ex);
                    }

                    Map<String, String> kv = null;
                    // 处理结果
                    if (StringUtils.isNotEmpty(result)) {
                        kv = processResult(result);
                    }

                    if (kv != null) {
                        boolean isCanel = kv.containsKey("force");
                        // Cancellation depends only on the force key; processResult returns at
                        // most one of force or confirm.
                        bsc.setCancel(isCanel);
                        if (isCanel) {
                            this.getView().showErrorNotification(kv.get("force"));
                            // The error notification already shows the messages, so the confirm
                            // dialog is turned off.
                            bsc.setShowConfirmTips(false);
                        } else {
                            bsc.setShowConfirmTips(true);
                            Map<String, Object> submitParamMap = bsc.getSubmitParams();
                            // When the event has no submit params map, one is created and set back
                            // on the event so the confirmTips entry reaches the submit.
                            if (submitParamMap == null) {
                                submitParamMap = new HashMap(10);
                                bsc.setSubmitParams(submitParamMap);
                            }
                            submitParamMap.put("confirmTips", kv.get("confirm"));
                        }
                    } else {
                        bsc.setCancel(false);
                        bsc.setShowConfirmTips(false);
                    }
                } else {
                    bsc.setCancel(false);
                    bsc.setShowConfirmTips(false);
                }
            } else if (e instanceof AfterCreatNewDataForApprovalCustomEvent) {
                AfterCreatNewDataForApprovalCustomEvent acd = (AfterCreatNewDataForApprovalCustomEvent) e;
                FlowElement fe = acd.getFlowElement();
                // Only audit tasks carry advanced application schemes; other element types leave
                // the cached numbers unchanged.
                if ("AuditTask".equalsIgnoreCase(fe.getType())) {
                    AuditTask at = (AuditTask) fe;

                    AdvAppSchemeModel advAppSchemeModel = at.getAdvAppSchemeModel();
                    if (advAppSchemeModel != null) {
                        List<AdvAppScheme> advAppSchemeList = advAppSchemeModel.getAdvAppSchemes();
                        if (CollectionUtils.isNotEmpty(advAppSchemeList)) {
                            StringBuilder sb = new StringBuilder();
                            for (AdvAppScheme advAppScheme : advAppSchemeList) {
                                // Each number is prefixed with a comma and the first comma is
                                // stripped below, e.g. S1 and S2 build ",S1,S2" and store "S1,S2".
                                sb.append(',').append(advAppScheme.getSchemeNumber());
                            }
                            if (sb.length() > 0) {
                                putIDISchemaNumbers(sb.substring(1));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The page cache carries the joined scheme numbers from the creation event to the later submit
     * event.
     */
    private void putIDISchemaNumbers(String schemaNumber) {
        this.getPageCache().put("idiSchemaNumber", schemaNumber);
    }

    private String getIDISchemaNumbers() {
        return this.getPageCache().get("idiSchemaNumber");
    }

    /**
     * Turns the service's JSON reply into a single-entry map. Status must be success and title and
     * content must be non-empty. A force status gives the title, a colon and CRLF, then each line
     * indented by four spaces, e.g. title T with [a, b] gives "T:\r\n    a\r\n    b\r\n". A
     * confirm status gives the lines unindented plus an extra CRLF, "a\r\nb\r\n\r\n". Anything
     * else gives null.
     */
    private Map<String, String> processResult(String result) {
        Map<?, ?> map = JSON.parseObject(result, Map.class);
        String controlStatus = (String) map.get("controlStatus");
        String status = (String) map.get("status");
        String title = (String) map.get("title");
        List content = (List) map.get("content");
        if (!"success".equals(status) || this.isEmpty(title, content)) {
            return null;
        } else if ("force".equals(controlStatus)) {
            String contentMsg = parseToString(content, true, 4);
            contentMsg = title + ":\r\n" + contentMsg;
            Map<String, String> resultMap = new HashMap(2);
            resultMap.put("force", contentMsg);
            return resultMap;
        } else if ("confirm".equals(controlStatus)) {
            String contentMsg = parseToString(content, true);
            contentMsg = contentMsg + "\r\n";
            Map<String, String> resultMap = new HashMap(2);
            resultMap.put("confirm", contentMsg);
            return resultMap;
        } else {
            return null;
        }
    }

    private boolean isEmpty(String title, List<?> content) {
        return title == null || "".equals(title) || content == null || content.isEmpty();
    }

    private String parseToString(List<String> content, boolean wrap) {
        return parseToString(content, wrap, 0);
    }

    /**
     * When wrap is true, each line is preceded by indent spaces and followed by CRLF; when wrap is
     * false the lines are joined with no indent and no separator. An empty list gives an empty
     * string.
     */
    private String parseToString(List<String> content, boolean wrap, int indent) {

        StringBuilder blank = new StringBuilder();
        String spit = "";
        if (wrap) {
            for (int i = 0; i < indent; ++i) {
                blank.append(" ");
            }
            spit = "\r\n";
        }
        StringBuilder sb = new StringBuilder();
        String prefixed = blank.toString();
        for (int i = 0; i < content.size(); ++i) {
            String msgLine = content.get(i);
            sb.append(prefixed);
            sb.append(msgLine);
            sb.append(spit);
        }
        return sb.toString();
    }


}
