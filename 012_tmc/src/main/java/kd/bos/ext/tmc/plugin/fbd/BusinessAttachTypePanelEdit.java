/*
 * Replaces the bill's own attachment panel with an attachment-type child panel, opened inside the
 * "attachtypeflexcontainer" container. After data binding, the built-in panel is hidden. A bill
 * loaded from the database gets the full type panel; any other bill gets an initial panel first.
 * Before each operation, the code matches an attachment setting to the bill, caches the operation
 * keys to check under "opKeySet", blocks checked operations while mandatory types are listed, and
 * saves the child panel so its failure cancels the parent. After a successful operation, the panel
 * is reopened and its attachments are copied into the bill's attachment panel. The page cache keys
 * "childPageId" and "initPanelChildPageId" are only read or removed here.
 */
package kd.bos.ext.tmc.plugin.fbd;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.fbd.AttachTypeHelper;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.DuplicateSubmitHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 附件分类面板动态表单插件
 */
public class BusinessAttachTypePanelEdit extends AbstractFormPlugin {

    /**
     * 业务单据附件面板标识
     */
    private final static String DEFAULT_ATTACHMENT_PANEL_KEY = "attachmentpanel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    /**
     * Runs on every data binding, so the built-in panel is hidden and a type panel is opened again
     * each time the bill is rebound.
     */
    @Override
    public void afterBindData(EventObject e) {
        //初始化附件分类面板插件
        initAttachTypePanel();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Does nothing if an earlier handler already cancelled the operation.
        if (!args.isCancel()) {
            AbstractOperate op = (AbstractOperate) args.getSource();
            String operateKey = op.getOperateKey();
            Object source = args.getSource();

            IPageCache pageCache = this.getView().getPageCache();

            // Both collections are rebuilt from the currently matched setting on every operation,
            // so nothing carries over from a previous run except through the page cache.
            Set<String> opKeySet = new HashSet<>(10);
            List<String> mustUploadAttachTypeName = new ArrayList<>(10);
            DynamicObject bill = this.getModel().getDataEntity(true);

            //根据当前单据匹配附件设置方案
            DynamicObject setting = AttachTypeHelper.getInstance().getMatchAttachment(bill);
            //重新加载附件设置方案
            setting = EmptyUtil.isNoEmpty(setting) ? BusinessDataServiceHelper.loadSingle(setting.getLong("id"), "fbd_attachmenttype") : null;
            // The setting is reloaded by id from "fbd_attachmenttype" so its full entry collection
            // is available; when no setting matches, it stays null and both collections stay
            // empty.
            if (EmptyUtil.isNoEmpty(setting)) {
                DynamicObjectCollection entries = setting.getDynamicObjectCollection("entryentity");
                // Each entry contributes on its own. Its name is recorded when it is mandatory and
                // the bill passes its filter. Its "atoperatenode" value is split on commas into
                // operation keys, so "submit,audit" adds both keys, and a key repeated across
                // entries is kept once by the set.
                for (DynamicObject entry : entries) {
                    //根据当前单据是否满足方案规则中单据过滤条件，判别当前操作是否符合条件
                    String condition = entry.getString("atsavecondition_tag");
                    String attachName = entry.getString("attachname");
                    //记录满足过滤条件且必须上传的附件分类
                    if (entry.getBoolean("ismustupload") && AttachTypeHelper.getInstance().isFilterBill(condition, bill)) {
                        // Each name is wrapped in quote marks, so types A and B are later joined
                        // as ”A”、”B” in the tip.
                        mustUploadAttachTypeName.add("”" + attachName + "”");
                    }
                    String operateNode = entry.getString("atoperatenode");
                    if (EmptyUtil.isNoEmpty(operateNode)) {
                        //收集需要强制校验的操作节点
                        opKeySet.addAll(Arrays.stream(operateNode.split(",")).collect(Collectors.toSet()));
                    }
                }
            }

            //记录当前需要特殊处理的操作
            pageCache.put("opKeySet", SerializationUtils.toJsonString(opKeySet));

            //初始面板页面标识
            String initAttachPageId = pageCache.get("initPanelChildPageId");
            // The initial-panel id is only present while the initial panel is open. A save or
            // submit closes that panel and opens the full type panel in its place; the mandatory
            // check below also runs only in this state.
            if (EmptyUtil.isNoEmpty(initAttachPageId)) {
                if (source instanceof Save || source instanceof Submit) {
                    //关闭初始选择附件分类方案面板
                    IFormView childView = this.getView().getView(initAttachPageId);
                    if (childView != null) {
                        childView.invokeOperation("close");
                    }
                    //显示附件分类面板
                    this.showAttachTypePanelForm("fbd_attachtype_panel");
                    //移除初始面板页面标识缓存
                    pageCache.remove("initPanelChildPageId");
                }
                //在附件分类必须上传的操作节点触发必须上传的提示
                if (opKeySet.contains(operateKey) && EmptyUtil.isNoEmpty(mustUploadAttachTypeName)) {
                    // The operation is cancelled only when the current key is one of the
                    // configured nodes and at least one mandatory type passed its filter.
                    this.getView().showTipNotification(ResManager.loadKDString("当前单据设置了附件分类“%1$s”必须上传，请先上传相应附件。",
                            "BusinessAttachTypePanelEdit_1", "bos-ext-tmc",
                                    String.join("、", mustUploadAttachTypeName)));
                    args.setCancel(true);
                }
            }

            // Id of the full type panel. If present, the child is saved before the parent
            // operation continues.
            String pageId = pageCache.get("childPageId");
            if (EmptyUtil.isNoEmpty(pageId)) {
                IFormView childView = this.getView().getView(pageId);

                // The child is saved for a save, a submit, or any configured key, which is the
                // same condition afterDoOperation uses to sync attachments.
                if (source instanceof Save || source instanceof Submit || opKeySet.contains(operateKey)) {
                    OperateOption option = OperateOption.create();
                    // The child is told "save" only for a Save; a Submit or a configured key
                    // passes an empty string.
                    option.setVariableValue("operateType", source instanceof Save ? "save" : "");
                    // 操作标识参数
                    option.setVariableValue("operateKey", operateKey);
                    OperationResult operationResult = childView.invokeOperation("save", option);
                    //判断保存是否成功
                    if (!operationResult.isSuccess()) {
                        // Refreshes the child's entry grid and sends the child's pending actions
                        // to the client so the failed state is shown before the parent is
                        // cancelled.
                        childView.updateView("entryentity");
                        this.getView().sendFormAction(childView);

                        // Cancelling here stops the parent operation, so a bill is not saved or
                        // submitted when its attachment panel failed to save.
                        args.setCancel(true);
                        args.setCancelMessage(ResManager.loadKDString("保存附件失败，失败原因：“%1$s”。",
                                "BusinessAttachTypePanelEdit_0", "bos-ext-tmc",
                                operationResult.getAllErrorOrValidateInfo()));
                    }
                }
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        // Runs even when beforeDoOperation cancelled the operation; the result check below decides
        // what happens.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        Object source = args.getSource();

        IPageCache pageCache = this.getView().getPageCache();

        String opKeyJson = pageCache.get("opKeySet");
        // Reads back the set that beforeDoOperation cached for this page, or uses an empty set
        // when nothing was cached, in which case only Save and Submit match.
        Set<String> opKeySet = EmptyUtil.isBlank(opKeyJson) ? new HashSet<>(16) : (Set<String>) SerializationUtils.fromJsonString(opKeyJson, Set.class);
        //判断是否开启附件分类面板
        String attachPageId = pageCache.get("childPageId");
        if (EmptyUtil.isNoEmpty(attachPageId)) {
            if (source instanceof Save || source instanceof Submit || opKeySet.contains(operateKey)) {
                OperationResult operationResult = args.getOperationResult();
                // On success the panel is reopened and the bill's attachments are rebuilt from it.
                // On failure the child view's duplicate-submit state is cleared instead.
                if (operationResult.isSuccess()) {
                    //显示附件分类面板
                    this.showAttachTypePanelForm("fbd_attachtype_panel");
                    //将附件分类面板中的附件同步到业务单据附件面板
                    this.uploadAttachToPanel();
                } else {
                    IFormView childView = this.getView().getView(attachPageId);
                    DuplicateSubmitHelper.clean(childView);
                }
            }
        }
    }

    /**
     * Rebuilds the bill's attachment panel from the attachments stored on the type panel record.
     * The record is loaded from the database by the child model's id, so only what the child has
     * already saved is copied.
     */
    private void uploadAttachToPanel() {
        IPageCache pageCache = this.getView().getPageCache();
        String attachPageId = pageCache.get("childPageId");
        String entityId = this.getView().getEntityId();
        Object pkId = this.getModel().getValue("id");
        // Existing bill attachments are removed before the panel is loaded, so an early return
        // below leaves the bill with no attachments.
        AttachmentServiceHelper.remove(entityId, pkId);
        IDataModel childModel = this.getView().getView(attachPageId).getModel();
        Object childDataId = childModel.getValue("id");
        DynamicObject attachPanel = BusinessDataServiceHelper.loadSingle(childDataId, "fbd_attachtype_panel", "id,entryentity,entryentity.attach");
        if (EmptyUtil.isEmpty(attachPanel)) {
            return;
        }
        DynamicObjectCollection entries = attachPanel.getDynamicObjectCollection("entryentity");
        if (EmptyUtil.isEmpty(entries)) {
            return;
        }
        Map<String, Object> attachments = new HashMap<>(8);
        List<Map<String, Object>> attachDataList = new ArrayList<>(10);
        // Entries without an attachment are skipped; each remaining attachment becomes one map in
        // the list saved below.
        entries.stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("attach"))).map(e -> e.getDynamicObject("attach")).forEach(e -> {
            Map<String, Object> attachMap = new HashMap<>(16);
            attachMap.put("description", e.getString("description"));
            attachMap.put("type", e.getString("type"));

            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // The stored file is read through the attachment file service and copied into the temp
            // file cache, and the map's url points at that temporary copy.
            InputStream inputStream = new BufferedInputStream(fileService.getInputStream(e.getString("url")));
            String saveUrl;
            try {
                // The copy expires after 60 * 60 * 2 = 7200 seconds, that is two hours.
                saveUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(e.getString("name"), inputStream, 60 * 60 * 2);
            } finally {
                // The stream is closed even when saving to the cache throws; that exception still
                // propagates and stops the sync.
                closeQuietly(inputStream);
            }
            attachMap.put("url", saveUrl);
            attachMap.put("uid", AttachTypeHelper.getInstance().getUid());
            attachMap.put("name", e.getString("name"));
            attachMap.put("size", e.get("size"));
            attachMap.put("fattachmentpanel", this.getAttachmentPanelKey());
            attachMap.put("entityNum", entityId);
            attachMap.put("billPkId", String.valueOf(pkId));
            attachMap.put("lastModified", new Date().getTime());
            attachMap.put("status", "success");
            attachMap.put("client", null);
            attachDataList.add(attachMap);
        });
        // All copied attachments are grouped under the single panel key, which is also the key
        // refreshed afterwards.
        attachments.put(this.getAttachmentPanelKey(), attachDataList);
        String appId = this.getModel().getDataEntityType().getAppId();
        AttachmentServiceHelper.saveTempAttachments(entityId, pkId, appId, attachments);
        this.getView().updateView(this.getAttachmentPanelKey());
    }

    /**
     * An IOException from close is swallowed, so only the real outcome of saving the stream
     * decides success.
     */
    private static void closeQuietly(InputStream inputStream) {
        try {
            inputStream.close();
        } catch (IOException ignored) {
            // 关闭流失败时忽略
        }
    }

    /**
     * 初始化附件分类面板（隐藏业务单据附件面板，按单据是否已保存打开对应面板）
     */
    private void initAttachTypePanel() {

        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);

        Object id = dataEntity.getPkValue();
        // An unsaved bill has no primary key yet, so a long id is generated from the entity's
        // table alias and stored on the entity. Later calls that key attachments by the bill id
        // then have a value.
        if (EmptyUtil.isEmpty(id)) {
            id = DB.genLongId(dataEntity.getDataEntityType().getAlias());
            dataEntity.set("id", id);
        }

        //隐藏业务单据自带的附件面板
        this.getView().setVisible(Boolean.FALSE, new String[]{this.getAttachmentPanelKey()});

        //业务单据是否新增还是编辑状态
        if (dataEntity.getDataEntityState().getFromDatabase()) {// 编辑状态
            // A bill loaded from the database gets the full type panel; a new bill starts with the
            // initial panel.
            this.showAttachTypePanelForm("fbd_attachtype_panel");
        } else {
            this.showAttachTypePanelForm("fbd_attachtype_init_panel");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The action id is the form id passed to CloseCallBack in showAttachTypePanelForm, so only
        // the initial panel's close is handled. Closing it drops its cached page id and opens the
        // full type panel in its place.
        String actionId = evt.getActionId();
        switch (actionId) {
            case "fbd_attachtype_init_panel": {
                IPageCache pageCache = this.getView().getPageCache();
                //移除初始面板页面标识
                pageCache.remove("initPanelChildPageId");
                this.showAttachTypePanelForm("fbd_attachtype_panel");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Every panel opens in the same container in EDIT status. It receives the bill's panel key and
     * this page's id as custom parameters, and its form id serves as the close-callback action id.
     */
    private void showAttachTypePanelForm(String fromId) {
        IFormView view = this.getView();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("attachtypeflexcontainer");
        //设置单据状态为编辑状态
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setFormId(fromId);
        formShowParameter.setCustomParam("businessAttachPanelKey", this.getAttachmentPanelKey());
        formShowParameter.setCustomParam("parentPageId", view.getPageId());

        // 设置弹出框回调监听，见closedCallBack方法
        formShowParameter.setCloseCallBack(new CloseCallBack(this, fromId));
        //在容器中打开附件分类面板
        view.showForm(formShowParameter);
    }

    /**
     * Every use in this class calls this method rather than the constant, so overriding it changes
     * the key that is hidden, filled and refreshed.
     */
    public String getAttachmentPanelKey() {
        return DEFAULT_ATTACHMENT_PANEL_KEY;
    }
}
