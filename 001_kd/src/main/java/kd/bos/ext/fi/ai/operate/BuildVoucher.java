/*
 * Runs a generate-voucher operation from a bill or list view and chooses between a legacy voucher
 * path and a path that creates subledger and general-ledger data. The choice depends on the create
 * mode from BuildXLAAndGLUtils and on whether the selected bills are registered. Most passes open
 * a modal form and return false. Each form's close callback in closedCallBack calls the same
 * operation again on the originating page, with option variables such as tempId, create_mode or
 * SubmitPopWinValue, so the next pass skips the prompt and goes on. Results from the tip form, the
 * background job or the subledger task come back through closedCallBack. That method shows
 * notifications, refreshes the page and may open the resulting vouchers. Passes share
 * curr_task_billids and the page-cache keys "cacheName", "showVoucherView" and "isTemp" plus the
 * page id.
 */
package kd.bos.ext.fi.ai.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.v2.fah.BuildXLAAndGLUtils;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.ext.fi.ai.v2.fah.FahSerializeHelper;
import kd.bos.ext.fi.ai.v2.fah.SysParamConfig;
import kd.bos.ext.fi.ai.v2.fah.constant.CreateXlaMode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Implements ICloseCallBack so that every modal form or job form it opens reports back to
 * closedCallBack under an action id that names the next step.
 */
public class BuildVoucher extends DefaultEntityOperate implements ICloseCallBack {
    /**
     * Value returned by getBatchSize; 100000 selected bills per batch unless a subclass overrides
     * that method.
     */
    private static final int max_batch = 100_000;
    /**
     * Holds the ids of the bills being processed in the current pass. checkOneBill fills it, and
     * generateDapVoucher fills it again before dispatch. getEventClass, the template service, the
     * tip form and the job all read it. It starts empty.
     */
    private Set<Long> curr_task_billids = new HashSet<>();
    /**
     * Set from the form caption in generateDapVoucher. It is used only to fill the entity name
     * into tip messages.
     */
    private String entityName;// 单据名称
    /**
     * Default used when the page cache holds no "showVoucherView" value. generateDapVoucher stores
     * the DAP config value in the page cache, and closedCallBack reads it later to decide whether
     * to open the voucher view.
     */
    private static boolean showVoucherView = true;

    private static final Log logger = LogFactory.getLog(BuildVoucher.class);

    /**
     * Hook that subclasses can override to change the batch size; this class returns max_batch.
     */
    protected int getBatchSize() {
        return max_batch;
    }

    /**
     * Left empty so the framework's default success toast is not shown; closedCallBack shows its
     * own success or failure messages once the real work finishes.
     */
    @Override
    protected void showSuccessMessage() {
        //禁用默认成功提示
    }

    /**
     * Routes the operation by create mode. For example, with mode DAP_REG_OPTION, registered bills
     * with data and no create_mode variable, the fah_create_mode form opens. When that form closes
     * with create_mode "2", the operation runs again and goes to buildXlaAndGLForm. Any other
     * returned value falls through to the legacy flow.
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        String mode = BuildXLAAndGLUtils.createXlaMode();

        // The entity id is cached on the page because the voucher-view helpers run later from a
        // callback and read "cacheName" to know which bill type produced the vouchers.
        getView().getPageCache().put("cacheName",getEntityId());

        // Computed once and used only by the registration checks in the conditions below.
        Set<Long> billIds = getSelectedBillIds();
        if (CreateXlaMode.DAP_NEW_CUS.getCode().equals(mode)
                || (CreateXlaMode.DAP_REG_NEW.getCode().equals(mode)
                    && BuildXLAAndGLUtils.checkHasRegBillWithData(getEntityId(), billIds))) {
            //创建子分类账和总账
            return buildXlaAndGLForm(result);
        } else if (CreateXlaMode.DAP_REG_OPTION.getCode().equals(mode)
                && BuildXLAAndGLUtils.checkHasRegBillWithData(getEntityId(), billIds)) {
            //选择方式
            String createMode = getOption().getVariableValue("create_mode", null);
            // A missing create_mode marks the first pass, so the user is asked to choose a mode.
            // The "fah_create_mode" callback then calls the operation again with create_mode set.
            if (null == createMode) {
                FormShowParameter parameters = new FormShowParameter();

                parameters.getOpenStyle().setShowType(ShowType.Modal);
                parameters.setFormId("fah_create_mode");
                parameters.setCustomParam("pageId", getView().getPageId());
                parameters.setCustomParam("operateKey", this.getOperateKey());
                parameters.setCustomParam("entityId", this.getEntityId());
                parameters.setCustomParam("operatorName",this.getOperateName().getLocaleValue());
                parameters.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_create_mode"));

                this.getView().showForm(parameters);
                return false;
            } else if ("2".equals(createMode)) {
                return buildXlaAndGLForm(result);
            }
        } else if (CreateXlaMode.DAP_ORG_NEW.getCode().equals(mode)) {
            //根据组织判断
            Boolean hasRegOrg = BuildXLAAndGLUtils.checkHasRegOrgBillWithData(getEntityId(), billIds);
            // The organisation check has three outcomes: null means only part of the selection is
            // in the enabled range and is rejected, TRUE goes to the subledger path, and FALSE
            // falls to the legacy flow.
            if (null == hasRegOrg) {
                getView().showTipNotification(ResManager.loadKDString("当前选择的单据仅部分满足新会计事件库启用范围，请重新选择。",
                        "BuildVoucher_18", "bos-ext-fi"));
                return false;
            } else if (Boolean.TRUE.equals(hasRegOrg)) {
                return buildXlaAndGLForm(result);
            }
        }

        //老流程
        return generateDapVoucher(result);
    }

    /**
     * Legacy path in two passes. Without tempId it checks the licence, the saved state of the bill
     * and the DAP config, and may open template selection. The "selecttmp" callback calls the
     * operation again with tempId set, which skips all of that and goes straight to dispatch.
     */
    boolean generateDapVoucher(OperationResult result) {
        String tempId = this.getOption().getVariableValue("tempId", null);

        // tempId is set only when the template-selection form has returned, so its absence means
        // this is the first pass.
        if (tempId == null) {
            //尚未选择模板
            //授权判断
            String license = checkLicense();
            if (license != null) {
                getView().showTipNotification(license);
                return false;
            }
            // The form caption is read here, before checkOneBill and the config checks, because
            // their messages insert it through getEntityName.
            entityName = this.getView().getFormShowParameter().getCaption();
            //是否满足一个生成凭证的规则
            if (!checkOneBill()) {
                return Boolean.FALSE;
            }

            DynamicObject dapConfig;
            // For external data, the config row depends on the model of the selected records, not
            // on the ai_event entity itself.
            if ("ai_event".equals(getEntityId())) {
                Set<Long> selectedBillIds = getSelectedBillIds();
                Map<String, List<Long>> billTypeGroup = ExtDataQueryHelper.groupByBillType(selectedBillIds);
                // Rejected because only one config row can be loaded for the whole selection.
                if (billTypeGroup.size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("不支持多选不同模型下的外部数据生成凭证。",
                            "BuildVoucher_12", "bos-ext-fi"));
                    return false;
                }
                String billType = billTypeGroup.keySet().iterator().next();
                // Data of the old ai_event model is matched by event class against ai_eventclass
                // configs; newer models are matched by their own bill type.
                if ("ai_event".equals(billType)) {
                    //老模型走老流程
                    Long eventClass = getEventClass();
                    dapConfig = BusinessDataServiceHelper.loadSingle(
                            "ai_dapconfig"
                            , "isselecttemp,notshowvoucher"
                            , new QFilter[]{
                                    new QFilter("billentity", "=", "ai_eventclass"),
                                    new QFilter("isdap", "=", '1'),
                                    new QFilter("eventclass", "=", eventClass)
                            });
                } else {
                    dapConfig = BusinessDataServiceHelper.loadSingle("ai_dapconfig", "isselecttemp,notshowvoucher",
                            new QFilter[]{
                                    new QFilter("billentity", "=", billType),
                                    new QFilter("isdap", "=", '1')
                            });
                }
            } else {
                dapConfig = BusinessDataServiceHelper.loadSingle("ai_dapconfig", "isselecttemp,notshowvoucher",
                        new QFilter[]{
                                new QFilter("billentity", "=", getEntityId()),
                                new QFilter("isdap", "=", '1')
                        });
            }

            // A missing row with isdap set means the entity or model is not enabled for voucher
            // generation, so the operation stops with a tip.
            if (dapConfig == null) {
                if ("ai_event".equals(this.getEntityId())) {
                    getView().showTipNotification(ResManager.loadKDString("该外部数据模型的“参与生成凭证”按钮未勾选，请前往凭证模板列表设置。",
                            "BuildVoucher_11", "bos-ext-fi"));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("%1$s的“参与生成凭证”按钮未勾选，请前往凭证模板列表设置。",
                            "BuildVoucher_10", "bos-ext-fi", getEntityName()));
                }
                return false;
            }

            boolean isselecttem = dapConfig.getBoolean("isselecttemp");
            // Stored inverted: a config with notshowvoucher true stores "false". isShowVoucherView
            // reads this later in closedCallBack.
            getView().getPageCache().put("showVoucherView", String.valueOf(!dapConfig.getBoolean("notshowvoucher")));

            if (isselecttem) {
                //如果选择单据模型类型下使用凭证模板
                Object tempIds;
                try {
                    // The service is handed the entity and the current ids. A "useTemp" entry in
                    // the returned map means the user must pick a template before vouchers can be
                    // built.
                    tempIds = DispatchServiceHelper.invokeBizService("fi",
                            "ai",
                            "SelectTemplteService",
                            "getNewSelectVchtemplate",
                            new Object[]{getEntityId(), curr_task_billids, true});
                } catch (Exception e) {
                    // Any failure of the service call stops the operation and shows the exception
                    // message instead.
                    this.getView().showErrorNotification(e.getMessage());
                    return false;
                }

                Map<Object, List<Object>> temp = (Map<Object, List<Object>>) tempIds;
                // Opens the template picker with the candidate templates and source ids as JSON.
                // Its "selecttmp" callback puts the chosen "souandtemp" into tempId and runs the
                // operation again.
                if (temp.get("useTemp") != null) {
                    FormShowParameter formShow = new FormShowParameter();
                    formShow.setFormId("ai_selecttemplate");
                    formShow.setCustomParam("tempId", SerializationUtils.toJsonString(temp));
                    formShow.setCustomParam("sourceId", SerializationUtils.toJsonString(curr_task_billids));
                    formShow.setCustomParam("entityname", getEntityId());
                    formShow.setCustomParam("pageId", getView().getPageId());
                    formShow.setCustomParam("operationKey", getOperateKey());
                    formShow.setCustomParam("create_mode", getOption().getVariableValue("create_mode", null));
                    formShow.getOpenStyle().setShowType(ShowType.Modal);
                    formShow.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "selecttmp"));
                    this.getView().showForm(formShow);

                    return false;
                }
            }
        }

        // Read again here because a second pass that arrives with tempId skipped checkOneBill, so
        // the set would otherwise be empty.
        curr_task_billids = getSelectedBillIds();

        // The base class checks run only after this class's own checks, so a failing base check
        // still returns false before any task starts.
        if (!super.beforeInvokeOperation(result)) {
            return false;
        }
        OperateOption option = getOption();
        // A null option is replaced by an empty one so that getVariables always yields a map to
        // pass on.
        option = (option == null) ? OperateOption.create() : option;
        final Map<String, String> optionMap = option.getVariables();
        logger.info("--DAP--BuildVoucher:" + optionMap);
        // invokeGenerateTipTask always returns false, so the framework never runs its own
        // operation; the work happens in the tip form or the dispatched job.
        return invokeGenerateTipTask(optionMap);
    }

    /**
     * Checks the licence module, then the base class checks, and only then does the subledger and
     * ledger work; each failure stops the operation with false.
     */
    boolean buildXlaAndGLForm(OperationResult result) {
        //校验是否存在“事件库”授权包
        if (!LicenseServiceHelper.getLicenseModules().contains("2FMS=8GUFGGN")) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有“财务+供应链+制造分组”中“会计事件库”应用许可，请联系管理员。",
                    "BuildVoucher_21", "bos-ext-fi"));
            return false;
        }

        if (!super.beforeInvokeOperation(result)) {
            return false;
        }
        return invokeBuildXlaAndGLForm();
    }

    /**
     * Runs in two passes. Without SubmitPopWinValue, and when createXlaWay is false, it validates
     * the selection and opens the parameter page, returning false. The "fah_evt_create_param"
     * callback runs the operation again with SubmitPopWinValue set, and that pass goes to the
     * task. When createXlaWay returns true the parameter page is skipped.
     */
    public boolean invokeBuildXlaAndGLForm()  {

        String returnDataMapStr = this.getOption().getVariableValue("SubmitPopWinValue", null);
        if(null == returnDataMapStr && !BuildXLAAndGLUtils.createXlaWay()) {
            Set<Long> selectedBillIds = getSelectedBillIds();

            String realEntity = getEntityId();
            if ("ai_event".equals(getEntityId())) {
                // External data can only come from a list selection; an empty selection here means
                // nothing was picked.
                if (selectedBillIds.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择数据，外部数据仅支持列表选择单据生成总账凭证。",
                            "BuildVoucher_13", "bos-ext-fi"));
                    return false;
                }
                Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(selectedBillIds);
                // Old-model external data cannot take this path, so any record of it rejects the
                // whole selection.
                if (billTypeGroups.containsKey("ai_event")) {
                    getView().showTipNotification(ResManager.loadKDString("不支持旧模型的外部数据创建事件和子分类账。",
                            "BuildVoucher_14", "bos-ext-fi"));
                    return false;
                }
                if (billTypeGroups.size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("不支持选择多个不同模型对应的外部数据生成总账凭证。",
                            "BuildVoucher_15", "bos-ext-fi"));
                    return false;
                }
                //判断外部数据模型是否已经接入
                List<String> notRegExtData = new LinkedList<>();
                // Multi-model selections were rejected above, so this loop runs at most once and
                // leaves realEntity set to the selected model code.
                for (String billType : billTypeGroups.keySet()) {
                    realEntity = billType;
                    boolean hasReg = BuildXLAAndGLUtils.checkHasRegBill(billType);
                    if (!hasReg) {
                        notRegExtData.add(billType);
                    }
                }
                if (!notRegExtData.isEmpty()) {
                    getView().showTipNotification(String.format(ResManager.loadKDString(
                            "外部数据（模型编码：“%1$s”）未进行单据接入注册。",
                            "BuildVoucher_16", "bos-ext-fi")
                            , String.join(",", notRegExtData)));
                    return false;
                }
            } else {
                //判断当前实体是否已接入
                boolean hasReg = BuildXLAAndGLUtils.checkHasRegBill(realEntity);
                if (!hasReg) {
                    // Metadata is loaded only to put the entity's display name into the tip.
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(realEntity);
                    getView().showTipNotification(String.format(ResManager.loadKDString(
                            "单据类型“%1$s（%2$s）”未进行单据接入注册。",
                            "BuildVoucher_17", "bos-ext-fi")
                            , dataEntityType.getDisplayName().getLocaleValue()
                            , realEntity));
                    return false;
                }
            }

            // Returns false so the operation continues only when the parameter page closes and its
            // callback calls it again.
            showParamPage(realEntity, selectedBillIds);
            return false;
        }

        OperateOption option = getOption();
        option = (option == null) ? OperateOption.create() : option;
        final Map<String, String> optionMap = option.getVariables();
        logger.info("--XLA--EventAndXla:{}", optionMap);
        return invokeBuildXlaAndGlTipTask(optionMap);
    }

    /**
     * Hands the option variables to FahOperateUtil, which starts the subledger and ledger task;
     * its return value becomes this operation's result.
     */
    private boolean invokeBuildXlaAndGlTipTask(Map<String, String> optionMap) {
        return FahOperateUtil.invokeBuildXlaAndGlTipTask(this, optionMap);
    }

    /**
     * Opens the creation-parameter page for the resolved entity. For external data that is the
     * model code, not ai_event. The page reports back through the "fah_evt_create_param" action.
     */
    private void showParamPage(String realEntity, Set<Long> selectedBillIds) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("fah_evt_create_param");

        parameters.setCustomParam("pageId", getView().getPageId());
        parameters.setCustomParam("operateKey", this.getOperateKey());
        parameters.setCustomParam("operatorName",this.getOperateName().getLocaleValue());
        parameters.setCustomParam("entityId", realEntity);
        parameters.setCustomParam("isSelectNoData","false");
        parameters.setCustomParam("hide_bill_range","true");
        // Tips are shown only for large selections. For example, 1500 ids give "false" (tips
        // visible) and 20 ids give "true" (tips hidden).
        parameters.setCustomParam("hide_tips", selectedBillIds.size() > 1000 ? "false" : "true");
        // create_mode is passed through so that the callback can put it back into the option on
        // the next pass.
        parameters.setCustomParam("create_mode",getOption().getVariableValue("create_mode",null));

        parameters.setCloseCallBack(new CloseCallBack(this.getClass().getName(),
                "fah_evt_create_param"));

        this.getView().showForm(parameters);
    }

    /**
     * Without a build-voucher task from the AI status service, the ai_genvchtip form runs the
     * build. Otherwise a background job is dispatched. Both report back under the "ai_genvchtip"
     * action.
     */
    private boolean invokeGenerateTipTask(Map<String, String> optionMap) {
        if (!isHasBuildVoucherTask()) {
            showGenVchTip(optionMap);
        } else {
            dispatchJob(optionMap, curr_task_billids, getView(), this.getEntityId(), this.getOperateKey());
        }
        return false;
    }

    /**
     * The form receives the bill ids, the operation options, the entity and the page id as custom
     * parameters. closedCallBack later uses the page id it returns to find the originating view.
     */
    private void showGenVchTip(Map<String, String> optionMap) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("ai_genvchtip");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.getCustomParams().put("ids", SerializationUtils.toJsonString(curr_task_billids));
        param.getCustomParams().put("option", SerializationUtils.toJsonString(optionMap));
        param.getCustomParams().put("entityid", this.getEntityId());
        param.getCustomParams().put("pageid", getView().getPageId());
        param.getCustomParams().put("operateKey", this.getOperateKey());
        param.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "ai_genvchtip"));
        this.getView().showForm(param);
    }

    /**
     * Any exception from the status service counts as no task, so the tip-form path is used.
     */
    private static boolean isHasBuildVoucherTask() {
        boolean hasBuildVoucherTask;
        try {
            hasBuildVoucherTask = (Boolean) DispatchServiceHelper.invokeBizService("fi",
                    "ai",
                    "AIStatusService",
                    "hasBuildVoucherTask",
                    new Object[]{});
        } catch (Exception e) {
            hasBuildVoucherTask = false;
        }
        return hasBuildVoucherTask;
    }

    /**
     * Builds a real-time job that runs the named task class with the same parameters the tip form
     * would get. The job can be sent to the background or stopped. The progress form closes into
     * closedCallBack with "taskinfo" in its return data.
     */
    private void dispatchJob(Map<String, String> optionMap, Set<Long> ids, IFormView view, String entityId, String operateKey) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("ai");
        jobInfo.setJobType(JobType.REALTIME);
        String name = ResManager.loadKDString("生成凭证", "VoucherOperation_0", "bos-ext-fi");
        jobInfo.setlName(ResManager.getLocaleString("生成凭证", "VoucherOperation_0", "bos-ext-fi"));
        // A random id makes every dispatch a separate job.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setTaskClassname("kd.fi.ai.task.BuildVoucherTask");
        jobInfo.setRunByLang(Lang.get());
        final Map<String, Object> params = new HashMap<>();
        params.put("ids", SerializationUtils.toJsonString(ids));
        params.put("option", SerializationUtils.toJsonString(optionMap));
        params.put("entityid", entityId);
        params.put("pageid", view.getPageId());
        params.put("operateKey", operateKey);
        jobInfo.setParams(params);
        final CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "ai_genvchtip");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(name);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.fi.ai.task.BuildVoucherTaskClick");
        JobForm.dispatch(jobFormInfo, view);
    }

    /**
     * Returns the event class id of the selection, or 0 when none is found. A list view loads the
     * ai_event record of the first element from toArray over curr_task_billids, so checkOneBill
     * must already have filled that set. A bill view reads the eventclass field from its model.
     */
    private Long getEventClass() {
        Long result = 0L;
        if (this.getView() instanceof IListView) {
            DynamicObject ec = BusinessDataServiceHelper.loadSingleFromCache(curr_task_billids.toArray()[0], "ai_event");
            if (ec != null) {
                DynamicObject e = ec;
                Object object = e.get("eventclass");
                if (object != null) {
                    DynamicObject ee = (DynamicObject) object;
                    result = Long.parseLong((ee).getPkValue().toString());
                }
            }
        } else if (this.getView() instanceof IBillView) {
            IBillView billView = (IBillView) this.getView();
            IBillModel billModel = (IBillModel) billView.getModel();
            Object ec = billModel.getValue("eventclass");
            if (ec != null) {
                DynamicObject e = (DynamicObject) ec;
                result = Long.parseLong((e).getPkValue().toString());
            }
        }
        return result;
    }

    /**
     * Returns false, with a tip, when a bill view holds an unsaved bill, that is a primary key
     * that is null, blank or "0". An empty selection returns false with no message. A single
     * non-ai_event bill that no longer exists throws KDBizException rather than returning.
     */
    boolean checkOneBill() {
        if (this.getView() instanceof IBillView) {
            IBillModel billModel = (IBillModel) this.getView().getModel();
            String pkValue = billModel.getPKValue() == null ? "" : billModel.getPKValue().toString();
            if (StringUtils.isBlank(pkValue) || pkValue.equals("0")) {
                getView().showTipNotification(ResManager.loadKDString(
                        "请先保存%s。",
                        "BuildVoucher_0", "bos-ext-fi", getEntityName()));
                return false;
            }

        }
        // This sets curr_task_billids as a side effect that later steps of generateDapVoucher rely
        // on.
        curr_task_billids = getSelectedBillIds();
        if (curr_task_billids.isEmpty()) {
            return false;
        }
        if (curr_task_billids.size() == 1 && !"ai_event".equals(getEntityId())) {
            boolean exists = QueryServiceHelper.exists(getEntityId(), curr_task_billids.toArray()[0]);
            if (!exists) {
                throw new KDBizException(BosErrorCode.operationFailed,
                        ResManager.loadKDString(
                                "数据已不存在，可能被其他人删除了。",
                                "BuildVoucher_7", "bos-ext-fi"));
            }
        }

        return true;
    }

    /**
     * A null name becomes an empty string so message formatting never inserts "null".
     */
    private String getEntityName() {
        return entityName == null ? "" : entityName;
    }


    /**
     * Returns a message only when the user has no licence and the product version is "1.0", "2.0"
     * or "3.0". For example, an unlicensed user on version "4.0" gets null and the operation goes
     * on.
     */
    String checkLicense() {
        LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj("83bfebc8000017ac", "gl_voucher", Long.valueOf(RequestContext.get().getUserId()));
        String msg = null;
        if (!result.getHasLicense()) {
            String version = LicenseServiceHelper.getProductVersion();
            switch (version) {
                case "1.0":
                case "2.0":
                case "3.0":
                    msg= ResManager.loadKDString("没有“财务会计专业分组”许可，请联系管理员。",
                            "BuildVoucher_22", "bos-ext-fi");
                    break;
                case "4.0":
                default:
                    break;
            }
        }
        return msg;
    }

    /**
     * Left empty because results are handled when the tip form, job or parameter page closes, not
     * right after invocation.
     */
    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
    }

    @Override
    protected void afterOperationClose(OperationResult result) {
    }

    /**
     * Delegates to FahOperateUtil and is protected so that subclasses can change how the selection
     * is read.
     */
    protected Set<Long> getSelectedBillIds() {
        return FahOperateUtil.getSelectedBillIds(this.getView());
    }

    /**
     * Handles each modal or job form by action id. The prompt forms ("selecttmp",
     * "fah_create_mode", "fah_evt_create_param") call the operation again on the page that started
     * it. The result forms ("ai_genvchtip", "fah_build_xla_gl_tip") show the outcome, refresh the
     * page and may open vouchers.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String key = evt.getActionId();
        switch (key) {
            case "ai_genvchtip":
                // Return data arrives either as a Map or as a JSON string. A Map holding
                // "taskinfo" for a finished task is replaced by the task's own JSON data, and a
                // finished task with no data ends the callback. Any other Map is used as it is.
                Map<String, String> map = null;
                if (evt.getReturnData() instanceof Map) {
                    map = (Map<String, String>) evt.getReturnData();
                    if (map != null && map.containsKey("taskinfo")) {
                        String taskInfoStr = map.get("taskinfo");
                        if (StringUtils.isNotBlank(taskInfoStr)) {
                            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                            if (taskInfo.isTaskEnd()) {
                                String taskData = taskInfo.getData();
                                if (taskData == null) {
                                    return;
                                }
                                map = SerializationUtils.fromJsonString(taskData, Map.class);
                            }
                        }
                    }
                } else {
                    String data = (String) evt.getReturnData();
                    if (data != null) {
                        map = SerializationUtils.fromJsonString(data, Map.class);
                    }
                }
                if (map != null) {
                    String error = map.get("error");
                    String or = map.get("OperationResult");
                    String billIdStr = map.get("billids");
                    // The originating page is looked up by its id. If it is gone, the current view
                    // shows the messages and no refresh is done.
                    IFormView view = SessionManager.getCurrent().getView(map.get("pageid"));
                    String successMsg = ResManager.loadKDString("生成凭证成功。",
                            "BuildVoucher_30", "bos-ext-fi");
                    boolean nullView = false;
                    if (view == null) {
                        view = this.getView();
                        nullView = true;
                    }
                    // A serialized OperationResult takes priority over the plain "error" entry.
                    if (or != null) {
                        OperationResult opResult = (OperationResult) DataEntitySerializer.deSerializerFromString(or, OrmUtils.getDataEntityType(OperationResult.class));
                        Set<Long> sourceId = new HashSet<>(8);
                        // Without "billids" the source set stays empty, so the voucher-view lookup
                        // below has no ids to match.
                        if (billIdStr != null) {
                            sourceId = SerializationUtils.fromJsonString(billIdStr, Set.class);
                        }
                        if (opResult.isSuccess()) {
                            // The number is the notification's display duration passed to
                            // showSuccessNotification.
                            view.showSuccessNotification(successMsg, Integer.valueOf(15000));
                            if (!nullView) {
                                refreshData(view);
                            }
                            //凭证查看界面
                            if (isShowVoucherView(view)) {
                                showVoucherView(opResult, sourceId, view);

                            }
                        } else {
                            view.showOperationResult(opResult, ResManager.loadKDString("生成凭证",
                                    "BuildVoucher_2", "bos-ext-fi"));
                            if (!nullView) {
                                refreshData(view);
                            }
                        }
                    } else {
                        // Without a serialized result, a non-blank error is shown as an error.
                        // Otherwise plain success is reported and the page is refreshed.
                        if (StringUtils.isNotBlank(error)) {
                            view.showErrorNotification(error);
                        } else {
                            view.showSuccessNotification(successMsg);
                            if (!nullView) {
                                refreshData(view);
                            }
                        }
                    }
                }
                break;
            case "selecttmp":
                // Runs the operation again with the chosen templates in tempId, so
                // generateDapVoucher skips its first-pass checks and dispatches.
                String returnData = evt.getReturnData() + "";
                Map<String, String> map1 = SerializationUtils.fromJsonString(returnData, Map.class);
                if (map1 != null) {
                    String pageId = map1.get("pageId");
                    OperateOption create = OperateOption.create();
                    create.setVariableValue("create_mode", map1.get("create_mode"));
                    create.setVariableValue("tempId", map1.get("souandtemp"));
                    String genKey = map1.get("operationKey");
                    // Without an operation key in the return data, the entity's operation of type
                    // generatevoucher is looked up by getGenVoucherKey.
                    genKey = genKey == null ? getGenVoucherKey(map1.get("entityname")) : genKey;
                    IFormView view = SessionManager.getCurrent().getView(pageId);
                    boolean validView = isValidView(view);
                    if (validView) {
                        // The operation is called again only when the view's primary key can still
                        // be read (see isValidView).
                        view.invokeOperation(genKey, create);
                    }
                }

                break;
            // Runs the operation again with only create_mode set, so beforeInvokeOperation takes
            // the chosen path instead of opening the mode form.
            case "fah_create_mode":
                String returnData0 = (String)evt.getReturnData();
                Map<String, String> map0 = FahSerializeHelper.fromJsonString(returnData0, Map.class);
                if (map0 != null) {
                    String pageId = map0.get("pageId");
                    OperateOption create = OperateOption.create();
                    create.setVariableValue("create_mode", map0.get("create_mode"));
                    String genKey = map0.get("operateKey");
                    genKey = genKey == null ? getGenVoucherKey(map0.get("entityId")) : genKey;
                    IFormView view = SessionManager.getCurrent().getView(pageId);
                    boolean validView = isValidView(view);
                    if (validView) {
                        view.invokeOperation(genKey, create);
                    }
                }

                break;
            // Anything other than a Map, for example when nothing is returned, ends the callback.
            // Otherwise the whole returned map is stored as SubmitPopWinValue, so
            // invokeBuildXlaAndGLForm skips its validation on the next pass.
            case "fah_evt_create_param":
                Object retData = evt.getReturnData();
                logger.info("buildEventData_BuildEventAndXLA,ActionId:{}, returnData: {}", evt.getActionId(), retData);
                if (!(retData instanceof Map)) {
                    return;
                }
                Map<String, String> returnDataMap = (Map)retData;

                String pageId = returnDataMap.get("pageId");
                OperateOption create = OperateOption.create();

                create.setVariableValue("SubmitPopWinValue",FahSerializeHelper.toJsonString(returnDataMap));
                create.setVariableValue("create_mode", returnDataMap.get("create_mode"));
                String createKey = returnDataMap.get("operateKey");
                createKey = createKey == null ? getGenVoucherKey(returnDataMap.get("entityId")) : createKey;
                IFormView view = SessionManager.getCurrent().getView(pageId);
                // The isTemp flag is kept per page so that the later "fah_build_xla_gl_tip"
                // callback can choose between the label for creating the subledger alone and the
                // label for creating the subledger and ledger.
                view.getPageCache().put("isTemp"+pageId,returnDataMap.get("isTemp"));
                boolean validView = isValidView(view);
                if (validView) {
                    view.invokeOperation(createKey, create);
                }

                break;
            // Result of the subledger and ledger task. Unlike "ai_genvchtip", the keys here are
            // "operationResult" and "pageId", and errors appear as tip notifications.
            case "fah_build_xla_gl_tip":
                String data = (String)evt.getReturnData();
                if (data != null) {
                    Map<String, String> map2 = FahSerializeHelper.fromJsonString(data, Map.class);
                    if (map2 != null) {
                        String error = map2.get("error");
                        String or = map2.get("operationResult");
                        IFormView currentView = SessionManager.getCurrent().getView(map2.get("pageId"));
                        String isTemp = currentView.getPageCache().get("isTemp"+map2.get("pageId"));
                        String opName;
                        // Only the string "true", in any case, selects the subledger-only label;
                        // any other value, including null, selects the combined label.
                        if ("true".equalsIgnoreCase(isTemp)) {
                            opName = ResManager.loadKDString("创建子分类账",
                                    "BuildVoucher_20", "bos-ext-fi");
                        } else {
                            opName = ResManager.loadKDString("创建子分类账和总账",
                                    "BuildVoucher_19", "bos-ext-fi");
                        }
                        String successMsg = ResManager.loadKDString("%s成功。",
                                "BuildVoucher_6", "bos-ext-fi", opName);
                        if (or != null) {
                            OperationResult opResult = (OperationResult) DataEntitySerializer.deSerializerFromString(or,
                                    OrmUtils.getDataEntityType(OperationResult.class));
                            if (opResult.isSuccess()) {
                                currentView.showSuccessNotification(successMsg, Integer.valueOf(15000));
                                if (isValidView(currentView)) {
                                    refreshData(currentView);
                                }

                                //凭证查看界面
                                if (isShowVoucherView(currentView)) {
                                    // Successful primary keys are converted to a Long set; an
                                    // empty result passes null, so no voucher view opens.
                                    showEventVoucherView(opResult,
                                            opResult.getSuccessPkIds().isEmpty() ? null :
                                                    opResult.getSuccessPkIds().stream().map(m -> Long.parseLong(m.toString())).collect(Collectors.toSet()),
                                            currentView);

                                }
                            } else {
                                currentView.showOperationResult(opResult, opName);

                                if (isValidView(currentView)) {
                                    refreshData(currentView);
                                }
                            }
                        } else {
                            if (StringUtils.isNotBlank(error)) {
                                currentView.showTipNotification(error);
                            } else {
                                currentView.showSuccessNotification(successMsg);
                                if (isValidView(currentView)) {
                                    refreshData(currentView);
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Shows a task result that is already decoded into a map. It follows the same steps as the
     * "fah_build_xla_gl_tip" case, with the same keys, labels and refresh rules.
     */
    void showResult (IFormView currentView, Map<String, String> map) {
        String error = map.get("error");
        String or = map.get("operationResult");
        String isTemp = currentView.getPageCache().get("isTemp"+map.get("pageId"));
        String opName;
        if ("true".equalsIgnoreCase(isTemp)) {
            opName = ResManager.loadKDString("创建子分类账",
                    "BuildVoucher_20", "bos-ext-fi");
        } else {
            opName = ResManager.loadKDString("创建子分类账和总账",
                    "BuildVoucher_19", "bos-ext-fi");
        }
        String successMsg = ResManager.loadKDString("%s成功。",
                "BuildVoucher_6", "bos-ext-fi", opName);
        if (or != null) {
            OperationResult opResult = (OperationResult) DataEntitySerializer.deSerializerFromString(or,
                    OrmUtils.getDataEntityType(OperationResult.class));
            if (opResult.isSuccess()) {
                currentView.showSuccessNotification(successMsg, Integer.valueOf(15000));
                if (isValidView(currentView)) {
                    refreshData(currentView);
                }

                //凭证查看界面
                if (isShowVoucherView(currentView)) {
                    showEventVoucherView(opResult,
                            opResult.getSuccessPkIds().isEmpty() ? null :
                                    opResult.getSuccessPkIds().stream().map(m -> Long.parseLong(m.toString())).collect(Collectors.toSet()),
                            currentView);

                }
            } else {
                currentView.showOperationResult(opResult, opName);

                if (isValidView(currentView)) {
                    refreshData(currentView);
                }

            }
        } else {
            if (StringUtils.isNotBlank(error)) {
                currentView.showTipNotification(error);
            } else {
                currentView.showSuccessNotification(successMsg);
                if (isValidView(currentView)) {
                    refreshData(currentView);
                }
            }
        }
    }


    /**
     * Non-bill views always count as valid. A bill view is invalid when reading its primary key
     * throws, which stops a re-invocation or refresh on that view.
     */
    static boolean isValidView(IFormView view){
        boolean validView = true;
        if (view instanceof IBillView) {
            IBillModel billModel = (IBillModel) view.getModel();
            try {
                billModel.getPKValue();
            } catch (Exception e) {
                validView = false;
            }
        }
        return validView;
    }

    /**
     * A value cached for the page wins. Without one, the static default showVoucherView is used.
     */
    private static boolean isShowVoucherView(IFormView view) {
        String value = view.getPageCache().get("showVoucherView");
        return value == null ? showVoucherView : Boolean.parseBoolean(value);
    }

    /**
     * Opens vouchers for a finished subledger and ledger run. Nothing happens when the ids are
     * null or exceed the limit. For example, 1200 ids with no "vchshowvoucherlistmaxsize"
     * parameter exceed the default 1000 and return. Otherwise the tracker rows with fstatus '4'
     * for this bill type and these ids give the ledger header ids to open.
     */
    private void showEventVoucherView(OperationResult opResult, Set<Long> sourBillIds, IFormView view) {
        if (sourBillIds != null ) {
            int max_size = 1000;
            String vchshowvoucherlistmaxsize = SysParamConfig.get("vchshowvoucherlistmaxsize");
            if (vchshowvoucherlistmaxsize != null) {
                max_size = Integer.parseInt(vchshowvoucherlistmaxsize);
            }
            if (sourBillIds.size() > max_size) {
                return;
            }
            // The entity cached by beforeInvokeOperation is used. For external data it is replaced
            // by the model code of the first group, so the tracker query matches the real source
            // type.
            String entityid = view.getPageCache().get("cacheName");
            if ("ai_event".equals(entityid)) {
                Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(sourBillIds);
                if (billTypeGroups.size() > 0) {
                    entityid = billTypeGroups.keySet().iterator().next();
                }
            }
            Set<Long> voucherIds = new HashSet<>(16);
            // The ids are Long values joined into the IN list; only the bill type goes in as a
            // bound parameter.
            String join = StringUtils.join(sourBillIds.toArray(), ",");
            String sql_query = "select fgl_header_id from t_fah_evt_tracker where fstatus = '4' and fsrc_billtype = ? and fsrc_billid in ("+join+")";
            try (DataSet queryDataSet = DB.queryDataSet("kd.bos.ext.fi.ai.operate.BuildVoucher", DBRoute.of("ai"), sql_query, new Object[]{entityid})) {
                for (Row row : queryDataSet) {
                    voucherIds.add(row.getLong("fgl_header_id"));
                }
            }
            openVoucherView(opResult, voucherIds, view);
        }
    }

    /**
     * Opens vouchers for a legacy run. Over-size id sets and a missing set are skipped. The
     * ai_daptracker records that match the source ids, plus the bill-type filter added by
     * DapVoucherUtil, give the voucher ids. No matching record means no view.
     */
    private void showVoucherView(OperationResult opResult, Set<? extends Object> sourceId, IFormView view) {
        if (sourceId != null) {
            int max_size = 1000;
            String vchshowvoucherlistmaxsize = SysParamConfig.get("vchshowvoucherlistmaxsize");
            if (vchshowvoucherlistmaxsize != null) {
                max_size = Integer.parseInt(vchshowvoucherlistmaxsize);
            }
            if (sourceId.size() > max_size) {
                return;
            }
            List<QFilter> filterList = new ArrayList<>();
            filterList.add(new QFilter("sourcebillid", "in", sourceId));
            // As in showEventVoucherView, external data is resolved to the model code of the first
            // group before the bill-type filter is built.
            String entityid = view.getPageCache().get("cacheName");
            if ("ai_event".equals(entityid)) {
                Map<String, List<Long>> billTypeGroup = ExtDataQueryHelper.groupByBillType(sourceId.stream()
                        .map(e -> (Long)e).collect(Collectors.toList()));
                if (billTypeGroup.size() > 0) {
                    entityid = billTypeGroup.keySet().iterator().next();
                }
            }
            DapVoucherUtil.addBillTypeFilter(entityid,filterList);
            DynamicObject[] daptrackers = BusinessDataServiceHelper.load("ai_daptracker", "voucherid,booktype",
                    filterList.toArray(new QFilter[0]));
            if (daptrackers == null || daptrackers.length == 0) {
                return;
            }
            Set<Long> pks = new HashSet<>(daptrackers.length);
            for (DynamicObject tracker : daptrackers) {
                pks.add(tracker.getLong("voucherid"));
            }
            openVoucherView(opResult, pks, view);
        }
    }

    /**
     * Nothing opens when there are no ids or more than 1000. The voucher entity for all ids is
     * resolved from the first id. A single voucher opens as a bill tab only if its entry count is
     * between 1 and 10000. Several vouchers open as a list tab filtered to exactly these ids. In
     * both cases the operation result's own message is turned off.
     */
    private void openVoucherView(OperationResult opResult, Set<Long> voucherIds, IFormView view) {
        if (voucherIds.isEmpty()) {
            return;
        }
        Long firstId = voucherIds.iterator().next();

        if (voucherIds.size() > 1000) {
            return;
        }
        String entity = (String) DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService",
                "getVoucherEntity", new Object[]{firstId});

        if (voucherIds.size() == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            // The entry table name is built from the entity returned by the service, and the count
            // comes from its first row or is 0.
            long count = DB.query(DBRoute.of("gl"), "select count(1) as c from t_" + entity + "entry where fid = ? ", new Object[]{firstId},
                    e -> {
                        if (e.next()) {
                            return e.getLong("c");
                        }
                        return 0L;
                    });
            if (count > 10000 || count <= 0) {
                return;
            }
            showParameter.setPkId(firstId);
            showParameter.setFormId(entity);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            long userId = Long.parseLong(RequestContext.get().getUserId());
            // The org stays 0 when the query returns no row; with several rows the last one wins.
            long orgId = 0;
            try (DataSet ds = QueryServiceHelper.queryDataSet("buildVoucher_queryvoucher", entity, "org",
                    new QFilter[]{new QFilter("id", "=", firstId)}, null)) {
                for (Row row : ds) {
                    orgId = row.getLong("org");
                }

            }
            // The bill opens for editing only when the permission check returns 1; any other
            // result opens it read-only.
            int i = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, "83bfebc8000017ac", entity, "4715a0df000000ac");
            if (i == 1) {
                showParameter.setStatus(OperationStatus.EDIT);
            } else {
                showParameter.setStatus(OperationStatus.VIEW);
            }
            // Marks the form as already authorised, with rights checked against the "gl" app
            // through the custom parameter.
            showParameter.setHasRight(true);
            showParameter.setCustomParam("checkRightAppId", "gl");
            view.showForm(showParameter);
            opResult.setShowMessage(false);
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(entity);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            for (Object pkid : voucherIds) {
                showParameter.addLinkQueryPkId(pkid);
            }
            // Blank org and booktype parameters are passed so the list shows exactly the linked
            // ids.
            showParameter.getCustomParams().put("org", "");
            showParameter.getCustomParams().put("booktype", "");
            view.showForm(showParameter);
            opResult.setShowMessage(false);
        }
    }

    /**
     * 获取生成凭证的key
     */
    private static String getGenVoucherKey(String entityname) {
        // Returns the key of the entity's operation whose type is generatevoucher. The last match
        // wins, and "generatevoucher" is the fallback. For example, an operation keyed "genvch"
        // with that type yields "genvch".
        List<Map<String, Object>> opts = EntityMetadataCache.getDataEntityOperate(entityname);
        String genVoucherOptName = "generatevoucher";
        for (Map<String, Object> opt : opts) {
            String optKey = (String) opt.get("type");
            if (optKey.equalsIgnoreCase("generatevoucher")) {
                genVoucherOptName = (String) opt.get("key");
            }
        }
        return genVoucherOptName;
    }

    /**
     * Delegates the reload of the view to FahOperateUtil.
     */
    private void refreshData(IFormView view) {
        FahOperateUtil.refreshData(view);
    }
}
