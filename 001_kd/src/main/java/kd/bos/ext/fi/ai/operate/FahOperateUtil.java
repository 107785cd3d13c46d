/*
 * Runs the preview, build and delete voucher operations and decides how their results reach the
 * user. A system parameter picks one of two paths: the first opens the "fah_build_xla_gl_tip"
 * modal form at once without running anything, and the second runs a FahOperateTask itself, either
 * on this thread or in a pool with a time limit. The caller and the task share progress through a
 * distributed cache entry keyed by a per-call progress tag. A timeout hands that tag and the
 * request id to the tip form. updateProcessInfo and checkAndCacheOperationResult mark an entry
 * complete with progress 100 and store the serialized OperationResult.
 */
package kd.bos.ext.fi.ai.operate;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.ext.fi.ai.v2.fah.FahSerializeHelper;
import kd.bos.ext.fi.ai.v2.fah.SysParamConfig;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class FahOperateUtil {

    /**
     * Receives one cost line for each run of the second path, plus any errors caught there.
     */
    private static final Log logger = LogFactory.getLog(FahOperateUtil.class);

    /**
     * 进度标识缓存键
     */
    public static final String PROGRESS_TAG = "progress_tag_cache";

    /**
     * 异步开关
     */
    static boolean invokeBuildXlaAndGlTipTask(AbstractOperate operate, Map<String, String> optionMap) {
        // The parameter is read on every call and defaults to "false", so the tip-form-only path
        // is the default. parseBoolean treats any text other than a case-insensitive "true" as
        // false. Both paths return false on every route.
        if (Boolean.parseBoolean(SysParamConfig.get("fah.evt.operate.v1.enable", "false"))) {
            return invokeBuildXlaAndGlTipTaskV1(operate, optionMap);
        } else {
            return invokeBuildXlaAndGlTipTaskV0(operate, optionMap);
        }
    }

    /**
     * 执行任务：未超时则直接展示结果；超时则弹出提示框，后台任务继续执行
     */
    private static boolean invokeBuildXlaAndGlTipTaskV1(AbstractOperate operate, Map<String, String> optionMap) {
        // Start time for the log, where end1 minus start covers building the task and submitting
        // it.
        long start = System.currentTimeMillis();

        // 1 生成弹表单参数
        Set<Long> idSet = __getSelectedBillIds(operate);
        String entityId = operate.getEntityId();
        String pageId = operate.getView().getPageId();
        String opKey = operate.getOperateKey();
        // Unique for each call, so concurrent runs never share a cache entry; for example id
        // "123", opKey "k" and pageId "p" give "123-XLA-k-p".
        String progressTag = DBServiceHelper.genStringId() + "-XLA-" + opKey + "-" + pageId;
        String optionStr = FahSerializeHelper.getInstance().toJSONString(optionMap);

        // The same id goes to PreviewVoucherOp.showResult as a long, and to the task and the tip
        // form as a string.
        long requestId = DB.genLongId("t_fah_request_task");
        String requestIdStr = String.valueOf(requestId);

        // The request context is captured here on the calling thread, before the task may move to
        // a pool thread.
        FahOperateTask myTask = new FahOperateTask(RequestContext.get(), idSet, entityId, progressTag, opKey, optionStr, false, requestIdStr);
        myTask.operateClassName = operate.getClass().getName();

        try {
            long timeout; // 超时时间阈值
            long end1;
            OperationResult operationResult;
            // Defaults to off, which runs the task synchronously.
            if (Boolean.parseBoolean(SysParamConfig.get("fah.evt.operate.v1.timeout.enable", "false"))) {
                // 超时开关开启：异步执行并等待至超时
                FutureTask<OperationResult> futureTask = new FutureTask<>(myTask);
                // The task is already running once this returns, so any failure after this point
                // leaves it running in the background.
                ThreadPools.executeOnce("fah_build_xla_gl_tip", futureTask);
                end1 = System.currentTimeMillis();
                // The default limit is 3000 ms. A non-numeric value makes parseLong throw, which
                // ends in the generic catch after the task has been submitted.
                timeout = Long.parseLong(SysParamConfig.get("fah.evt.operate.v1.timeout.milliseconds", "3000"));
                // Waits at most the limit. A TimeoutException leaves the task running, and an
                // exception thrown inside the task arrives wrapped and goes to the generic catch.
                operationResult = futureTask.get(timeout, TimeUnit.MILLISECONDS);
            } else {
                // 超时开关关闭：同步执行
                end1 = System.currentTimeMillis();
                // Zero here only feeds the log; the task runs on the caller's thread and its
                // exceptions reach the generic catch.
                timeout = 0L;
                operationResult = myTask.call();
            }
            // end2 minus end1 is the time spent waiting for, or running, the task.
            long end2 = System.currentTimeMillis();

            // 读取进度
            DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);// 进度
            // Reads what was stored under this call's progress tag; an empty value means nothing
            // was recorded there.
            String currProgress = distributeCache.get(progressTag);

            // 4 界面相关的展示
            IFormView currentView = operate.getView();
            // Both null and an empty string count as no progress.
            if (StringUtils.isEmpty(currProgress)) {
                // 无进度信息：直接展示操作结果
                if (operate instanceof DeleteVoucher) {
                    ((DeleteVoucher) operate).showResult(currentView, operationResult);
                }
                // For DeleteVoucher this runs after its own showResult, so both displays happen.
                operate.getView().showOperationResult(operationResult);
            } else {
                // 有进度信息：按进度展示结果
                Map<String, String> cacheDataMap = SerializationUtils.fromJsonString(currProgress, Map.class);
                // Only these three types are handled; for any other operate type nothing is shown
                // in this branch.
                if (operate instanceof PreviewVoucherOp) {
                    ((PreviewVoucherOp) operate).showResult(currentView, requestId, cacheDataMap);
                } else if (operate instanceof BuildVoucher) {
                    ((BuildVoucher) operate).showResult(currentView, cacheDataMap);
                } else if (operate instanceof DeleteVoucher) {
                    ((DeleteVoucher) operate).showResult(currentView, operationResult);
                }
            }

            long end3 = System.currentTimeMillis();
            // The logged values are the limit, task time, submit time and display time, in that
            // order.
            logger.info("{}_cost, timeout/cost: {}/{}, executeOnce/showResult: {}/{}", operate.getClass().getName(), timeout, end2 - end1, end1 - start, end3 - end2);

            // Returns false here as on every other route out of this method.
            return false;

        } catch (TimeoutException e) {
            // 超时：
            // 1 显示弹框
            // 2 后台继续执行
            showXlaTipForm(operate, progressTag, requestIdStr, optionMap, true);
            return false;

        } catch (Exception e) {
            // 调用异常：
            // 1 err log
            // 2 show tip
            logger.error("previewVoucher_error", e);
            // The exception message is shown as a tip.
            operate.getView().showTipNotification(e.getMessage());
            return false;
        }
    }

    /**
     * Reads the ids through the operate's own getSelectedBillIds. Any type other than the three
     * listed throws, which also stops showXlaTipForm and the second path, where the call sits
     * outside its try.
     */
    static Set<Long> __getSelectedBillIds(AbstractOperate operate) {
        Set<Long> selectedBillIds;
        if (operate instanceof PreviewVoucherOp) {
            selectedBillIds = ((PreviewVoucherOp) operate).getSelectedBillIds();
        } else if (operate instanceof BuildVoucher) {
            selectedBillIds = ((BuildVoucher) operate).getSelectedBillIds();
        } else if (operate instanceof DeleteVoucher) {
            selectedBillIds = ((DeleteVoucher) operate).getSelectedBillIds();
        } else {
            throw new RuntimeException("operate is not PreviewVoucherOp or BuildVoucher or DeleteVoucher");
        }
        return selectedBillIds;
    }

    /**
     * 不预先执行任务，直接弹出提示框
     */
    private static boolean invokeBuildXlaAndGlTipTaskV0(AbstractOperate operate, Map<String, String> optionMap) {

        // Null tag and request id with false mean the form receives no progress parameters.
        showXlaTipForm(operate, null, null, optionMap, false);
        return false;
    }

    /**
     * 弹出提示表单
     */
    static void showXlaTipForm(AbstractOperate operate, String progressTag, String requestIdStr, Map<String, String> optionMap, boolean executedTask) {
        // Called first, so an unsupported operate type throws before any form is built.
        Set<Long> selectedBillIds = __getSelectedBillIds(operate);

        FormShowParameter param = new FormShowParameter();// 弹出悬浮弹出框
        param.setFormId("fah_build_xla_gl_tip");
        param.getOpenStyle().setShowType(ShowType.Modal);// 显示模式
        // Only preview and delete get a caption here; BuildVoucher keeps whatever caption the form
        // itself has.
        if (operate instanceof PreviewVoucherOp) {
            param.setCaption(ResManager.loadKDString("预览凭证", "FahOperateUtil_1", "bos-ext-fi"));
        } else if (operate instanceof DeleteVoucher) {
            param.setCaption(ResManager.loadKDString("删除凭证", "FahOperateUtil_2", "bos-ext-fi"));
        }
        // Ids and options travel as JSON strings because custom parameters are passed as text
        // here.
        param.getCustomParams().put("ids", FahSerializeHelper.getInstance().toJSONString(selectedBillIds));
        param.getCustomParams().put("option", FahSerializeHelper.getInstance().toJSONString(optionMap));
        param.getCustomParams().put("entityId", operate.getEntityId());
        param.getCustomParams().put("pageId", operate.getView().getPageId());
        param.getCustomParams().put("operateKey", operate.getOperateKey());
        // True only on the timeout route of the second path.
        if (executedTask) {
            // 任务已在执行，传递进度标识
            param.getCustomParams().put(PROGRESS_TAG, progressTag);
            param.getCustomParams().put("requestId", requestIdStr);
            param.getCustomParams().put("executedTask", "true");
        }
        // The close event returns to the operate's class with this action id.
        param.setCloseCallBack(new CloseCallBack(operate.getClass().getName(), "fah_build_xla_gl_tip"));

        operate.getView().showForm(param);
    }

    /**
     * 获取当前选择的单据Id
     *
     * @param view 列表或单据界面
     * @return 单据Id列表
     */
    static Set<Long> getSelectedBillIds(IFormView view) {
        // A list view keeps only Long primary keys and skips the others. A bill view yields a
        // single immutable id, and anything else yields an immutable empty set.
        if (view instanceof IListView) {
            IListView listView = (IListView) view;
            // Capacity is sized to the selected row count.
            Set<Long> billIds = new HashSet<>(listView.getSelectedRows().size());
            for (ListSelectedRow row : listView.getSelectedRows()) {
                Object pkValue = row.getPrimaryKeyValue();
                if (pkValue instanceof Long) {
                    billIds.add((Long) pkValue);
                }
            }
            return billIds;
        } else if (view instanceof IBillView) {
            IBillModel billModel = (IBillModel) view.getModel();
            Object pkValue = billModel.getPKValue();
            if (pkValue instanceof Long) {
                return Collections.singleton((Long) pkValue);
            }
        }
        // Reached for a bill whose key is not a Long, such as an unsaved one with a null key, and
        // for other view types.
        return Collections.emptySet();
    }

    /**
     * 刷新列表或单据界面
     */
    public static void refreshData(IFormView view) {
        // refreshWithSelected keeps the list selection; other views run their "refresh" operation.
        if (view instanceof IListView) {
            ((IListView) view).refreshWithSelected();
        } else {
            view.invokeOperation("refresh");
        }
    }

    /**
     * 异步可执行操作表单进度信息更新
     */
    public static void updateProcessInfo(OperateOption option, OperationResult operationResult) {
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);// 进度
        // Without GenerateProcessKey in the options this method writes nothing.
        if (option.containsVariable("GenerateProcessKey")) {
            String GenerateProcessKey = option.getVariableValue("GenerateProcessKey");

            String cacheData = distributeCache.get(GenerateProcessKey);
            // A fresh map is used when nothing is cached; otherwise existing entries are kept and
            // only the two keys below change.
            Map<String, Object> cacheDataMap = new HashMap<>(8);
            if (cacheData != null) {
                cacheDataMap = SerializationUtils.fromJsonString(cacheData, Map.class);
            }
            // 进度置为完成，并缓存执行结果
            cacheDataMap.put("currProgress", 100);

            DataEntitySerializerOption serializerOption = new DataEntitySerializerOption();
            // Complex properties are included so the stored result keeps its nested data.
            serializerOption.setIncludeComplexProperty(true);

            // Overwrites any result already stored, unlike checkAndCacheOperationResult.
            cacheDataMap.put("operationResult", DataEntitySerializer.serializerToString(operationResult, serializerOption));
            // 更新进度信息
            distributeCache.put(GenerateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
        }
    }

    /**
     * 若进度信息中缺失执行结果，则缓存
     *
     * @param operationResult 本次执行结果
     */
    public static void checkAndCacheOperationResult(String progressTag, OperationResult operationResult) {
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);// 进度
        // A missing entry is created rather than skipped.
        String currProgress = distributeCache.get(progressTag);
        Map<String, Object> cacheDataMap;
        if (currProgress == null) {
            cacheDataMap = new HashMap<>(8);
        } else {
            cacheDataMap = SerializationUtils.fromJsonString(currProgress, Map.class);
        }
        Object operationResultStr = cacheDataMap.get("operationResult");
        // Keeps a result already stored and writes one only when absent. For example,
        // {"currProgress":40} becomes {"currProgress":100,"operationResult":"…"}, while an entry
        // that already holds a result only has its progress changed.
        if (null == operationResultStr) {
            DataEntitySerializerOption option = new DataEntitySerializerOption();
            option.setIncludeComplexProperty(true);
            cacheDataMap.put("operationResult", DataEntitySerializer.serializerToString(operationResult, option));
        }
        // Progress is set to 100 whether or not a result was added.
        cacheDataMap.put("currProgress", 100);
        distributeCache.put(progressTag, SerializationUtils.toJsonString(cacheDataMap));
    }


}
