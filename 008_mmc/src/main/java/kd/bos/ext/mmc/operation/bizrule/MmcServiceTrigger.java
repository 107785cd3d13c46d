/*
 * Decides how one configured service bean receives the lifecycle events of an operation. The
 * constructor runs initTrigger. For a bean not marked Ms, initTrigger merges the bean into the
 * option, creates a new plugin from the bean's class path and gives it the entity type, metadata,
 * option and progress. trigger acts only when the bean's period matches the event, is ALL, or is
 * blank. It then dispatches to the local plugin, else to the proxy, else runs the bean through
 * MmcMServiceExecuteHelper.execMs. initOpResult reaches only the local plugin.
 */
package kd.bos.ext.mmc.operation.bizrule;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperateProgress;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.IOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
* @Description 检查插件触发器（本应用，和其它应用检查插件触发）
 */
public class MmcServiceTrigger implements IMmcServiceTrigger {
    // 当前应用
    private String nowApp;
    // 当前服务配置
    private MmcServiceBean bean;
    // 运行的服务选项
    private OperateOption option;
    // 参数，运行的时候不用，但创建本地服务的时候需要
    private OperateProgress operateProgress;
    // 参数，运行的时候不用，但创建本地服务的时候需要
    private Map<String, Object> operateMeta;
    // 参数，运行的时候不用，但创建本地服务的时候需要
    private MainEntityType billEntityType;
    // 创建好的用于初始化操作(本地服务)
    private IOperationServicePlugIn plugin;
    // 本地远程代理(代理服务，远程本地服务)
    private IMmcServicePluginProxy proxy;

    private static final Log logger = LogFactory.getLog(MmcServiceTrigger.class);

    public MmcServiceTrigger(String nowApp, MmcServiceBean bean, OperateOption option, OperateProgress operateProgress,
        Map<String, Object> operateMeta, MainEntityType billEntityType) {
        this.nowApp = nowApp;
        this.bean = bean;
        this.option = option;
        this.operateProgress = operateProgress;
        this.operateMeta = operateMeta;
        this.billEntityType = billEntityType;
        this.initTrigger();
    }

    /**
     * Only a locally created plugin can initialise the operation result; for Ms beans this call
     * just logs.
     */
    public void initOpResult(OperationResult result) {
        if (this.plugin == null) {
            logger.info("plugin is null");
        } else {
            this.plugin.initializeOperationResult(result);
        }
    }

    private void initTrigger() {
        logger.info(String.format("nowApp:%s,bean.getAppID:%s,bean.isMs:%s,bean.getClassPath:%s", this.nowApp,
            this.bean.getAppId(), this.bean.isMs(), this.bean.getClassPath()));
        // Ms beans skip local setup, so plugin stays null and trigger takes the proxy or execMs
        // branch instead.
        if (!this.bean.isMs()) {
            // The merge runs before setContext so that the plugin receives the option already
            // combined with the bean's settings.
            MmcServiceOptionHelper.mergeOption(this.option, this.bean);
            IMmcServiceWorkerHolder holder = MmcServiceWorkerHolder.getInstance();
            // The holder builds a new instance on every call, so each trigger owns its own plugin
            // and its own context.
            this.plugin = holder.get(this.bean.getClassPath());
            this.plugin.setContext(this.billEntityType, this.operateMeta, this.option);
            this.plugin.setOperateProgress(this.operateProgress);
        }
    }

    public void trigger(MmcServiceExecutePeriod period, Object args) {
        // For example, a bean with a blank period runs on every trigger call, while a bean whose
        // period equals BEFOREEXECUTE's value runs only on that event.
        if (period.getValue().equals(this.bean.getPeriod())
            || MmcServiceExecutePeriod.ALL.equalsValue(this.bean.getPeriod())
            || StringUtils.isBlank(this.bean.getPeriod())) {
            if (this.plugin != null) {
                this.runPlugin(this.plugin, period, args);
            } else if (this.proxy != null) {
                this.runPlugin(this.proxy, period, args);
            } else {
                // execMs receives neither the period nor the args, so it runs once for each
                // trigger call that passes the period check.
                MmcMServiceExecuteHelper.execMs(this.nowApp, this.bean, this.option);
            }
        }
    }

    /**
     * Casts the args to the event type of the period, so args of the wrong type raise
     * ClassCastException. A period with no case here, such as ALL, does nothing.
     */
    private void runPlugin(IOperationServicePlugIn worker, MmcServiceExecutePeriod period, Object e) {
        switch (period) {
            case ONPREPARE:
                worker.onPreparePropertys((PreparePropertysEventArgs)e);
                break;
            case ONADDVALIDATORS:
                worker.onAddValidators((AddValidatorsEventArgs)e);
                break;
            case BEFOREEXECUTE:
                worker.beforeExecuteOperationTransaction((BeforeOperationArgs)e);
                break;
            case BEGINOPERATION:
                worker.beginOperationTransaction((BeginOperationTransactionArgs)e);
                break;
            case ENDOPERATION:
                worker.endOperationTransaction((EndOperationTransactionArgs)e);
                break;
            case ROLLBACK:
                worker.rollbackOperation((RollbackOperationArgs)e);
                break;
            case AFTEREXECUTE:
                worker.afterExecuteOperationTransaction((AfterOperationArgs)e);
                break;
        }
    }
}
