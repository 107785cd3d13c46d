/*
 * Forwards each operation-plugin lifecycle event to a business service of another application
 * through DispatchServiceHelper. The target cloud, service and method come from
 * MmcServicePluginProxyAddr, looked up by the bean's app id. Each call passes the plugin class
 * path, the period value, the operation metadata, the entity type, the progress, the current
 * option and the event args. The option that comes back replaces the stored one, so getOption must
 * be read after the events to see changes made remotely.
 */
package kd.bos.ext.mmc.operation.bizrule;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperateProgress;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Description 检查插件代理：用于执行非本应用的检查插件
 */
public class MmcServicePluginProxy implements IMmcServicePluginProxy {
    // 操作元数据，只用于代理服务
    private Map<String, Object> operateMeta;
    // 实体元数据
    private MainEntityType billEntityType;
    // 操作进度信息
    private OperateProgress operateProgress;
    // 操作参数
    private OperateOption option;
    // 运行描述
    private MmcServiceBean bean;

    public MmcServicePluginProxy(MmcServiceBean bean, OperateOption option, OperateProgress operateProgress,
        Map<String, Object> operateMeta, MainEntityType billEntityType) {
        this.operateMeta = operateMeta;
        this.billEntityType = billEntityType;
        this.operateProgress = operateProgress;
        this.option = option;
        this.bean = bean;
    }

    private void normRun(MmcServiceExecutePeriod period, Object args) {
        String appid = bean.getAppId();
        // Throws KDBizException when the bean has no app id or MmcServicePluginProxyAddr returns a
        // blank cloud for it, so an event with no route fails instead of being dropped.
        if (appid == null || StringUtils.isBlank(appid) || StringUtils.isBlank(MmcServicePluginProxyAddr.cloud(appid))) {
            String msg = String.format(
                ResManager.loadKDString("无法找到当前应用：“%1$s”的执行代理。", "MmcServicePluginProxy_0", "bos-ext-mmc", new Object[0]),
                appid);
            throw new KDBizException(msg);
        }
        // The receiving method gets the arguments in this order: class path, period value,
        // metadata, entity type, progress, option, args. Its return value is cast to OperateOption
        // and becomes the option for the next event.
        this.option = (OperateOption)DispatchServiceHelper.invokeBizService(MmcServicePluginProxyAddr.cloud(appid),
            appid, MmcServicePluginProxyAddr.service(appid), MmcServicePluginProxyAddr.method(appid),
            new Object[] {this.bean.getClassPath(), period.getValue(), this.operateMeta, this.billEntityType,
                this.operateProgress, this.option, args});
    }

    /**
     * Each lifecycle method only tags the event with its MmcServiceExecutePeriod and hands it to
     * normRun.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        normRun(MmcServiceExecutePeriod.ONPREPARE, e);
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        normRun(MmcServiceExecutePeriod.ONADDVALIDATORS, e);
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        normRun(MmcServiceExecutePeriod.BEFOREEXECUTE, e);
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        normRun(MmcServiceExecutePeriod.BEGINOPERATION, e);
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        normRun(MmcServiceExecutePeriod.ENDOPERATION, e);
    }

    public void rollbackOperation(RollbackOperationArgs e) {
        normRun(MmcServiceExecutePeriod.ROLLBACK, e);
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        normRun(MmcServiceExecutePeriod.AFTEREXECUTE, e);
    }

    /**
     * Before any event this is the constructor's option; afterwards it is whatever the latest
     * remote call returned.
     */
    public OperateOption getOption() {
        return this.option;
    }
}
