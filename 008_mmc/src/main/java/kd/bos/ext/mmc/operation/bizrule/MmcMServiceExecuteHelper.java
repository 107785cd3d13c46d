/*
 * Runs a micro-service custom logic. MmcServiceOptionHelper builds the input map from the operate
 * option and the bean. DispatchServiceHelper calls the bean's app on that app's cloud, using the
 * class path as the service name and execute as the method. The returned map is written back into
 * the option.
 */
package kd.bos.ext.mmc.operation.bizrule;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 微服务类自定义逻辑的执行：按配置生成入参，调用自定义逻辑所属应用的服务（类路径即服务名），结果放回操作配置
 */
public class MmcMServiceExecuteHelper {

    private MmcMServiceExecuteHelper() {
    }

    @SuppressWarnings("unchecked")
    public static void execMs(String nowApp, MmcServiceBean bean, OperateOption option) {
        Map<String, String> param = MmcServiceOptionHelper.genParam(option, bean);
        // A null input map is treated as a missing required parameter, and the operation stops
        // with the bean's number in the message.
        if (param == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("自定义逻辑：“%1$s”缺少必填参数。",
                    "MmcMServiceExecuteHelper_0", "bos-ext-mmc"), bean.getNumber()));
        }
        // MmcServicePluginProxyAddr.cloud looks up the cloud by app number and returns null when
        // no app matches.
        Object result = DispatchServiceHelper.invokeBizService(MmcServicePluginProxyAddr.cloud(bean.getAppId()),
                bean.getAppId(), bean.getClassPath(), "execute", param);
        MmcServiceOptionHelper.resultInOption(option, (Map<String, Object>) result);
    }
}
