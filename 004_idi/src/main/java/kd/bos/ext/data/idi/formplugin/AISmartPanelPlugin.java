/*
 * Drives an AI side panel on a bill form by reacting to custom events from the panel's custom
 * control, calling remote business services and pushing maps back into that control with setData.
 * Pre-processing records come from queryAttachmentFile, which groups them by file name, and field
 * definitions come per template from queryAttachmentField. viewAuditElement turns the two into
 * display entries, while inquiriesAi turns them into one text passed to an AI side-bar service.
 * Every path reads the bill type and id from the page cache keys "billType" and "billId", so those
 * must be cached before any event arrives. Pushed maps are usually stamped with a fresh nanoTime
 * "version".
 */
package kd.bos.ext.data.idi.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.image.ImageServiceNewHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * Extends SmartPanelPlugin. needExeAiAttachment is overridden to return true, so the filter
 * handlers add their AI keys and filterResultCore sends the four-argument form.
 */
public class AISmartPanelPlugin extends SmartPanelPlugin {
    private static final Log logger = LogFactory.getLog(AISmartPanelPlugin.class);

    /**
     * Event names matched in customEvent against CustomEventArgs.getEventName(). They must match
     * the names raised by the panel control exactly, since the switch compares them
     * case-sensitively.
     */
    protected static final String KEY_VIEWAUDITELEMENT = "viewAuditElement";
    protected static final String KEY_FILTERRESULT = "filterResult";
    protected static final String KEY_FILTERRESULTBYAI = "filterResultByAi";
    protected static final String KEY_INQUIRIESAI = "inquiriesAi";

    /**
     * Keys that filterResult and filterResultByAI put into the custom parameter map sent to the
     * schema result service.
     */
    protected static final String KEY_FILTERTYPE = "filterType";
    protected static final String KEY_FILTERAI = "filterAI";

    protected static final String KEY_VIEWATTACHMENT = "viewAttachment";

    /**
     * Always put as Boolean.FALSE by achieveCustomParamMap.
     */
    protected static final String KEY_NEEDAITIPS = "needAiTips";

    //重新预处理
    protected static final String KEY_PREPROCESSATTACHMENT = "preprocessAttachment";

    /**
     * Key under which achieveCustomParamMap stores the reprocessing scope ("all", "partial" or
     * "none"). preprocessAttachment reads it back from the same map.
     */
    protected static final String KEY_PREPROCESSSCOPE = "scope";

    /**
     * Result key for the flag viewAuditElement sets true only when the configured reprocessing
     * scope is "all" or "partial".
     */
    protected static final String KEY_VIEWNEEDREFRESHBTN = "viewNeedRefreshBtn";


    /**
     * Runs the parent handling first, then routes only events whose key is the smart panel key.
     * Unknown event names fall through the switch and do nothing. A null event name makes the
     * String switch throw NullPointerException.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // 处理自定义面板事件
        String customKey = e.getKey();
        if (getSmartPanelKey().equals(customKey)) {
            String eventName = e.getEventName();
            // 根据事件名称，执行不同的操作
            switch (eventName) {
                // 查看审核要素事件
                case KEY_VIEWAUDITELEMENT:
                    viewAuditElement();
                    break;
                // 要素冒泡
                case KEY_FILTERRESULT:
                    // The raw event-args string is passed on as the status type and stored under
                    // KEY_FILTERTYPE.
                    filterResult(e.getEventArgs());
                    break;
                case KEY_FILTERRESULTBYAI:
                    filterResultByAI(e.getEventArgs());
                    break;
                // 打开侧边栏AI
                case KEY_INQUIRIESAI:
                    inquiriesAi();
                    break;
                // 查看附件
                case KEY_VIEWATTACHMENT:
                    viewAttachment(e.getEventArgs());
                    break;
                //重新预处理
                case KEY_PREPROCESSATTACHMENT:
                    preprocessAttachment();
                    break;
            }
        }
    }

    /**
     * Asks the remote audit service to retry the bill audit with the configured scope. On success
     * it tells the panel to refresh its result. Otherwise it shows the returned error message.
     */
    protected void preprocessAttachment() {
        String billType = getPageCache().get("billType");
        // The cache holds a form id, which is mapped to its entity type id through the form
        // config. A null or empty value is passed on unchanged.
        billType = StringUtils.isNotEmpty(billType) ? FormMetadataCache.getFormConfig(billType).getEntityTypeId()
                : billType;
        String billId = getPageCache().get("billId");
        logger.info("billty : " + billType);

        // castId, from the parent class, gets the entity type id and the cached id string. Its
        // result is the primary key handed to the service.
        Object id = castId(billType, billId);

        Map<String, Object> paramMap = achieveCustomParamMap();
        // The scope comes from achieveCustomParamMap, which in this class always holds "all",
        // "partial" or "none".
        String scope = (String) paramMap.get(KEY_PREPROCESSSCOPE);
        Map<String, Object> resultMap = null;

        // 开始审核
        try {
            // Any exception is turned into a failure map carrying the exception message, so the
            // else branch below reports it the same way as a service-side failure.
            resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "fgptas",
                    "BillAuditService", "manualRetryBillAudit", new Object[]{billType, id, scope});
        } catch (Exception e1) {
            logger.error(e1);
            resultMap = new HashMap<>(3);
            resultMap.put("success", false);
            resultMap.put("errMsg", e1.getMessage());
        }

        if (resultMap != null && !resultMap.isEmpty() && (Boolean) resultMap.get("success")) {
            Map<String, String> map = new HashMap<>();
            map.put("action", "refreshResult");
            // nanoTime makes the refresh map differ from one call to the next, even though the
            // action string stays the same.
            map.put("version", String.valueOf(System.nanoTime()));
            CustomControl control = (CustomControl) getView().getControl(getSmartPanelKey());
            control.setData(map);
        } else {
            // 显示错误信息
            getView().showErrorNotification(resultMap == null ? null : (String) resultMap.get("errMsg"));
        }
    }

    /**
     * Opens a preview of one attachment described by a JSON array string, using only its first
     * element. sourceType 1 previews the "url" sent with the event. sourceType 2 resolves the
     * bill's image through the image services. Any other value, an empty string or an empty array
     * does nothing.
     */
    protected void viewAttachment(String paramStr) {
        if (StringUtils.isNotEmpty(paramStr)) {
            JSONArray paramJsonArray = JSONObject.parseArray(paramStr);
            if (paramJsonArray == null || paramJsonArray.isEmpty()) {
                return;
            }

            JSONObject paramJson = paramJsonArray.getJSONObject(0);
            // getIntValue yields 0 when "sourceType" is missing, which matches neither branch, so
            // nothing is shown.
            int sourceType = paramJson.getIntValue("sourceType");
            if (1 == sourceType) {
                String previewUrl = paramJson.getString("url");
                if (StringUtils.isEmpty(previewUrl)) {
                    // 附件预览地址为空，请在附件模板检查附件是否正常。
                    getView().showTipNotification(ResManager.loadKDString("附件预览地址为空，请在附件模板检查附件是否正常。",
                            "AISmartPanelPlugin_2", "bos-ext-data"));
                    return;
                }
                this.showAttachment(previewUrl);

            } else if (2 == sourceType) {
                RequestContext ctx = RequestContext.get();

                String billId = getPageCache().get("billId");
                List<String> list = new ArrayList<>(2);
                list.add(billId);
                // 获取影像编号
                Map<String, ImageInfo> imageInfoMap = ImageServiceNewHelper.getImageInfoInsideBatch(list,
                        "billid");
                if (imageInfoMap == null || imageInfoMap.isEmpty()) {
                    // 单据无影像，请先上传影像。
                    getView().showTipNotification(
                            ResManager.loadKDString(
                                    "单据无影像，请先上传影像。",
                                    "AISmartPanelPlugin_3",
                                    "bos-ext-data"));
                    return;
                }

                // Keeps only image info whose bill id equals the cached one. If several match,
                // findAny returns an arbitrary one.
                Optional<ImageInfo> ImageInfoOp = imageInfoMap.values().stream().filter(info -> info.getBillId().equals(billId)).findAny();


                if (!ImageInfoOp.isPresent()) {
                    // 单据无影像，请先上传影像。
                    getView().showTipNotification(
                            ResManager.loadKDString(
                                    "单据无影像，请先上传影像。",
                                    "AISmartPanelPlugin_3",
                                    "bos-ext-data"));
                    return;
                }
                // Each of the following steps stops with the same "no image, upload first" tip: no
                // match, an empty image number, or an empty view url.
                String imagenumber = ImageInfoOp.get().getImageNo();

                if (StringUtils.isEmpty(imagenumber)) {
                    // 单据无影像，请先上传影像。
                    getView().showTipNotification(
                            ResManager.loadKDString(
                                    "单据无影像，请先上传影像。",
                                    "AISmartPanelPlugin_3",
                                    "bos-ext-data"));
                    return;
                }

                // The view url is built from the image number, the current user id as a string and
                // the user name.
                String url = ImageServiceHelper.viewPhoto(
                        imagenumber, String.valueOf(ctx.getCurrUserId()), ctx.getUserName());
                if (StringUtils.isEmpty(url)) {
                    // 单据无影像，请先上传影像。
                    getView().showTipNotification(
                            ResManager.loadKDString(
                                    "单据无影像，请先上传影像。",
                                    "AISmartPanelPlugin_3",
                                    "bos-ext-data"));
                    return;
                }

                this.showAttachment(url);
            }
        }
    }

    /**
     * Opens the idi_viewurl form modally with the url as the "viewUrl" custom parameter. The form
     * opens only if its entity metadata can be loaded. If the metadata lookup throws, it is logged
     * at info level and nothing opens.
     */
    private void showAttachment(String url) {
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = EntityMetadataCache.getDataEntityType("idi_viewurl");
        } catch (Exception e) {
            logger.info("no view page");
            mainEntityType = null;
        }
        if (mainEntityType != null) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("idi_viewurl");
            showParameter.setCustomParam("viewUrl", url);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }
    }


    /**
     * @Description 打开侧边栏AI
     **/
    protected void inquiriesAi() {

        StringBuilder sb = new StringBuilder();

        // This empty map stays in place when queryAttachmentFile throws, so the whole loop is
        // skipped.
        Map<String, AttachmentFile> attachmentFileMap = new HashMap<>(2);

        try {
            attachmentFileMap = queryAttachmentFile(false);
        } catch (KDBizException e) {
            logger.error(e);
        }


        if (!attachmentFileMap.isEmpty()) {

            List<Long> templateIdList = collectTemplateId(attachmentFileMap);

            Map<Long, List<AttachmentField>> attachmentFieldMap = queryAttachmentField(templateIdList);

            Iterator<AttachmentFile> iterator = attachmentFileMap.values().iterator();
            while (iterator.hasNext()) {
                AttachmentFile attachmentFile = iterator.next();
                List<Map<String, Object>> fileContentList = attachmentFile.getContentList();
                if (CollectionUtils.isNotEmpty(fileContentList)) {
                    for (Map<String, Object> stringObjectMap : fileContentList) {
                        // remove strips the marker keys so that only field values remain in the
                        // map. This changes the maps held by the AttachmentFile objects, which are
                        // freshly queried on each call.
                        String auditElementStatus = (String) stringObjectMap.remove("auditElementStatus");
                        // 1:完成
                        if (!"1".equals(auditElementStatus)) {
                            continue;
                        }
                        Long templateId = (Long) stringObjectMap.remove("templateId");

                        List<AttachmentField> fieldList = attachmentFieldMap.get(templateId);

                        if (CollectionUtils.isEmpty(fieldList)) {
                            logger.info(templateId + "not found field");
                            continue;
                        }

                        // Maps each top-level field (no parent) by its field number.
                        // Collectors.toMap throws IllegalStateException if one template has two
                        // top-level fields with the same number.
                        Map<String, AttachmentField> fieldNumberMap = fieldList.stream()
                                .filter(field -> field.getParent() == null)
                                .collect(Collectors.toMap(AttachmentField::getFieldNumber, field -> field));

                        Set<Map.Entry<String, Object>> attachmentDataMap = stringObjectMap
                                .entrySet();

                        if (CollectionUtils.isNotEmpty(fieldList)) {
                            // Prints the template name as a header line before this record's
                            // fields. The fieldList is non-empty at this point, so get(0) exists.
                            sb.append(fieldList.get(0).getTemplateName()).append("<br>");
                        }

                        for (Map.Entry<String, Object> stringObjectEntry : attachmentDataMap) {
                            String fieldNumber = stringObjectEntry.getKey();
                            Object value = stringObjectEntry.getValue();
                            AttachmentField attachmentField = fieldNumberMap.get(fieldNumber);
                            if (attachmentField == null) {
                                logger.error("not found field。field:" + fieldNumber + "，template:" + templateId);
                                continue;
                            }
                            // A value is rendered as a table only when it is a List and its field
                            // is an entry group. The columns are then the fields whose parent is
                            // that group, in definition order.
                            if (value instanceof List && attachmentField.isTable()) {
                                List rowList = (List) value;
                                if (CollectionUtils.isNotEmpty(rowList)) {
                                    List<AttachmentField> tableFieldList = fieldList.stream()
                                            .filter(field -> attachmentField.equals(field.getParent()))
                                            .collect(Collectors.toList());

                                    for (Object o : rowList) {
                                        // Puts an extra break before each row once text exists.
                                        // For example, the header "T<br>" followed by one row with
                                        // column A = 5 gives "T<br><br>A：5<br>".
                                        if (sb.length() > 0) {
                                            sb.append("<br>");
                                        }
                                        Map<String, Object> rowMap = (Map<String, Object>) o;
                                        for (AttachmentField field : tableFieldList) {
                                            Object tableValue = rowMap.get(field.getFieldNumber());
                                            // Columns whose value isNull judges empty are left out
                                            // of the row.
                                            if (!isNull(field.getFieldType(), tableValue)) {
                                                sb.append(field.getFieldName())
                                                        .append("：").append(tableValue)
                                                        .append("<br>");
                                            }
                                        }
                                    }
                                }
                            } else {
                                // A non-table value, including a List whose field is not an entry
                                // group, is appended in one line through its toString form.
                                if (!isNull(attachmentField.getFieldType(), value)) {
                                    sb.append(attachmentField.getFieldName())
                                            .append("：").append(value)
                                            .append("<br>");
                                }
                            }
                        }
                    }
                }
            }
        }

        String pageId = this.getRootPageIdw();
        // Takes the "process" of one row with enable = "1". When no row matches, null is passed as
        // the process.
        DynamicObject initConfig = QueryServiceHelper.queryOne("fgptas_audit_init", "process",
                new QFilter[]{new QFilter("enable", "=", "1")});
        Object process = initConfig == null ? null : initConfig.get("process");

        String input = sb.toString();
        logger.info(input);

        try {
            // The AI service gets the process, the root page id and the built text, in that order.
            // A failure is only logged, and the user sees no message.
            DispatchServiceHelper.invokeBizService("ai", "gai",
                    "GaiService", "selectProcessInSideBar",
                    new Object[]{process, pageId, input});
        } catch (Exception e1) {
            logger.error(e1);
        }

    }

    /**
     * @Description 收集templateId
     **/
    private List<Long> collectTemplateId(Map<String, AttachmentFile> attachmentFileMap) {
        List<Long> templateIdList = new ArrayList<>(5);
        if (attachmentFileMap == null || attachmentFileMap.isEmpty()) {
            return templateIdList;
        }
        Iterator<AttachmentFile> afIterator = attachmentFileMap.values().iterator();
        while (afIterator.hasNext()) {
            AttachmentFile af = afIterator.next();
            List<Map<String, Object>> contentList = af.getContentList();
            if (CollectionUtils.isNotEmpty(contentList)) {
                contentList.forEach(content -> {
                    if (content.get("templateId") != null) {
                        Long templateId = (Long) content.get("templateId");
                        templateIdList.add(templateId);
                    }
                });
            }
        }
        return templateIdList;
    }

    /**
     * Picks the page id to hand to the AI side bar. It uses the main view if there is one.
     * Otherwise it uses this view when there is no parent, or else the parent's parent.
     */
    protected String getRootPageIdw() {
        IFormView iFormView;
        IFormView thisView = this.getView();
        iFormView = thisView.getMainView();
        if (iFormView == null) {
            IFormView parentView = thisView.getParentView();
            if (parentView == null) {
                iFormView = thisView;
            } else {
                iFormView = parentView.getParentView();
            }
        }

        return iFormView.getPageId();
    }

    /**
     * Decides whether a value counts as empty for display. Any String is empty only when
     * StringUtils.isEmpty says so, whatever the field type. For non-strings, only null is empty,
     * except for type "text", where the String.valueOf form is also checked. For example, type
     * "text" with the Integer 0 is logged but not empty, so "0" is shown.
     */
    protected boolean isNull(String fieldType, Object value) {
        if (value instanceof String) {
            return StringUtils.isEmpty((String) value);
        }
        if (StringUtils.isEmpty(fieldType)) {
            return value == null;
        }
        if ("text".equals(fieldType)) {
            if (!(value instanceof String)) {
                logger.info("fieldType is text. value is not。value：" + value);
            }
            return value == null || StringUtils.isEmpty(String.valueOf(value));
        }
        return value == null;
    }


    /**
     * Same as filterResult, but also sets KEY_FILTERAI to TRUE. All three keys are added only
     * while needExeAiAttachment returns true, which this class always does.
     */
    protected void filterResultByAI(String statusType) {
        boolean needExeAiAttachment = needExeAiAttachment();
        Map<String, Object> paramMap = achieveCustomParamMap();

        if (needExeAiAttachment) {
            paramMap.put("needAiAttachment", needExeAiAttachment);
            paramMap.put(KEY_FILTERTYPE, statusType);
            paramMap.put(KEY_FILTERAI, Boolean.TRUE);
        }
        filterResultCore(paramMap);
    }

    /**
     * @Description 要素冒泡
     **/
    protected void filterResult(String statusType) {
        boolean needExeAiAttachment = needExeAiAttachment();
        Map<String, Object> paramMap = achieveCustomParamMap();

        if (needExeAiAttachment) {
            paramMap.put("needAiAttachment", needExeAiAttachment);
            paramMap.put(KEY_FILTERTYPE, statusType);
        }
        filterResultCore(paramMap);
    }


    /**
     * Queries the schema result for the cached bill and pushes it to the panel. It passes the
     * extra parameter map only when needExeAiAttachment is true. The JSON result is parsed into a
     * map, stamped with version and needRefreshBtn, and set on the control. If the result is empty
     * or the call failed, the control is not updated.
     */
    protected void filterResultCore(Map<String, Object> paramMap) {
        String entityNumber = getPageCache().get("billType");
        String billId = getPageCache().get("billId");

        String billNumber = entityNumber != null && !entityNumber.isEmpty()
                ? FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId() : entityNumber;
        Object pk = castId(billNumber, billId);
        String result = null;
        // The argument count (4 or 3) must match the overload that the remote service expects for
        // each mode.
        Object[] params = this.needExeAiAttachment() ? new Object[]{pk, billNumber, this.getBillPageId(), paramMap}
                : new Object[]{pk, billNumber, this.getBillPageId()};

        try {
            result = (String) DispatchServiceHelper.invokeBizService(
                    "data", "idi",
                    "IDISchemaParallelService", "querySchemaResult",
                    params);
        } catch (Exception e1) {
            logger.error(e1);
        }
        CustomControl control = (CustomControl) getView().getControl(getSmartPanelKey());
        if (StringUtils.isNotEmpty(result)) {
            // The result is parsed into a mutable map so that the two extra keys can be added
            // before the push.
            Map<String, Object> resultMap = (Map<String, Object>) SerializationUtils.fromJsonString(result, Map.class);
            resultMap.put("version", System.nanoTime());
            resultMap.put("needRefreshBtn", needRefreshBtn());
            control.setData(resultMap);
        }
    }

    /**
     * Builds {action, data: [file maps], version, needRefreshBtn, viewNeedRefreshBtn} for the
     * panel. Each file map carries fileName, url, sourceType, uniqueId and a "content" list. That
     * list holds at most one {"error"} entry per file plus {"name", "desc"} entries for completed
     * records. If the attachment query throws KDBizException, its message is shown as a tip and
     * nothing is pushed.
     */
    protected void viewAuditElement() {
        Map<String, Object> result = new HashMap<>(3);
        result.put("action", "viewAuditElement");

        List<Map<String, Object>> dataList = new ArrayList<>(10);
        result.put("data", dataList);

        Map<String, AttachmentFile> attachmentFileMap = new HashMap<>(2);

        try {
            // needTips is true here, so a pre-processing result flagged hasError also shows its
            // message.
            attachmentFileMap = queryAttachmentFile(true);
        } catch (KDBizException e) {
            getView().showTipNotification(e.getMessage());
            return;
        }

        if (!attachmentFileMap.isEmpty()) {

            List<Long> templateIdList = collectTemplateId(attachmentFileMap);

            Map<Long, List<AttachmentField>> attachmentFieldMap = queryAttachmentField(templateIdList);

            Iterator<AttachmentFile> iterator = attachmentFileMap.values().iterator();
            while (iterator.hasNext()) {
                AttachmentFile attachmentFile = iterator.next();

                Map<String, Object> dataMap = new HashMap<>(10);

                // The map is added to the list before it is filled. Later puts still show up
                // because the same object is referenced.
                dataList.add(dataMap);

                dataMap.put("fileName", attachmentFile.getFileName());
                dataMap.put("url", attachmentFile.getPreviewUrl());
                dataMap.put("sourceType", attachmentFile.getSourceType());
                dataMap.put("uniqueId", attachmentFile.getFileId());


                List<Map<String, String>> contentList = new ArrayList<>(10);
                dataMap.put("content", contentList);

                // Per-file flag that limits a file to a single "AI parse error" entry, however
                // many of its records failed.
                boolean hasError = false;

                List<Map<String, Object>> fileDataList = attachmentFile.getContentList();

                if (CollectionUtils.isNotEmpty(fileDataList)) {
                    for (Map<String, Object> stringObjectMap : fileDataList) {
                        String auditElementStatus = (String) stringObjectMap.remove("auditElementStatus");

                        Map<String, String> fieldValueMap = new HashMap<>(2);
                        StringBuilder sb = new StringBuilder();

                        // Status "2", "3", "4" or an empty status counts as an error, and "1" goes
                        // on to rendering. Any other status has no templateId, so
                        // attachmentFieldMap.get(null) returns null, and the record is logged and
                        // skipped below.
                        if ("2".equals(auditElementStatus) || "4".equals(auditElementStatus)
                                || "3".equals(auditElementStatus)
                                || StringUtils.isEmpty(auditElementStatus)
                        ) {
                            if (!hasError) {
                                String errorMsg = ResManager.loadKDString("AI解析异常。",
                                        "AISmartPanelPlugin_6",
                                        "bos-ext-data");
                                fieldValueMap.put("error", errorMsg);
                                contentList.add(fieldValueMap);
                                hasError = true;
                            }
                            continue;
                        }

                        Long templateId = (Long) stringObjectMap.remove("templateId");

                        List<AttachmentField> fieldList = attachmentFieldMap.get(templateId);

                        if (CollectionUtils.isEmpty(fieldList)) {
                            logger.info(templateId + "not found field");
                            continue;
                        }

                        Map<String, AttachmentField> fieldNumberMap = fieldList.stream()
                                .filter(field -> field.getParent() == null)
                                .collect(Collectors.toMap(AttachmentField::getFieldNumber, field -> field));

                        Set<Map.Entry<String, Object>> attachmentDataMap = stringObjectMap
                                .entrySet();

                        for (Map.Entry<String, Object> stringObjectEntry : attachmentDataMap) {
                            String fieldNumber = stringObjectEntry.getKey();
                            Object value = stringObjectEntry.getValue();
                            AttachmentField attachmentField = fieldNumberMap.get(fieldNumber);

                            if (attachmentField == null) {
                                logger.error("not found field。field:" + fieldNumber + "，template:" + templateId);
                                continue;
                            }

                            // Overwritten for each field. All fields of one template carry the
                            // same template name, so the entry is named after the template.
                            fieldValueMap.put("name", attachmentField.getTemplateName());

                            if (value instanceof List && attachmentField.isTable()) {
                                List rowList = (List) value;
                                if (CollectionUtils.isNotEmpty(rowList)) {
                                    List<AttachmentField> tableFieldList = fieldList.stream()
                                            .filter(field -> attachmentField.equals(field.getParent()))
                                            .collect(Collectors.toList());

                                    for (Object row : rowList) {
                                        if (sb.length() > 0) {
                                            sb.append("<br>");
                                        }
                                        Map<String, Object> rowMap = (Map<String, Object>) row;
                                        for (AttachmentField field : tableFieldList) {
                                            Object tableValue = rowMap.get(field.getFieldNumber());
                                            if (!isNull(field.getFieldType(), tableValue)) {
                                                sb.append(field.getFieldName()).append("：").append(tableValue)
                                                        .append("<br>");
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (!isNull(attachmentField.getFieldType(), value)) {
                                    sb.append(attachmentField.getFieldName()).append("：").append(value)
                                            .append("<br>");
                                }
                            }
                        }

                        fieldValueMap.put("desc", sb.toString());
                        // Entries whose text stayed empty are dropped, so a record where every
                        // value is empty adds nothing.
                        if (sb.length() > 0) {
                            contentList.add(fieldValueMap);
                        }

                    }
                }

            }
        }
        CustomControl control = (CustomControl) getView().getControl(getSmartPanelKey());

        // If the control is missing, the whole result is silently discarded.
        if (control != null) {
            result.put("version", System.nanoTime());

            String defaultValue = "none";
            
            result.put("needRefreshBtn", needRefreshBtn());

            // queryIDIParam returns the default "none" unless the configured value is "all" or
            // "partial". viewNeedRefreshBtn is therefore true only for those two values.
            String ctrlParam = queryIDIParam("reprocessDataScope", defaultValue);
            
            result.put(KEY_VIEWNEEDREFRESHBTN, !(defaultValue.equals(ctrlParam)));

            control.setData(result);
        }
    }


    /**
     * Fetches the pre-processing result for the cached bill and groups its records by
     * "attachName". A null or empty reply (including a failed call) yields an empty map. A reply
     * with success false throws KDBizException carrying errorMsg. With needTips, a reply with
     * hasError also shows errorMsg as a tip. The first record of each file name supplies source,
     * previewUrl and uniqueId.
     */
    private Map<String, AttachmentFile> queryAttachmentFile( boolean needTips) {
        String billType = getPageCache().get("billType");
        billType = StringUtils.isNotEmpty(billType) ? FormMetadataCache.getFormConfig(billType).getEntityTypeId()
                : billType;
        String billId = getPageCache().get("billId");
        logger.info("billty : " + billType);

        Object id = castId(billType, billId);

        Map<String, AttachmentFile> attachmentFileMap = new HashMap<>();

        Map<String, Object> preProcessResultMap = null;
        // 文档预处理结果
        try {
            preProcessResultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "fgptas",
                    "IModalPreProcessService", "getPreProcessResult", new Object[]{id});
        } catch (Exception e1) {
            logger.error(e1);
        }

        if (preProcessResultMap == null || preProcessResultMap.isEmpty()) {
            return attachmentFileMap;
        }
        boolean isSuccess = (boolean) preProcessResultMap.get("success");

        if (!isSuccess) {
            String errorMsg = (String) preProcessResultMap.get("errorMsg");
            throw new KDBizException(errorMsg);
        }

        boolean hasError = (boolean) preProcessResultMap.get("hasError");
        if (hasError && needTips) {
            getView().showTipNotification((String) preProcessResultMap.get("errorMsg"));
        }

        List dataArray = (List) preProcessResultMap.get("data");

        if (CollectionUtils.isNotEmpty(dataArray)) {
            int size = dataArray.size();

            for (int i = 0; i < size; i++) {
                Map<String, Object> recordObj = (Map<String, Object>) dataArray.get(i);

                Long templateId = (Long) recordObj.get("attachTemplate");

                String fileName = (String) recordObj.get("attachName");

                // Keyed by file name, so records sharing a name merge into one file. HashMap does
                // not keep the order of the records.
                AttachmentFile af = attachmentFileMap.get(fileName);

                String auditElementStatus = (String) recordObj.get("auditElementStatus");

                if (af == null) {
                    af = new AttachmentFile();
                    String sourceType = (String) recordObj.get("source");
                    String previewUrl = (String) recordObj.get("previewUrl");
                    String fileId = (String) recordObj.get("uniqueId");
                    af.setFileId(fileId);
                    af.setFileName(fileName);
                    af.setPreviewUrl(previewUrl);
                    af.setSourceType(sourceType);
                    attachmentFileMap.put(fileName, af);
                }

                // Each record adds one content map. Status "1" with a non-empty JSON object adds
                // the parsed fields plus the templateId and status markers. Status "1" with an
                // empty object adds only the status. Status "1" with an empty string adds nothing.
                // Any other status adds only the status.
                if ("1".equals(auditElementStatus)) {
                    String auditElementResultStr = (String) recordObj.get("auditElementResult");
                    if (StringUtils.isNotEmpty(auditElementResultStr)) {
                        JSONObject elementResult = JSONObject.parseObject(auditElementResultStr);
                        if (elementResult != null && !elementResult.isEmpty()) {
                            // These marker keys sit alongside the field values. Consumers remove
                            // them before treating the remaining keys as field numbers.
                            elementResult.put("templateId", templateId);
                            elementResult.put("auditElementStatus", auditElementStatus);
                            af.addContent(elementResult);
                        } else {
                            Map<String, Object> dataMap = new HashMap<>(2);
                            dataMap.put("auditElementStatus", auditElementStatus);
                            af.addContent(dataMap);
                        }
                    }
                } else {
                    Map<String, Object> dataMap = new HashMap<>(2);
                    dataMap.put("auditElementStatus", auditElementStatus);
                    af.addContent(dataMap);
                }
            }
        }

        return attachmentFileMap;
    }

    /**
     * Loads the audit element definitions of the given templates and flattens each one into a list
     * of AttachmentField. Each group becomes an entry-group field (type "text", isTable) when
     * isEntry is set, followed by its elements. Elements point to that group field as parent, or
     * to null for non-entry groups. An empty or null id list returns an empty map without a remote
     * call.
     */
    private Map<Long, List<AttachmentField>> queryAttachmentField(List<Long> templateIdList) {
        Map<Long, List<AttachmentField>> attachmentFieldMap = new HashMap<>(10);
        // The double negation makes this branch cover both a null and an empty list.
        if (!CollectionUtils.isNotEmpty(templateIdList)) {
            return attachmentFieldMap;
        }
        // 模板审核要素
        Map<Long, Map<String, Object>> auditElementMap = new HashMap<>(2);
        try {
            auditElementMap = (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "fgptas",
                    "IModalPreProcessService", "queryAuditElement", new Object[]{templateIdList});
        } catch (Exception e1) {
            // On failure the empty map from above is kept, so no fields are defined and every
            // record is later skipped as "not found field".
            logger.error(e1);
        }
        Set<Map.Entry<Long, Map<String, Object>>> entrySet = auditElementMap.entrySet();

        // 做一份封装
        for (Map.Entry<Long, Map<String, Object>> longMapEntry : entrySet) {
            Long templateId = longMapEntry.getKey();
            List<AttachmentField> list = attachmentFieldMap.get(templateId);
            if (list == null) {
                list = new ArrayList<>(10);
                attachmentFieldMap.put(templateId, list);
            }
            Map<String, Object> templateElementMap = longMapEntry.getValue();

            String templateName = (String) templateElementMap.get("name");

            List<Map<String, Object>> detailsList = (List<Map<String, Object>>) templateElementMap.get("details");
            if (CollectionUtils.isNotEmpty(detailsList)) {
                for (Map<String, Object> groupMap : detailsList) {
                    String name = (String) groupMap.get("groupName");
                    String entryNumber = (String) groupMap.get("groupNo");
                    Boolean isEntry = (Boolean) groupMap.get("isEntry");

                    List<Map<String, Object>> fieldDetailList = (List<Map<String, Object>>) groupMap
                            .get("auditElementList");

                    AttachmentField tableField = null;
                    // Elements of a non-entry group get a null parent, so they become top-level
                    // fields looked up directly by number.
                    if (isEntry) {
                        tableField = new AttachmentField(templateId, templateName, entryNumber, name, "text", true,
                                null);
                        list.add(tableField);
                    }

                    for (Object o : fieldDetailList) {
                        Map<String, String> fieldInfoMap = (Map<String, String>) o;
                        String fieldNumber = fieldInfoMap.get("elementNo");
                        String fieldName = fieldInfoMap.get("elementName");
                        String fieldType = fieldInfoMap.get("fieldType");

                        AttachmentField field = new AttachmentField(templateId, templateName, fieldNumber, fieldName,
                                fieldType, false, tableField);
                        list.add(field);
                    }
                }
            }

        }
        return attachmentFieldMap;
    }

    /**
     * One audit element, or one entry group, of a template. parent links table columns to their
     * group field. Because equals is not overridden here, the parent match in the renderers
     * compares identity, so a column must reference the same group object built in the same
     * queryAttachmentField call.
     */
    private static class AttachmentField {
        private long template;
        private String templateName;
        private String fieldNumber;
        private String fieldName;
        private String fieldType;
        private boolean isTable;
        private AttachmentField parent;

        public AttachmentField(long template, String templateName, String fieldNumber, String fieldName,
                               String fieldType, boolean isTable, AttachmentField parent) {
            this.template = template;
            this.templateName = templateName;
            this.fieldNumber = fieldNumber;
            this.fieldName = fieldName;
            this.fieldType = fieldType;
            this.isTable = isTable;
            this.parent = parent;
        }

        public long getTemplate() {
            return template;
        }

        public void setTemplate(long template) {
            this.template = template;
        }

        public String getFieldNumber() {
            return fieldNumber;
        }

        public void setFieldNumber(String fieldNumber) {
            this.fieldNumber = fieldNumber;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldType() {
            return fieldType;
        }

        public void setFieldType(String fieldType) {
            this.fieldType = fieldType;
        }

        public boolean isTable() {
            return isTable;
        }

        public void setTable(boolean table) {
            isTable = table;
        }

        public AttachmentField getParent() {
            return parent;
        }

        public void setParent(AttachmentField parent) {
            this.parent = parent;
        }

        public String getTemplateName() {
            return templateName;
        }

        public void setTemplateName(String templateName) {
            this.templateName = templateName;
        }
    }

    /**
     * One attachment, gathered from all pre-processing records that share its file name. Its
     * content list holds one map per record, in record order.
     */
    private static class AttachmentFile {
        private String fileName;
        private String sourceType;
        private String previewUrl;
        private String fileId;
        private List<Map<String, Object>> contentList;

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getSourceType() {
            return sourceType;
        }

        public void setSourceType(String sourceType) {
            this.sourceType = sourceType;
        }

        public String getPreviewUrl() {
            return previewUrl;
        }

        public void setPreviewUrl(String previewUrl) {
            this.previewUrl = previewUrl;
        }

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public List<Map<String, Object>> getContentList() {
            return contentList;
        }

        public void setContentList(List<Map<String, Object>> contentList) {
            this.contentList = contentList;
        }

        public void addContent(Map<String, Object> data) {
            // The list is created lazily. Replacing an empty list loses nothing.
            if (CollectionUtils.isEmpty(this.contentList)) {
                this.contentList = new ArrayList<>(5);
            }
            this.contentList.add(data);
        }
    }

    /**
     * Returns true, which makes filterResult and filterResultByAI add their keys and makes
     * filterResultCore send the parameter map.
     */
    @Override
    protected boolean needExeAiAttachment() {
        return true;
    }

    /**
     * Shows the control and pushes any non-empty result, parsed as JSON, to it. The result counts
     * as processed only when its "status" equals "success", ignoring case, and only then is a
     * version added. needRefreshBtn is added in every case. A parse or push failure is logged and
     * reported as not processed.
     */
    @Override
    protected boolean processResult(String result) {
        logger.info(result);
        CustomControl control = (CustomControl) getView().getControl(getSmartPanelKey());
        boolean processed = false;
        // The other StringUtils class is fully qualified because kd.bos.util.StringUtils is
        // already imported under that name.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(result)) {
            visibleCustomControl(true);
            try {
                Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(result, Map.class);
                if ("success".equalsIgnoreCase((String) map.get("status"))) {
                    map.put("version", System.nanoTime());
                    processed = true;
                }
                map.put("needRefreshBtn", needRefreshBtn());
                control.setData(map);
            } catch (Exception e) {
                logger.error(e);
            }
        }
        return processed;
    }


    /**
     * @Description 自定义参数
     **/
    @Override
    protected Map<String, Object> achieveCustomParamMap() {
        // Takes the parent's map and adds the AI-tips flag and the reprocessing scope.
        // preprocessAttachment and the filter handlers read or send these keys.
        Map<String, Object> paramMap = super.achieveCustomParamMap();

        paramMap.put(KEY_NEEDAITIPS, Boolean.FALSE);
        //重新预处理
        String ctrlParam = queryIDIParam("reprocessDataScope", "none");
        paramMap.put(KEY_PREPROCESSSCOPE, ctrlParam);

        return paramMap;
    }

    /**
     * @Description 查询设置的参数值
     **/
    private String queryIDIParam(String paramKey, String defaultValue) {
        String ctrlParam = null;
        try {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("idi_param_config", "param_val",
                    new QFilter[]{new QFilter("param_key", "=", paramKey)});
            ctrlParam = dynamicObject.getString("param_val");
        } catch (Exception e) {
            logger.error(e);
        }

        if (!StringUtils.isEmpty(ctrlParam) &&
                ("all".equals(ctrlParam) || "partial".equals(ctrlParam))
        ) {
            return ctrlParam;
        }
        return defaultValue;
    }
}
