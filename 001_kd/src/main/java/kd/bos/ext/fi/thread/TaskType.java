/*
 * Defines a fixed catalogue of background-task kinds. Each kind carries a dotted name, a priority
 * level, a queue size limit, a thread limit and an extension strategy, and can be turned into the
 * unified thread pool's own task type. Every constant is finally stored by the five-argument
 * constructor, which converts the priority to an int and clamps the queue size to the pool
 * threshold. The four-argument form supplies BLOCKED as the strategy. build() reads the stored
 * values back through the getters, maps the int priority to a pool Priority by level, and always
 * uses the NUMBER thread-limited model.
 */
package kd.bos.ext.fi.thread;

import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;
import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

/**
 * Constant arguments follow a fixed order: name, priority, queue size, thread count, then an
 * optional strategy. Swapping the two ints compiles silently: (500, 2) means a 500-task queue with
 * at most 2 threads, while (2, 500) would mean the reverse.
 */
public enum TaskType {
    /**
     * A queue size of 100000 is kept as written only if it does not exceed the pool threshold.
     * Otherwise the constructor stores the threshold instead, so the effective limit can be
     * smaller than the literal.
     */
    FA_DEPRE_SPLIT("fi.fa.depreSplit", TaskPriority.second, 100000, 3, ExtThreadStrategy.BLOCKED),
    FA_DAILY_DEPRE("fi.fa.dailyDepre", TaskPriority.second, 100000, 3, ExtThreadStrategy.BLOCKED),
    FA_QUERY_UPGRADE("fi.fa.queryUpgrade", TaskPriority.second, 100000, 3, ExtThreadStrategy.BLOCKED),
    FA_DEPRE_EDIT("fi.fa.depreEdit", TaskPriority.second, 100000, 3, ExtThreadStrategy.BLOCKED),
    /**
     * The export entries keep the same priority and queue size as the fixed-asset entries above
     * but allow 10 threads instead of 3.
     */
    FEA_EXPORT_TASK("fi.fea.exportTask", TaskPriority.second, 100000, 10, ExtThreadStrategy.BLOCKED),
    FEA_EXPORT_TASK_DETAIL("fi.fea.exportTaskDetail", TaskPriority.second, 100000, 10, ExtThreadStrategy.BLOCKED),

    /**
     * archive unify thread
     */
    AEF_ARCHIVE_TASK("fi.aef.archiveTask", TaskPriority.third, 5000, 5, ExtThreadStrategy.BLOCKED),
    /**
     * bd unify thread
     * 账户批量新增辅助核算项目使用线程池：FIBD_ACCOUNT_BATCH_ADDING_ASSIST_ASYNC_TASK
     */
    FIBD_ACCOUNT_BATCH_ADDING_ASSIST_ASYNC_TASK("fi.bd.batchAddingAssistBTN", TaskPriority.second, 500, 2, ExtThreadStrategy.BLOCKED),

    /**
     * bd unify thread
     * 会计科目批量关联核算项目：FIBD_ACCOUNT_ASSIGN_ASYNC_TASK
     */
    FIBD_ACCOUNT_ASSIGN_ASYNC_TASK("fi.bd.account.assignBTN", TaskPriority.second, 500, 2),

    /**
     * bd unify thread
     * 会计科目批量取消关联核算项目：FIBD_ACCOUNT_UNASSIGN_ASYNC_TASK
     */
    FIBD_ACCOUNT_UNASSIGN_ASYNC_TASK("fi.bd.account.unassignBTN", TaskPriority.second, 500, 2),

    /**
     * bd unify thread
     * 会计科目表撤销替换：FIBD_ACCOUNT_REVERT_VERSION_REPLACE_ASYNC
     */
    FIBD_ACCOUNT_REVERT_VERSION_REPLACE_ASYNC("fi.bd.account.revertVersionAsync", TaskPriority.third, 500, 2, ExtThreadStrategy.BLOCKED),

    /**
     * bd unify thread
     * 会计科目表保存并替换科目：FIBD_ACCOUNT_SAVE_VERSION_REPLACE_ASYNC
     */
    FIBD_ACCOUNT_SAVE_VERSION_REPLACE_ASYNC("fi.bd.account.saveVersionAsync", TaskPriority.third, 500, 2, ExtThreadStrategy.BLOCKED),

    /**
     * bd unify thread
     * 核算项及核算项视图启用控制数据：FIBD_ACCOUNT_ASSIST_VERSION_CONTROL_CHECK_ASYNC
     */
    FIBD_ACCOUNT_ASSIST_VERSION_CONTROL_CHECK_ASYNC("fi.bd.accountCheckByTableBTN", TaskPriority.fifth, 500, 2),

    /**
     * bd unify thread
     * 核算项、现金流量项目批量新增
     */
    FIBD_ACCOUNT_ADDING_ASSIST_TASK("fi.bd.accountAddingAssistTask", TaskPriority.third, 10000, 3, ExtThreadStrategy.BLOCKED),

    /**
     * bd unify thread
     * 核算项、现金流量项目批量新增
     */
    FIBD_CASHFLOWITEM_ADDING_ASSIST_TASK("fi.bd.cashflowAddingAssistTask", TaskPriority.third, 10000, 3, ExtThreadStrategy.BLOCKED),
    
    /**
     * bd unify thread
     * 账户修复
     */
    FIBD_ACCOUNT_ASYNC_REPAIR_ALL_TASK("fi.bd.account.repairAll", TaskPriority.fifth, 500, 1),

    /**
     * bd unify thread
     * 账户缓存清除
     */
    FIBD_ACCOUNT_ASYNC_CLEAN_CACHE_TASK("fi.bd.account.cleanCache", TaskPriority.fifth, 500, 1),
    
    /**
     * bd unify thread
     * 会计科目变更-辅助核算资料变化-取消勾选时触发批量检查处理订阅
     */
    FIBD_ACCOUNT_ASST_CHECK_SUBSCRIBE_TASK("fi.bd.asstCheckSubscribeTask", TaskPriority.fifth, 10000, 2),
    
    /**
     * bd unify thread
     * ICT数据生成关联创建 会计科目变更-新增异步
     */
    FIBD_ACCOUNT_ASSIGN_TASK("fi.bd.account.assignTask", TaskPriority.second, 10000, 4, ExtThreadStrategy.BLOCKED),

    /**
     * bd unify thread
     * ICT数据生成反关联/删除订阅事件 会计科目变更-新增异步
     */
    FIBD_ACCOUNT_UNASSIGN_TASK("fi.bd.account.unassignTask", TaskPriority.second, 10000, 4, ExtThreadStrategy.BLOCKED),
    
    /**
     * bd unify thread
     * 会计科目表启用进行处理  会计科目变更异步
     */
    FIBD_ACCT_TABLE_VERSION_ENABLE_TASK("fi.bd.account.accountTableVersionEnableTask", TaskPriority.second, 10000, 2, ExtThreadStrategy.BLOCKED),

    /**
     * bd unify thread
     * 检查项执行总任务
     */
    FIBD_CHECK_ITEM_EXECUTOR_TASK("fi.bd.checkItemExecutorTask", TaskPriority.second, 10000, 3, ExtThreadStrategy.BLOCKED),

    /**
     * bd unify thread
     * 科目重建任务启动
     */
    FIBD_IMC_DATA_REBUILD_TASK("fi.bd.imc.dataRebuildTask", TaskPriority.second, 3, 1, ExtThreadStrategy.DEFAULT),


    /**
     * fi (智能会计)
     */
    AI_BUILD_VOUCHER("fi.ai.buildVoucher", TaskPriority.first, 10000, 8, ExtThreadStrategy.BLOCKED),

    /**
     * fi (费用单凭证财会共享)
     */
    FAH_MASTER_DATA_VALIDATE("fi.ai.fah.masterDataValidate", TaskPriority.second, 1000, 8, ExtThreadStrategy.BLOCKED),
    /**
     * With a thread limit of 1, at most one thread serves this type, so further tasks wait in its
     * queue of up to 10000 (after clamping) rather than running side by side.
     */
    FAH_TASK_STATUS("fi.ai.fah.taskStatus", TaskPriority.second, 10000, 1, ExtThreadStrategy.BLOCKED),
    /**
     * This entry has the same 1000 queue as the validation entry above, but half the thread limit
     * (4 instead of 8).
     */
    FAH_ASYNC_TASK_VALMAP_IMPORT("fi.ai.fah.asyncTaskValmapImport", TaskPriority.second, 1000, 4, ExtThreadStrategy.BLOCKED),

    /**
     * fi (账户对账) 账户期初试算关闭事务提交时异步任务
     */
    GL_ACCOUNT_CURRENT_END_INIT("fi.gl.endInitCurrent", TaskPriority.second, 50, 2, ExtThreadStrategy.BLOCKED),
    /**
     * The detail entry has its own name, so its limits are configured apart from its parent on the
     * line above: a queue of 500 instead of 50 and 4 threads instead of 2.
     */
    GL_ACCOUNT_CURRENT_END_INIT_DETAIL("fi.gl.endInitCurrentDetail", TaskPriority.second, 500, 4, ExtThreadStrategy.BLOCKED),

    /**
     * fi (内部交易取数)
     */
    ICT_SYNDATA_PUCLLDATA("fi.ict.syndata.pulldate",TaskPriority.second, 100, 5, ExtThreadStrategy.BLOCKED),
    
    /**
     * fi (内部交易初始化取数任务)
     */
    ICT_SYNDATA_INITDATA("fi.ict.syndata.initdate",TaskPriority.second, 100, 5, ExtThreadStrategy.BLOCKED),

    /**
     * fi (内部交易持久存储)
     */
    ICT_DATA_STORE("fi.ict.data.store",TaskPriority.second, 100, 5, ExtThreadStrategy.BLOCKED),
    
    /**
     * fa (重算测算结果)
     */
    FATVS_BENEFIT_ESTI_RECAL("fi.fatvs.recalculate", TaskPriority.second, 500, 2),

    /**
     * fa (请求科大讯飞)
     */
    FATVS_REQUEST_IFLYTEK("fi.fatvs.requestIFlyTek", TaskPriority.third, 5000, 2),
    
    /**
     * fa (保存科大讯飞回调结果)
     */
    FATVS_IFLYTEK_CALLBACK_SAVE("fi.fatvs.saveIFlyTekCallback", TaskPriority.second, 5000, 2),

    /**
     * fa (将2.0版本SKILL_WARN数据转换更新到3.0版本)
     */
    FATVS_UPDATE_SKILL_WARN("fi.fatvs.updateSkillWarn", TaskPriority.second, 500, 2),

    /**
     * ssc (自动同步其他集团的数据)
     */
    SSC_SYNC_OTHER_GROUP("ssc.task.syncOtherGroup", TaskPriority.second, 500, 2),


    /**
     * fi (财务语义平台页面的ocr识别)
     */
    FGPTAS_PAGE_OCR("fi.fgptas.business.fgptasPageOcr", TaskPriority.fifth, 1000, 4, ExtThreadStrategy.BLOCKED),

    /**
     * tmc (资金基础的短时任务)
     */
    FBD_SHOR_TIME_TASK("tmc.fbd.ShortTimeTask", TaskPriority.second, 500, 4),
    /**
     * The long-time entry has exactly the same priority, queue and thread numbers as the
     * short-time entry above, so only the name tells the two apart.
     */
    FBD_LONG_TIME_TASK("tmc.fbd.LongTimeTask", TaskPriority.second, 500, 4),

    /**
     * tmc (资金基础的单任务执行)
     */
    FBD_ADD_SUBSCRIBE_LOG("tmc.fbd.AddSubscribeLog", TaskPriority.third, 200 , 2),
    /**
     * No strategy is passed here, so the four-argument constructor fills in BLOCKED, the same
     * value most entries pass explicitly.
     */
    FBD_COPY_DATA_TO_HISTORY("tmc.fbd.CopyDataToHistory", TaskPriority.third, 200 , 2),

    /**
     * tmc (流水归档)
     */
    FCS_ARCHIVE_SERVICE("tmc.fcs.ArchiveService", TaskPriority.second, 1000 , 5, ExtThreadStrategy.BLOCKED),

    /**
     * tmc (划转)
     */
    FBP_SAVE_FOR_THREAD("tmc.fbp.SaveForThread", TaskPriority.first,1000,3,ExtThreadStrategy.BLOCKED),


    /**
     * tmc (智能对账,核对流水和单据)
     */
    FBP_EBSERVICE_BATCH_EXECUTOR("tmc.fbp.EBServiceBatchExecutor", TaskPriority.first,200,3,ExtThreadStrategy.BLOCKED),

    /**
     * tmc (余额调节表)
     */
    FBP_BALANCE_MODEL_HELPER("tmc.fbp.BalanceModelHelper", TaskPriority.third, 1000, 5, ExtThreadStrategy.BLOCKED),

    /**
     * tmc (余额调节表单据归档)
     */
    TMBRM_ARCHIVE_GENERATE_CODATA("tmc.tmbrm.ArchiveGenerateCoDataService", TaskPriority.third, 1000, 5, ExtThreadStrategy.BLOCKED),

    /**
     * CAS 付款结算拆分
     */
    CAS_SPLIT_TASK("fi.cas.SplitTask", TaskPriority.second, 1000, 5),

    /**
     * macc (智能稽核)
     */
    FAF_WORK_TASK("macc.faf.workTask", TaskPriority.second, 1000, 8, ExtThreadStrategy.BLOCKED),
    /**
     * The helper entry pairs with the work entry above. It has a lower priority (third instead of
     * second) and a smaller queue (200 instead of 1000) but the same 8 threads. The PA and FSA
     * pairs below repeat this layout.
     */
    FAF_HELPER_TASK("macc.faf.helperTask", TaskPriority.third, 200, 8, ExtThreadStrategy.BLOCKED),

    /**
     * macc (经费预算)
     */
    PA_WORK_TASK("macc.pa.workTask", TaskPriority.second, 1000, 8, ExtThreadStrategy.BLOCKED),
    /**
     * This mirrors the FAF pair: the work entry takes second priority with a 1000 queue, and the
     * helper takes third with 200, both with 8 threads.
     */
    PA_HELPER_TASK("macc.pa.helperTask", TaskPriority.third, 200, 8, ExtThreadStrategy.BLOCKED),

    /**
     * macc (数字化审计)
     */
    FSA_WORK_TASK("data.fsa.workTask", TaskPriority.second, 1000, 8, ExtThreadStrategy.BLOCKED),
    /**
     * This is the same work/helper split as above, under a name prefix outside "fi" and "macc".
     */
    FSA_HELPER_TASK("data.fsa.helperTask", TaskPriority.third, 200, 8, ExtThreadStrategy.BLOCKED),

    /**
     * macc (数据智能)
     */
    IDI_AI_TASK("data.idi.aiTask", TaskPriority.second, 200, 8, ExtThreadStrategy.BLOCKED),
    /**
     * The courier entry has the same settings as the AI task entry above, 200 queued and 8 threads
     * at second priority.
     */
    IDI_COURIER_TASK("data.idi.courierTask", TaskPriority.second, 200, 8, ExtThreadStrategy.BLOCKED),
    /**
     * The decision entry differs from its two siblings only in its queue size, 5000 instead of
     * 200.
     */
    IDI_DECISION_TASK("data.idi.decisionTask", TaskPriority.second, 5000, 8, ExtThreadStrategy.BLOCKED),

    /**
     * ER
     */
    ER_WORK_TASK("fi.er.work", TaskPriority.first, 10000, 5, ExtThreadStrategy.BLOCKED),
    /**
     * The invoice task shares first priority and a 10000 queue with the work task above but allows
     * 8 threads instead of 5.
     */
    ER_INVOICE_TASK("fi.er.invoicetask", TaskPriority.first, 10000, 8, ExtThreadStrategy.BLOCKED),
    /**
     * The trip entries drop to second priority. The checking variant below raises the thread limit
     * from 5 to 8.
     */
    ER_TRIP_TASK("fi.er.triptask", TaskPriority.second, 10000, 5, ExtThreadStrategy.BLOCKED),
    ER_TRIP_CHECKING_TASK("fi.er.tripcheckingtask", TaskPriority.second, 10000, 8, ExtThreadStrategy.BLOCKED),
    /**
     * The report query entry has a 1000 queue, a tenth of the other ER queues, with third priority
     * and 8 threads.
     */
    ER_REPORT_QUERY("fi.er.reportQuery", TaskPriority.third, 1000, 8, ExtThreadStrategy.BLOCKED),
    /**
     * The low-frequency entry keeps the 10000 queue but has third priority.
     */
    ER_LOWFREQUENCYTASK_TASK("fi.er.lowFrequency", TaskPriority.third, 10000, 8, ExtThreadStrategy.BLOCKED),
    /**
     * This is one of only two constants that pass ExtThreadStrategy.DEFAULT; the other is
     * FIBD_IMC_DATA_REBUILD_TASK. Every other entry ends up with BLOCKED, either explicitly or
     * through the four-argument constructor.
     */
    ER_LOG_TASK("fi.er.logtask", TaskPriority.fifth, 10000, 5, ExtThreadStrategy.DEFAULT),


    /**
     * GL (总帐)
     */
    GL_BALANCE_CALCULATED("fi.gl.calculate_balance", TaskPriority.second, 10000, 6, ExtThreadStrategy.BLOCKED),
    /**
     * The account calculation differs from the balance entry above only by its thread limit, 5
     * instead of 6.
     */
    GL_ACCT_CALCULATED("fi.gl.calculate_acct", TaskPriority.second, 10000, 5, ExtThreadStrategy.BLOCKED),
    GL_COMMON_ASYNC_TASK("fi.gl.common_async", TaskPriority.second, 10000, 6, ExtThreadStrategy.BLOCKED),
    GL_PAGE_ASYNC_TASK("fi.gl.page_async", TaskPriority.second, 10000, 4, ExtThreadStrategy.BLOCKED),

    /**
     * This is the widest GL entry, with 8 threads on a 10000 queue at second priority.
     */
    GL_PARELLEL_COMPUTE("fi.gl.paralleling_compute", TaskPriority.second, 10000, 8, ExtThreadStrategy.BLOCKED),
    /**
     * The queue of 5 equals the thread limit of 5, so only as many tasks can wait as can run at
     * once.
     */
    GL_ACCDESIGNATE_PRESET("fi.gl.accdesignate_preset", TaskPriority.third, 5, 5, ExtThreadStrategy.BLOCKED),
    /**
     * The producer and consumer entries below have identical settings, fifth priority, a 10000
     * queue and 2 threads, and omit the strategy, so both get BLOCKED.
     */
    GL_CHECK_VOUCHER_PRODUCER("fi.gl.checkVoucher.producer", TaskPriority.fifth, 10000, 2),
    /**
     * The name "fi.gl.checkVoucher.consumer.main" is a different string from
     * "fi.gl.checkVoucher.consumer", which GL_QUERY_AC_ACCT_BALANCE_ASYN uses further down.
     */
    GL_CHECK_VOUCHER_CONSUMER("fi.gl.checkVoucher.consumer.main", TaskPriority.fifth, 10000, 2),
    GL_CREATE_VOUCHER_ASYN("fi.gl.endingProcess.createVoucher", TaskPriority.second, 10000, 4, ExtThreadStrategy.BLOCKED),
    GL_UPDATE_ENTRY_REDUNDANT_PRODUCER("fi.gl.updateEntryRedundant.producer", TaskPriority.fifth, 10000, 2),
    GL_UPDATE_ENTRY_REDUNDANT_CONSUMER("fi.gl.updateEntryRedundant.consumer", TaskPriority.fifth, 10000, 2),
    /**
     * This entry's name is a prefix of GL_CHECK_VOUCHER_CONSUMER's name, but the strings are not
     * equal. Its settings also differ: second priority and an explicit BLOCKED strategy.
     */
    GL_QUERY_AC_ACCT_BALANCE_ASYN("fi.gl.checkVoucher.consumer", TaskPriority.second, 10000, 2, ExtThreadStrategy.BLOCKED),
    /**
     * The three background-monitor entries are the only ones here at fourth priority besides the
     * OLAP month task. They differ only in name and, for the job executor, 2 threads instead of 4.
     */
    GL_REPORT_EXPORT_ALL_BACKGROUND_MONITOR("fi.gl.report_export_all_background_monitor", TaskPriority.fourth, 10000, 4, ExtThreadStrategy.BLOCKED),
    GL_SUBSIDIARY_REPORT_EXPORT_ALL_BACKGROUND_MONITOR("fi.gl.subsidiary.report_export_all_background_monitor", TaskPriority.fourth, 10000, 4, ExtThreadStrategy.BLOCKED),
    GL_JOB_EXECUTOR_BACKGROUND_MONITOR("fi.gl.job_executor_background_monitor", TaskPriority.fourth, 10000, 2, ExtThreadStrategy.BLOCKED),
    GL_RECIPROCAL_INIT_END_INIT_SERVICE("fi.gl.reciprocalInitEndInitService", TaskPriority.second, 10000, 4, ExtThreadStrategy.BLOCKED),
    GL_ACCOUNT_REF_UNTRANS_BAL("fi.gl.accountref.untransBal", TaskPriority.first, 5000, 3, ExtThreadStrategy.BLOCKED),
    GL_FUTURE_VCH_BATCH_UPDATE("fi.gl.futurevoucher.batchupdate", TaskPriority.third, 5000, 3, ExtThreadStrategy.BLOCKED),
    GL_NOTICE_SEND_EXECUTOR("fi.gl.notice.sendExecutore", TaskPriority.third, 5000, 2, ExtThreadStrategy.BLOCKED),
    GL_ACCCURRENT_SIMULATE_WRITEOFF("fi.gl.accCurrent.simulateWriteOff", TaskPriority.first, 5000, 3, ExtThreadStrategy.BLOCKED),
    GL_TAX_REPORT_DATA_HANDLER("fi.gl.tax.reportDataHandler", TaskPriority.first, 5000, 3, ExtThreadStrategy.BLOCKED),
    GL_BATCH_PROCESS_PRODUCER_CONSUMER("fi.gl.batchProcess.producerConsumer", TaskPriority.second, 5000, 4, ExtThreadStrategy.BLOCKED),
    GL_BALANCE_SHEET_COLLECT_BAL("fi.gl.balanceSheet.collectBal", TaskPriority.first, 5000, 3, ExtThreadStrategy.BLOCKED),
    GL_FINANCIAL_MAIN_INDEX_COLLECTOR("fi.gl.financialMainIndex.collector", TaskPriority.first, 5000, 3, ExtThreadStrategy.BLOCKED),
    GL_INCOME_COLLECT_BAL("fi.gl.income.collector", TaskPriority.first, 5000, 3, ExtThreadStrategy.BLOCKED),
    GL_FDA_TASK_EXECUTOR("fi.gl.fda.taskExecutor", TaskPriority.first, 5000, 3, ExtThreadStrategy.BLOCKED),
    GL_CHECK_POINT_SAVE_VOUCHER("fi.gl.checkPoint.saveVoucher", TaskPriority.third, 5000, 3, ExtThreadStrategy.BLOCKED),
    GL_CHECK_POINT_SAVE_INTERMIT_NO("fi.gl.checkPoint.saveIntermitNo", TaskPriority.third, 5000, 3, ExtThreadStrategy.BLOCKED),
    GL_CLOSE_INIT_UPDATE_BAL("fi.gl.closeInit.updateBal", TaskPriority.first, 5000, 3, ExtThreadStrategy.BLOCKED),
    /**
     * The write-off entry runs at first priority like its neighbours but allows 2 threads instead
     * of 3.
     */
    GL_RECIPROCAL_WRITE_OFF("fi.gl.reciprocal.writeOff", TaskPriority.first, 5000, 2, ExtThreadStrategy.BLOCKED),
    /**
     * Voucher summary calculation is limited to a single thread, so its tasks queue behind one
     * another up to 5000 waiting.
     */
    GL_VOUCHER_SUMMARY_ASYNC_CAL_DATA("fi.gl.voucherSummary.asyncCalData", TaskPriority.third, 5000, 1, ExtThreadStrategy.BLOCKED),
    GL_CASH_FLOW_QUERY_DATA("fi.gl.cashFlow.queryData", TaskPriority.first, 5000, 3, ExtThreadStrategy.BLOCKED),
    GL_ACCOUNT_BALANCE_QUERY_DATA("fi.gl.accountBalance.queryData", TaskPriority.first, 5000, 3, ExtThreadStrategy.BLOCKED),
    GL_UNACCCURRENT_CALCULATED("fi.gl.unacccurrent.calculated", TaskPriority.fifth, 5000, 3, ExtThreadStrategy.BLOCKED),
    /**
     * This entry matches the one above except that its queue literal is 100000, twenty times
     * larger. That value goes through the threshold clamp and may be stored smaller.
     */
    GL_WRITE_UNACCCURRENT_CALCULATED("fi.gl.write.unacccurrent.calculated", TaskPriority.fifth, 100000, 3, ExtThreadStrategy.BLOCKED),

    /**
     * 按摩尔多维数据库模型设计，总账科目余额数据库老数据初始化的时候执行
     * moredb初始化任务
     */
    GL_ACCT_OLAP_INIT_YEAR_TASK("fi.gl.acct.olap.yearInitTask", TaskPriority.third, 5000, 5, ExtThreadStrategy.BLOCKED),
    /**
     * The month init task matches the year task above except for its priority, fourth instead of
     * third.
     */
    GL_ACCT_OLAP_INIT_MONTH_TASK("fi.gl.acct.olap.monthInitTask", TaskPriority.fourth, 5000, 5, ExtThreadStrategy.BLOCKED),

    /**
     * frm
     */
    FRM_PLAN_ENTRY_TASK("fi.frm.planEntry", TaskPriority.first, 100000, 4, ExtThreadStrategy.BLOCKED),
    /**
     * The three FRM entries all use first priority and a 100000 queue, which is subject to the
     * clamp. Only the plan entry allows 4 threads; the other two allow 3.
     */
    FRM_SUMMARY_BIZ("fi.frm.summaryBiz", TaskPriority.first, 100000, 3, ExtThreadStrategy.BLOCKED),
    FRM_DETAIL_TASK("fi.frm.detail", TaskPriority.first, 100000, 3, ExtThreadStrategy.BLOCKED),

    /**
     *消息队列消费任务
     */
    FI_GL_CLOSE_PERIOD_MESSAGE_CONSUMER("fi.gl.closeperiod.mq.consumer", TaskPriority.first, 5000, 2, ExtThreadStrategy.BLOCKED),

    /**
     * BD 服务端根据绑定的校验策略校验业务活动是否存在
     */
    BD_BIZHAPPENUTILS_ISEXISTWRAP("kd.fi.bd.util.BizHappenUtils.isExistWrap", TaskPriority.first, 5000, 4, ExtThreadStrategy.BLOCKED),

    /**
     * bd unify thread 账户健康度批量检查租户任务队列
     */
    FIBD_ACCOUNT_HEALTH_CHECK_TASK("fi.bd.accounthealth.check", TaskPriority.second, 5000, 3, ExtThreadStrategy.BLOCKED),

    /**
     * GL_账龄分析
     */
    GL_RECIPROCAL_AGINGSERVICE("fi.gl.reciprocal.AgingService", TaskPriority.second, 4, 4, ExtThreadStrategy.BLOCKED),

    /**
     * 凭证联查信息获取
     */
    GL_VOUCHER_RELATION_QUERY("fi.gl.voucher.rel.query", TaskPriority.second, 5000, 2, ExtThreadStrategy.BLOCKED),

    /**
     * gl_日志记录
     */
    GL_LOG_BAL_CHANGE_LOG_SAVE("fi.gl.bal.changeLogSave", TaskPriority.second, 1000, 2, ExtThreadStrategy.BLOCKED),
    /**
     * The four log-save entries are identical apart from their names: second priority, a 1000
     * queue, 2 threads and BLOCKED.
     */
    GL_LOG_BAL_SOURCE_LOG_SAVE("fi.gl.bal.sourceLogSave", TaskPriority.second, 1000, 2, ExtThreadStrategy.BLOCKED),
    GL_LOG_CF_CHANGE_LOG_SAVE("fi.gl.cf.changeLogSave", TaskPriority.second, 1000, 2, ExtThreadStrategy.BLOCKED),
    GL_LOG_CF_SOURCE_LOG_SAVE("fi.gl.cf.sourceLogSave", TaskPriority.second, 1000, 2, ExtThreadStrategy.BLOCKED),
    /**
     * polyAPI task
     */
    GL_FORMULA_GET_BALANCE("fi.gl.mservice.formula", TaskPriority.second, 1000, 5, ExtThreadStrategy.BLOCKED),

    /**
     * 降级保护策略
     */
    GL_API_ACCOUNT_BALANCE("fi.gl.webapi.account.api",TaskPriority.third, 1000, 2, ExtThreadStrategy.BLOCKED),
    /**
     * The cash-flow API entry copies the account API entry above: third priority, a 1000 queue and
     * 2 threads.
     */
    GL_API_CASHFLOW_BALANCE("fi.gl.webapi.cashflow.api",TaskPriority.third, 1000, 2, ExtThreadStrategy.BLOCKED),

    /**
     * ap 应付期初凭证生成应付单后，生成档案明细
     */
    FI_AP_INIT_ASSTDETAIL("fi.ap.business.init.finasstdetail", TaskPriority.second, 500, 3, ExtThreadStrategy.BLOCKED),

    /**
     * fi.arapcommon
     */
    FI_ARAP_DATA_CHECKER("kd.fi.arapcommon.check.helper", TaskPriority.second, 500, 8, ExtThreadStrategy.BLOCKED),
    /**
     * The ARAP entries share second priority and a 500 queue. Their thread limits differ: 8 for
     * the checker, 5 for import and rebuild, and 2 for audit.
     */
    FI_ARAP_CUSTOM_IMPORT_API("kd.fi.arapcommon.openapi", TaskPriority.second, 500, 5, ExtThreadStrategy.BLOCKED),
    FI_ARAP_REBUILD_JOURNAL("kd.fi.arapcommon.arap.rebuild", TaskPriority.second, 500, 5, ExtThreadStrategy.BLOCKED),
    FI_ARAP_AUDIT_POOL_TASK("kd.fi.arapcommon.arap.audit", TaskPriority.second, 500, 2, ExtThreadStrategy.BLOCKED),


    /**
     * scheme settle pool task
     */
    FI_SCHEMESETTLE_POOL_TASK("kd.fi.arap.scheme.settle", TaskPriority.third, 10, 8, ExtThreadStrategy.BLOCKED),

    /**
     * rpascheme settle pool task
     */
    FI_RPASCHEMESETTLE_POOL_TASK("kd.fi.arap.rpascheme.settle", TaskPriority.third, 10, 8, ExtThreadStrategy.BLOCKED),

    /**
     * pmgt project report pool task
     */
    PMGT_RPASCHEMESETTLE_POOL_TASK("kd.fi.pmgt.report.prorpt", TaskPriority.third, 16, 3, ExtThreadStrategy.BLOCKED),

    /**
     * pmgt project audit flow update task
     */
    PMGT_PROJECT_AUDIT_TASK("kd.fi.pmgt.auditpro.updateflow", TaskPriority.second, 16, 3, ExtThreadStrategy.BLOCKED),
    /**
     * This semicolon ends the constant list; Java accepts the trailing comma before it. Fields and
     * constructors must come after it.
     */
    ;


    private final String name;

    /**
     * The priority is held as the int taken from TaskPriority.getPriority(), not as the enum, and
     * build() turns it back into a pool Priority.
     */
    private final int priority;

    /**
     * This holds the queue size after clamping, never the raw constructor argument when that
     * argument exceeded the threshold.
     */
    private final int taskQueueMaxSize;

    /**
     * The thread limit is stored exactly as passed; the constructor applies no bound to it.
     */
    private final int maxThreadNum;

    /**
     * The strategy is never null for the constants shown, because entries without one receive
     * BLOCKED from the four-argument constructor.
     */
    private final ExtThreadStrategy extStrategy;


    /**
     * This constructor delegates with BLOCKED, so omitting the strategy has the same result as
     * writing ExtThreadStrategy.BLOCKED.
     */
    TaskType(String name, TaskPriority priority, int taskQueueMaxSize, int maxThreadNum) {
        this(name, priority, taskQueueMaxSize, maxThreadNum, ExtThreadStrategy.BLOCKED);
    }

    TaskType(String name, TaskPriority priority, int taskQueueMaxSize, int maxThreadNum, ExtThreadStrategy extStrategy) {
        this.name = name;
        // The TaskPriority is reduced to its int here once. The only later use is build(), which
        // passes this int to Priority.getByLevel.
        this.priority = priority.getPriority();
        // queue size is capped at the thread pool's threshold
        if (taskQueueMaxSize > ThreadPoolStrategyImpl.THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD) {
            // The comparison is strictly greater, so a size equal to the threshold is kept. For a
            // threshold T, a literal of 100000 larger than T becomes T, while 500 at or below T
            // stays 500.
            taskQueueMaxSize = ThreadPoolStrategyImpl.THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD;
        }
        // The parameter is reassigned above so that this single store covers both the clamped and
        // the unclamped cases.
        this.taskQueueMaxSize = taskQueueMaxSize;
        this.maxThreadNum = maxThreadNum;
        this.extStrategy = extStrategy;
    }

    /**
     * This is the only public accessor; the other getters and build() are package-private. The
     * name is the first argument passed to the pool task type.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the stored int level rather than the TaskPriority constant, since the enum is not
     * kept after construction.
     */
    int getPriority() {
        return priority;
    }

    /**
     * Returns the post-clamp value, so it reports the limit the pool receives, not the literal in
     * the constant.
     */
    int getTaskQueueMaxSize() {
        return taskQueueMaxSize;
    }

    int getMaxThreadNum() {
        return maxThreadNum;
    }

    /**
     * The strategy is exposed only through this getter; build() does not pass it to the pool task
     * type.
     */
    ExtThreadStrategy getExtStrategy() {
        return extStrategy;
    }

    /**
     * Each call creates a new pool TaskType. It passes the name, the priority mapped by level, the
     * NUMBER limit model, then the thread limit and the clamped queue size. Note that this
     * argument order differs from the enum constructor's queue-then-threads order.
     */
    kd.bos.unifiedthreadpool.tasktype.TaskType build() {
        return new kd.bos.unifiedthreadpool.tasktype.TaskType(
                getName(), Priority.getByLevel(getPriority()),
                ThreadLimitedModel.NUMBER, getMaxThreadNum(), getTaskQueueMaxSize());
    }

}
