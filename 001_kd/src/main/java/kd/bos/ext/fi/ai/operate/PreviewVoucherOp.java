/*
 * Previews accounting vouchers for the selected bills of a bill or list view, choosing between two
 * paths in beforeInvokeOperation based on the configured event-library mode. The older path checks
 * ai_dapconfig and ai_daptracker and may open a template picker. The newer path checks bill
 * registration and existing GL vouchers, then hands the work to FahOperateUtil as a background
 * task. Results come back through afterInvokeOperation and doDisposeResult, which read preview
 * data from the "gl" app cache keyed by page id, or through closedCallBack for the modal forms.
 * When vouchers already exist, a confirm dialog leads to confirmCallBack, which finds voucher ids
 * through trackers and opens one voucher or a list. The "cacheName" page-cache entry must be
 * written before that dialog is shown so the callback knows the entity.
 */
package kd.bos.ext.fi.ai.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.v2.fah.BuildXLAAndGLUtils;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.ext.fi.ai.v2.fah.FahSerializeHelper;
import kd.bos.ext.fi.ai.v2.fah.constant.CreateXlaMode;
import kd.bos.ext.fi.ai.v2.fah.dao.FahVoucherDao;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Implements both callback interfaces because every dialog here is opened with a CloseCallBack or
 * ConfirmCallBackListener that names this class. The action ids "selecttmp", "fah_preview_mode",
 * "fah_build_xla_gl_tip", "preview" and "contentChange1" route back into closedCallBack and
 * confirmCallBack.
 */
public class PreviewVoucherOp extends DefaultEntityOperate implements IConfirmCallBack, ICloseCallBack {
    private static final Log logger = LogFactory.getLog(PreviewVoucherOp.class);

    /**
     * Prefix of the progress keys; showResult reads this prefix with "_error" appended from the
     * task's returned map.
     */
    public static final String CURRTASKKEY = "currProgress";

    /**
     * Reports an effectively unlimited batch size; the 1000-bill cap checked before the operation
     * is what bounds a selection.
     */
    protected int getBatchSize() {
        return Integer.MAX_VALUE;
    }

    /**
     * Picks the preview path before the platform runs the operation; returning false cancels this
     * run. Because && binds tighter than ||, mode DAP_NEW_CUS always takes the new path, while
     * DAP_REG_NEW takes it only when checkHasRegBillWithData is true. Any mode or check that
     * matches no branch falls through to the older previewDapVoucher path.
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        logger.info("PreviewVoucherOp_beforeInvokeOperation");
        Set<Long> billIds = getSelectedBillIds();
        // Checked here before any mode lookup, so an oversized selection is refused even on the
        // new path.
        if (billIds.size() > 1000) {
            getView().showTipNotification(ResManager.loadKDString("超过1000张单不可以预览，请重新选择。", "PreviewVoucherOp_9", "bos-ext-fi"));
            return false;
        }
        String mode = BuildXLAAndGLUtils.createXlaMode();
        if(CreateXlaMode.DAP_NEW_CUS.getCode().equals(mode)
                || CreateXlaMode.DAP_REG_NEW.getCode().equals(mode)
                        && BuildXLAAndGLUtils.checkHasRegBillWithData(getEntityId(), getSelectedBillIds())
        ) {
            return buildXlaAndGLForm(result);
        }else if(CreateXlaMode.DAP_REG_OPTION.getCode().equals(mode)
                && BuildXLAAndGLUtils.checkHasRegBillWithData(getEntityId(), getSelectedBillIds())) {
            // On the first pass create_mode is absent and a chooser form is opened. Its close
            // callback re-invokes this operation with create_mode set, so the second pass reaches
            // the "2" test below.
            String createMode = getOption().getVariableValue("create_mode", null);
            if(null == createMode) {
                FormShowParameter parameters = new FormShowParameter();
                parameters.getOpenStyle().setShowType(ShowType.Modal);
                parameters.setFormId("fah_preview_mode");
                parameters.setCustomParam("pageId", getView().getPageId());
                parameters.setCustomParam("operateKey", getOperateKey());
                parameters.setCustomParam("entityId", getEntityId());
                parameters.setCustomParam("operatorName", getOperateName().getLocaleValue());
                // Action id "fah_preview_mode" is matched in closedCallBack, which re-runs the
                // operation on the page id passed above.
                parameters.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_preview_mode"));
                getView().showForm(parameters);
                return false;
            }
            // Only "2" selects the event-library path; any other chosen value drops through to
            // previewDapVoucher.
            if("2".equals(createMode)) {
                return buildXlaAndGLForm(result);
            }
        }else if(CreateXlaMode.DAP_ORG_NEW.getCode().equals(mode)) {
            // Three-valued result: null means the selection only partly falls in registered
            // organisations and is refused, TRUE takes the new path, and FALSE falls through to
            // the older path.
            Boolean hasRegOrg = BuildXLAAndGLUtils.checkHasRegOrgBillWithData(getEntityId(), getSelectedBillIds());
            if (null == hasRegOrg) {
                getView().showTipNotification(ResManager.loadKDString("当前选择的单据仅部分满足新会计事件库启用范围，请重新选择。", "BuildVoucher_18", "bos-ext-fi"));
                return false;
            }
            if (Boolean.TRUE.equals(hasRegOrg)) {
                return buildXlaAndGLForm(result);
            }
        }
        return previewDapVoucher(result);
    }

    /**
     * Runs the base class pre-check first so its validation can cancel the operation before this
     * class queries configuration.
     */
    boolean previewDapVoucher(OperationResult result) {
        if (!super.beforeInvokeOperation(result)) {
            return false;
        }
        return checkPreviewValid();
    }
    
    /**
     * Returns true only when the bill is saved, the selection holds at most 1000 bills, a config
     * exists with isdap on, no selected bill has a tracker row, and no template choice is needed.
     * Every other outcome shows a message or dialog and returns false.
     */
    boolean checkPreviewValid() {
        // 是单据界面，且未保存，给出提示
        if (getView() instanceof IBillView) {
            IBillModel billModel = (IBillModel) getView().getModel();
            // A null or "0" primary key means the bill has never been saved, so there is nothing
            // to preview yet.
            String pkValue = billModel.getPKValue() == null ? "" : billModel.getPKValue().toString(); // 单据pk值
            if(StringUtils.isBlank(pkValue) || pkValue.equals("0")) {
                getView().showTipNotification(ResManager.loadKDString("请先保存%s。", "PreviewVoucherOp_3", "bos-ext-fi", getView().getFormShowParameter().getCaption()));
                return false;
            }
        }
        Set<Long> billIds = getSelectedBillIds();
        // 限制数据量
        if(billIds.size() > 1000) {
            getView().showTipNotification(ResManager.loadKDString("超过1000张单不可以预览，请重新选择。", "PreviewVoucherOp_9", "bos-ext-fi"));
            return false;
        }
        List<QFilter> qFilters = new ArrayList<>(2);
        Map<String,List<Long>> billTypeGroup = new HashMap<>(1);
        // 判断是否开启参与生成凭证
        boolean isAiEvent = "ai_event".equals(getEntityId());
        if(isAiEvent){
            Set<Long> selectedBillIds = getSelectedBillIds();
            billTypeGroup.putAll(ExtDataQueryHelper.groupByBillType(selectedBillIds));
            // More than one bill-type group means the rows come from different models, which this
            // path refuses.
            if (billTypeGroup.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("不支持多选不同模型下的外部数据生成凭证。", "BuildVoucher_12", "bos-ext-fi"));
                return false;
            }
            String billType = billTypeGroup.keySet().iterator().next();
            // Old-model rows are matched by event class, taken from the first selected id only.
            // Ids {7, 9} therefore use the class of bill 7.
            if ("ai_event".equals(billType)) {
                DynamicObject event = QueryServiceHelper.queryOne("ai_event", "eventclass.id", new QFilter[]{new QFilter("id", "=", billIds.iterator().next())});
                qFilters.add(new QFilter("eventclass.id", "=", event.getLong("eventclass.id")));
                qFilters.add(new QFilter("billentity", "=", "ai_eventclass"));
            } else {
                qFilters.add(new QFilter("billentity", "=", billType));
            }
        }else{
            qFilters.add(new QFilter("billentity", "=", getEntityId()));
        }
        // At most one config row is read; a null result leads to the "enable participation first"
        // message further down.
        DynamicObject config = QueryServiceHelper.queryOne("ai_dapconfig", "id,isdap,billentity,oper,isselecttemp", qFilters.toArray(new QFilter[0]));
        if(config != null) {
            boolean isdap = config.getBoolean("isdap");
            if (!isdap) {
                getView().showTipNotification(ResManager.loadKDString("请先开启参与生成凭证。", "PreviewVoucherOp_5", "bos-ext-fi"));
                return false;
            }
            boolean isselecttemp = config.getBoolean("isselecttemp");
            // Stored so confirmCallBack, which runs after the dialog closes, can recover the
            // entity id.
            getView().getPageCache().put("cacheName", getEntityId());
            Set<Long> vids = new HashSet<>(billIds.size());
            List<QFilter> qFilters1 = new ArrayList<>(2);
            if(isAiEvent){
                // Starts from the always-false filter "1!=1" so each or-ed group adds a
                // (sourcebillid in ids and billType = key) clause. With a single group this
                // reduces to that one clause.
                QFilter qFilter = QFilter.of("1!=1");
                for (Map.Entry<String, List<Long>> billTypeEntry : billTypeGroup.entrySet()) {
                    qFilter.or(new QFilter("sourcebillid", "in", billTypeEntry.getValue())
                            .and("billType","=",billTypeEntry.getKey()));
                }
                qFilters1.add(qFilter);
            }else{
                qFilters1.add(new QFilter("sourcebillid", "in", billIds));
                qFilters1.add(new QFilter("billtype", "=", getEntityId()));
            }
            // Begins with every selected id and loses each id that has a tracker row; what remains
            // are bills without a voucher. Selecting {1,2,3} with trackers for 1 and 2 leaves {3},
            // so the mixed-state message is shown.
            Set<Long> notBuildVouIds = new HashSet<>(billIds);
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("previewVoucher",
                    "ai_daptracker", "sourcebillid,voucherid", qFilters1.toArray(new QFilter[0]), null)) {
                for (Row row : queryDataSet) {
                    vids.add(row.getLong("voucherid"));
                    notBuildVouIds.remove(row.getLong("sourcebillid"));
                }
            }

            // 部分单据已生成凭证时不支持预览；全部已生成凭证时询问是否联查
            if(!vids.isEmpty()) {
                if(!notBuildVouIds.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("所选单据存在已生成凭证和未生成凭证，不支持预览。", "PreviewVoucherOp_7", "bos-ext-fi"));
                }else{
                    getView().showConfirm(ResManager.loadKDString("已生成总账凭证，是否联查？", "PreviewVoucherOp_1", "bos-ext-fi"), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("preview", this));
                }
                return false;
            }else {
                // The returned map is both tested for the "useTemp" key and passed whole, as JSON,
                // to the template picker.
                Object tempIds = DispatchServiceHelper.invokeBizService("fi", "ai", "SelectTemplteService", "getSelectSource", new Object[]{getEntityId(),billIds,true});
                Map<Object, List<Object>> temp = (Map<Object, List<Object>>) tempIds;
                // The picker opens only when the service reports template choices and the config's
                // isselecttemp flag is on; otherwise the operation proceeds directly.
                if(temp.get("useTemp") != null && isselecttemp){
                    FormShowParameter formShow = new FormShowParameter();
                    formShow.setFormId("ai_selecttemplate");
                    formShow.setCustomParam("tempId",SerializationUtils.toJsonString(temp));
                    formShow.setCustomParam("sourceId",SerializationUtils.toJsonString(billIds));
                    formShow.setCustomParam("entityname", getEntityId());
                    formShow.setCustomParam("pageId", getView().getPageId());
                    formShow.getOpenStyle().setShowType(ShowType.Modal);
                    // Action id "selecttmp" makes closedCallBack execute the preview operation
                    // with the chosen template.
                    formShow.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "selecttmp"));
                    getView().showForm(formShow);
                    return false;
                }
            }
        }else {
            getView().showTipNotification(ResManager.loadKDString("请先对该单据开启参与生成凭证。", "PreviewVoucherOp_6", "bos-ext-fi"));
            return false;
        }
        return true;
    }

    /**
     * Checks for a license module first, then the base class validation, then the event-library
     * rules; any failure returns false and the operation stops.
     */
    boolean buildXlaAndGLForm(OperationResult result) {
        if (!LicenseServiceHelper.getLicenseModules().contains("2FMS=8GUFGGN")) {
            getView().showErrorNotification(ResManager.loadKDString("没有“财务+供应链+制造分组”中“会计事件库”应用许可，请联系管理员。", "PreviewVoucherOp_14", "bos-ext-fi"));
            return false;
        }
        if(!super.beforeInvokeOperation(result)){
            return false;
        }
        return checkBuildXlaAndGlFormValid();
    }

    /**
     * 预览凭证-会计事件库新逻辑
     * 校验单据已接入注册且未生成总账凭证后，提交后台任务预览
     */
    boolean checkBuildXlaAndGlFormValid() {
        // Start time for the cost figure logged just before the task is submitted.
        long start = System.currentTimeMillis();
        Set<Long> selectedBillIds = getSelectedBillIds();
        Map<String,List<Long>> billTypeGroups = new HashMap<>(0);
        // 判断单据是否已接入注册
        String realEntity = getEntityId();
        boolean isAiEvent = "ai_event".equals(getEntityId());
        if (isAiEvent) {
            // External data can only be previewed from a list selection, so an empty selection is
            // refused here.
            if (selectedBillIds.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择数据，外部数据仅支持列表选择单据生成总账凭证。", "BuildVoucher_13", "bos-ext-fi"));
                return false;
            }
            billTypeGroups = ExtDataQueryHelper.groupByBillType(selectedBillIds);
            // Old-model external data is refused on this path even when mixed with new-model rows.
            if (billTypeGroups.containsKey("ai_event")) {
                getView().showTipNotification(ResManager.loadKDString("不支持旧模型的外部数据预览事件和子分类账。", "PreviewVoucherOp_16", "bos-ext-fi"));
                return false;
            } else if (billTypeGroups.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("不支持选择多个不同模型对应的外部数据预览总账凭证。", "PreviewVoucherOp_15", "bos-ext-fi"));
                return false;
            }
            List<String> notRegExtData = new LinkedList<>();
            // After the size check only one group remains, so at most one unregistered code ends
            // up in the comma-joined message.
            for (String billType : billTypeGroups.keySet()) {
                boolean hasReg = BuildXLAAndGLUtils.checkHasRegBill(billType);
                if (!hasReg) {
                    notRegExtData.add(billType);
                }
            }
            if (!notRegExtData.isEmpty()) {
                getView().showTipNotification(String.format(ResManager.loadKDString("外部数据模型（模型编码：%1$s）未进行单据接入注册。", "PreviewVoucherOp_17", "bos-ext-fi"),
                        String.join(",", notRegExtData)));
                return false;
            }
        } else {
            boolean hasReg = BuildXLAAndGLUtils.checkHasRegBill(realEntity);
            if (!hasReg) {
                // Display name and entity code both go into the unregistered-bill message.
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(realEntity);
                getView().showTipNotification(String.format(ResManager.loadKDString("单据类型“%1$s（%2$s）”未进行单据接入注册。", "PreviewVoucherOp_18", "bos-ext-fi"),
                        dataEntityType.getDisplayName().getLocaleValue(), realEntity));
                return false;
            }
        }
        // Uses the same confirm-and-link flow as the older path; "cacheName" is written first so
        // confirmCallBack can read it.
        if (FahVoucherDao.existGLVoucher(isAiEvent, getEntityId(), selectedBillIds, billTypeGroups)) {
            getView().getPageCache().put("cacheName", getEntityId());
            getView().showConfirm(ResManager.loadKDString("已生成总账凭证，是否联查？", "PreviewVoucherOp_1", "bos-ext-fi"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("preview", this));
            return false;
        }
        OperateOption option = getOption();
        // Falls back to an empty option so getVariables is never called on null.
        option = option == null ? OperateOption.create() : option;
        Map<String, String> optionMap = option.getVariables();
        long end = System.currentTimeMillis();
        logger.info("--XLA--EventAndXla, cost:{}ms, optionMap:{}",(end - start), optionMap);
        // The returned boolean decides whether the platform continues the operation. The
        // fah_build_xla_gl_tip branch of closedCallBack is where a task's result map is read.
        return FahOperateUtil.invokeBuildXlaAndGlTipTask(this, optionMap);
    }

    /**
     * Chooses the outcome from the returned map. When "operationResult" is present it is
     * deserialized, and the unrecorded vouchers for requestId are listed. On success a
     * notification shows for 15000 ms, then one pk opens a single form and several open a list;
     * zero pks show only the notification. On failure the list opens with isSuccess false. Without
     * "operationResult", a non-blank error is shown; otherwise plain success is reported.
     */
    void showResult(IFormView currentView, long requestId, Map<String, String> cacheDataMap) {
        Object error = cacheDataMap.get("currProgress_error");
        Object operationResult = cacheDataMap.get("operationResult");
        String or =  operationResult == null ? null : operationResult.toString();
        String msg = ResManager.loadKDString("预览凭证成功。", "PreviewVoucherOp_12", "bos-ext-fi");
        if (or != null) {
            List<Long> voucherIfPks = FahVoucherDao.queryIfVoucherByRequestId(requestId);
            OperationResult opResult = (OperationResult) DataEntitySerializer.deSerializerFromString(or, OrmUtils.getDataEntityType(OperationResult.class));
            // 会计引擎操作成功返回
            if (opResult.isSuccess()) {
                currentView.showSuccessNotification(msg, 15000);
                if (voucherIfPks.size() == 1) {
                    showVoucherIf(currentView, voucherIfPks.get(0));
                } else if (voucherIfPks.size() > 1)    {
                    showVoucherIfList(currentView, voucherIfPks, requestId,true);
                }
            } else {
                // 会计引擎操作失败返回
                showVoucherIfList(currentView, voucherIfPks, requestId,false);
            }
            refreshData(currentView);
            // 会计引擎之前发生异常，结果err有值
        } else if (StringUtils.isNotBlank(error)) {
            currentView.showTipNotification(error.toString());
            // 成功执行引擎，没返回值
        } else {
            currentView.showSuccessNotification(msg);
            refreshData(currentView);
        }
    }
    
    /**
     * Writes previewpageid into the option on every read, so each caller of getOption sees the
     * current page id in the option super returns.
     */
    @Override
    public OperateOption getOption(){
        OperateOption option = super.getOption();
        option.setVariableValue("previewpageid", getView().getPageId());
        return option;
    }

    /**
     * This exact localized text is compared by equality with an operation message in
     * doDisposeResult to detect the all-vouchers-generated case.
     */
    private static String getString() {
        return ResManager.loadKDString("单据在所有委托核算账簿下都已生成凭证。", "PreviewVoucherOp_0", "bos-ext-fi");
    }

    /**
     * Every completed invocation is routed to doDisposeResult against the operation's own view.
     */
    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
        super.afterInvokeOperation(opResult);
        doDisposeResult(getView(), opResult);
    }
    
    /**
     * Success is suppressed when there is at least one error and exactly one error-or-validation
     * entry. For example, one validation failure shows only that message and not a success message
     * as well.
     */
    @Override
    protected void afterOperationClose(OperationResult result) {
        // 有错误且只有一条校验信息时不显示成功信息
        List<OperateErrorInfo> errors = result.getAllErrorInfo();
        List<IOperateInfo> averrors = result.getAllErrorOrValidateInfo();
        if(!(errors != null && errors.size() > 0 && averrors != null && averrors.size() == 1) && result.isSuccess()) {
            // 单独显示预览操作的成功信息
            showSuccessMessage();
        }
    }

    /**
     * Acts only on Yes. The entity comes from the page cache of the view looked up by page id,
     * where "cacheName" was stored before the dialog opened.
     */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        MessageBoxResult result = evt.getResult();
        String billType = SessionManager.getCurrent().getView(this.getView().getPageId()).getPageCache().get("cacheName");
        if (MessageBoxResult.Yes.equals(result)) {
            Set<Long> sourceBillIds = new HashSet<>();
            // A list view contributes every selected primary key; a bill view contributes only its
            // own key.
            if (this.getView() instanceof IListView) {
                IListView listView = (IListView) this.getView();
                ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                if (!selectedRows.isEmpty()) {
                    selectedRows.forEach(o -> sourceBillIds.add((Long) o.getPrimaryKeyValue()));
                }
            } else if (this.getView() instanceof BillView) {
                sourceBillIds.add((Long) this.getView().getModel().getDataEntity().getPkValue());
            }
            boolean isAiEvent = "ai_event".equals(billType);
            if (!sourceBillIds.isEmpty()) {
                List<QFilter> filterList = new ArrayList<>();
                filterList.add(new QFilter("sourcebillid", "in", sourceBillIds));

                Map<String, List<Long>> billTypeGroup = new HashMap<>(0);
                if (isAiEvent) {
                    //外部数据用id找billType
                    billTypeGroup=ExtDataQueryHelper.groupByBillType(sourceBillIds);
                    if(billTypeGroup.size() > 0){
                        billType=billTypeGroup.keySet().iterator().next();
                    }
                }
                DapVoucherUtil.addBillTypeFilter(billType, filterList);

                DynamicObjectCollection dapTrackers = QueryServiceHelper.query("ai_daptracker", "voucherid",
                        filterList.toArray(new QFilter[]{}));
                // One tracker row opens the voucher directly. Several rows are reduced to a set,
                // so bills sharing a voucher open it once in the list.
                if (dapTrackers != null && !dapTrackers.isEmpty()) {
                    if (dapTrackers.size() == 1) {
                        DynamicObject dapTracker = dapTrackers.iterator().next();
                        long singleVchId = dapTracker.getLong("voucherid");
                        showVoucher(singleVchId);
                    } else {
                        Set<Long> voucherIds = dapTrackers.stream().map(k -> k.getLong("voucherid"))
                                .collect(Collectors.toSet());
                        showVoucherList(voucherIds);
                    }
                } else {
                    // 没有ai_daptracker记录时，按会计事件库的追踪信息查找凭证
                    Set<Long> voucherPks = FahVoucherDao.queryEvtTrackerInfo(isAiEvent, billType, sourceBillIds, billTypeGroup);
                    if (voucherPks.size() == 1) {
                         showVoucher(voucherPks.iterator().next());
                    } else {
                        showVoucherList(voucherPks);
                    }
                }
            }
        }
    }

    /**
     * Opens one voucher in a new tab and decides edit or view mode. The org loop keeps the last
     * row's org, and orgId stays 0 when the voucher is not found. Edit is granted only when the
     * permission check returns 1 and not both the business-voucher parameter is on and the entity
     * is gl_voucher. A result of 1 with entity gl_voucher and the parameter on therefore opens in
     * view mode.
     */
    private void showVoucher(long billId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(billId);  // 凭证主键
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 查凭证所属组织
        long orgId = 0;
        try (DataSet ds =
                     QueryServiceHelper.queryDataSet("TraceVoucher_queryvoucher", "gl_voucher", "org",
                             new QFilter[]{new QFilter("id", "=", billId)}, null)) {
            for (Row row : ds) {
                orgId = row.getLong("org");
            }
        }
        // The form id comes from the service, so the same method can open whichever voucher entity
        // the id belongs to.
        String entity = (String) DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService",
                "getVoucherEntity", new Object[]{billId});
        showParameter.setFormId(entity);
        long userId = RequestContext.get().getCurrUserId();
        //查权限
        int checkResult = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, "83bfebc8000017ac", entity, "4715a0df000000ac");
        Boolean isbizvoucher = DapBuildVoucherCommonUtil.getEnableBizVoucherSystemParam(orgId);
        if (checkResult == 1 && !(isbizvoucher && "gl_voucher".equals(entity))) {
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            showParameter.setStatus(OperationStatus.VIEW);
        }
        // Marks the form as already authorised and asks it to check rights against the "gl"
        // application.
        showParameter.setHasRight(true);
        // 按总账应用校验权限
        showParameter.setCustomParam("checkRightAppId", "gl");
        this.getView().showForm(showParameter);
    }

    /**
     * Takes the form id from the first voucher only, assuming every voucher in the set shares that
     * entity. Each id is then added as a linked-query key.
     */
    private void showVoucherList(Set<Long> voucherPks) {
        ListShowParameter showParameter = new ListShowParameter();
        long singleVchId = voucherPks.iterator().next();
        String entity = (String) DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService",
                "getVoucherEntity", new Object[]{singleVchId});
        showParameter.setBillFormId(entity);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        for (Long pkid : voucherPks) {
            showParameter.addLinkQueryPkId(pkid);
        }
        // Empty org and booktype params are passed so the list opens without those preset filters.
        showParameter.getCustomParams().put("org", "");
        showParameter.getCustomParams().put("booktype", "");
        this.getView().showForm(showParameter);
    }

    protected Set<Long> getSelectedBillIds() {
        return FahOperateUtil.getSelectedBillIds(getView());
    }

    /**
     * Dispatches on the action id given when each modal form was opened; unknown ids are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String key=evt.getActionId();// 事件操作标识
        switch (key) {
            case "selecttmp":
                // Concatenating with "" keeps returnData from being a null reference before
                // parsing; a null map skips all work.
                String returnData = evt.getReturnData() + "";
                Map<String, String> map = SerializationUtils.fromJsonString(returnData, Map.class);
                if (map != null) {
                    String pageid = map.get("pageId");
                    OperateOption create = OperateOption.create();
                    // The template choice and the returned page id travel to the preview operation
                    // as option variables.
                    create.setVariableValue("tempId", map.get("souandtemp"));
                    create.setVariableValue("previewpageid", pageid);
                    create.setVariableValue("build_mode", "false");//标记是预览还是直接生成
                    Set<Object> ids = SerializationUtils.fromJsonString(map.get("sourceid"), Set.class);
                    // The operation key is resolved from the entity's metadata so a renamed
                    // preview operation is still found.
                    String preKey = getPreVoucherKey(map.get("entityname"));
                    OperationResult opResult =
                            OperationServiceHelper.executeOperate(preKey, map.get("entityname"), ids.toArray(), create);
                    // The result is handled against the page the picker reported, not the view
                    // this instance currently holds.
                    doDisposeResult(SessionManager.getCurrent().getView(pageid), opResult);
                }
                break;
            case "fah_preview_mode":
                // Re-invokes the original operation on the originating page with create_mode set,
                // which makes beforeInvokeOperation skip the chooser.
                returnData = (String) evt.getReturnData();
                map = FahSerializeHelper.fromJsonString(returnData, Map.class);
                if (map != null) {
                    String pageId = map.get("pageId");
                    OperateOption create = OperateOption.create();
                    create.setVariableValue("create_mode", map.get("create_mode"));
                    String genKey = map.get("operateKey");
                    // When no operation key came back, it is resolved from the entity's metadata
                    // instead.
                    genKey = genKey == null ? getPreVoucherKey(map.get("entityId")) : genKey;
                    IFormView view = SessionManager.getCurrent().getView(pageId);
                    view.invokeOperation(genKey, create);
                }
                break;
            case "fah_build_xla_gl_tip":
                // 输出后台任务生成凭证结果
                returnData = (String) evt.getReturnData();
                map = FahSerializeHelper.fromJsonString(returnData, Map.class);
                if (map != null) {
                    // requestId and pageId come from the task's returned map and select which
                    // records and view showResult uses.
                    Long requestId = Long.valueOf(map.get("requestId"));
                    IFormView currentView = SessionManager.getCurrent().getView(map.get("pageId"));
                    showResult(currentView, requestId, map);
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Opens a single unrecorded voucher read-only with rights already granted.
     */
    private void showVoucherIf(IFormView currentView, Long pk) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("fah_unrecord_voucher");
        showParameter.setPkId(pk);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setHasRight(true);
        currentView.showForm(showParameter);
    }
    
    /**
     * Lists exactly the given pks and passes isSuccess and requestId so the list form can tell a
     * success from a failure run.
     */
    private void showVoucherIfList(IFormView currentView, List<Long> voucherIfPks, Long requestId, boolean isSuccess) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("fah_unrecord_voucher");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setShowFilter(false);
        listShowParameter.setShowQuickFilter(false);
        listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", voucherIfPks));
        listShowParameter.setCustomParam("isSuccess", isSuccess);
        listShowParameter.setCustomParam("requestId", requestId);
        currentView.showForm(listShowParameter);
    }
    
    /**
     * Reads preview data from the "gl" app cache under keys built as "accSys_" + pageId + suffix.
     * The "_perviewvouchernew" entry holds a JSON map. A map with more than one entry opens the
     * list form with the whole JSON, and a single entry opens one form using its "preview1" value.
     * When the new entry is blank, the older "_perviewvoucher" entry is shown directly.
     */
    private void showPreVoucher(IFormView view) {     
        IAppCache cache = AppCache.get("gl");            
        String string = cache.get("accSys_" + view.getPageId() + "_perviewvouchernew", String.class);
        if (StringUtils.isBlank(string)) {
            string = cache.get("accSys_" + view.getPageId() + "_perviewvoucher", String.class);
            String entityName = cache.get("accSys_" + view.getPageId() + "_entityname", String.class);
            String billId = cache.get("accSys_" + view.getPageId() + "_billid", String.class);
            String isevent = cache.get("accSys_" + view.getPageId() + "_isevent", String.class);
            if (StringUtils.isNotBlank(string)) {
                String tempId = cache.get("accSys_" + view.getPageId() + "_vchtemplateid", String.class);
                FormShowParameter form = new FormShowParameter();
                form.setFormId("ai_previewvoucher");
                form.setCustomParam("voucher", string);
                form.setCustomParam("entityname", entityName);
                form.setCustomParam("isevent", isevent);
                form.setCustomParam("billId", billId);
                form.setCustomParam("tempId", tempId);
                form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                form.setStatus(OperationStatus.VIEW);
                view.showForm(form);
            }
        } else {
            String entityName = cache.get("accSys_" + view.getPageId() + "_entityname", String.class);
            String billId = cache.get("accSys_" + view.getPageId() + "_billid", String.class);
            String isevent = cache.get("accSys_" + view.getPageId() + "_isevent", String.class);
            if (StringUtils.isNotBlank(string)) {
                Map<String, String> map = SerializationUtils.fromJsonString(string, Map.class);
                String tempId = cache.get("accSys_" + view.getPageId() + "_vchtemplateid", String.class);
                if(map.size() > 1){
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("ai_previewvoucherlist");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("voucher", string);
                    showParameter.setCustomParam("entityname", entityName);
                    showParameter.setCustomParam("isevent", isevent);
                    showParameter.setCustomParam("billId", billId);
                    showParameter.setCustomParam("tempId", tempId);
                    showParameter.setStatus(OperationStatus.VIEW);
                    view.showForm(showParameter);
                } else {
                    FormShowParameter form = new FormShowParameter();
                    form.setFormId("ai_previewvoucher");
                    form.setCustomParam("voucher", map.get("preview1"));
                    form.setCustomParam("entityname", entityName);
                    form.setCustomParam("isevent", isevent);
                    form.setCustomParam("billId", billId);
                    form.setCustomParam("tempId", tempId);
                    form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    form.setStatus(OperationStatus.VIEW);
                    view.showForm(form);
                }
            }

        }
    }

    /**
     * Scans the entity's operations for type "previewvoucher", case-insensitively; the last match
     * wins, and "previewvoucher" is used when none matches.
     */
    private String getPreVoucherKey(String entityname) {
        List<Map<String, Object>> opts = EntityMetadataCache.getDataEntityOperate(entityname);
        String genVoucherOptName = "previewvoucher";// 默认
        for (Map<String, Object> opt : opts) {
            String optKey = (String)opt.get("type");
            if (optKey.equalsIgnoreCase("previewvoucher")) {// 操作类型是预览凭证
                genVoucherOptName = (String)opt.get("key");
            }
        }
        return genVoucherOptName;
    }
    /**
     * The finally block removes both preview cache entries for the page after every outcome, so a
     * later preview never reads stale data. showPreVoucher must therefore run inside the try,
     * before the removal.
     */
    private void doDisposeResult(IFormView view, OperationResult opResult) {
        try {
            if (!opResult.isSuccess()) {
                String message = opResult.getMessage();
                // On the all-generated marker message, this operation is re-pointed at the given
                // view with key "previewvoucher" so confirmCallBack can use that view. The confirm
                // is skipped when the call came from a message callback, and the error lists are
                // cleared so the platform shows no failure.
                if (getString().equals(message)) {
                    // 已生成凭证时，提示是否联查总账
                    setOption(OperateOption.create());
                    setView(view);
                    setOperateKey("previewvoucher");
                    boolean isConfirm = "MessageCallBackType".equals(getParameter().get("sourceName"));
                    if(!isConfirm) {
                        view.showConfirm(ResManager.loadKDString("已生成总账凭证，是否联查？", "PreviewVoucherOp_1", "bos-ext-fi"), MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("contentChange1", this));
                    }
                    // 清除之前提示信息
                    opResult.getAllErrorOrValidateInfo().clear();
                    opResult.getAllErrorInfo().clear();                    
                    return;
                }
                // 其他操作失败提示
                if (opResult.getAllErrorOrValidateInfo().size() > 0) {
                    // Only the first collected message is shown even when several exist.
                    message = opResult.getAllErrorOrValidateInfo().get(0).getMessage();// 可能会收集多个提示信息,但目前只显示第一个
                }
                view.showTipNotification(message);
                opResult.setShowMessage(true);
                return;
            }
            //弹出预览界面
            showPreVoucher(view);
        } finally {
            IAppCache cache = AppCache.get("gl");   
            cache.remove("accSys_" + view.getPageId() + "_perviewvoucher");
            cache.remove("accSys_" + view.getPageId() + "_perviewvouchernew");
        }
    }

    private void refreshData(IFormView view) {
        
    }   
}
