package kd.bos.ext.mmc.operation.bizrule;

import java.util.List;

/**
 * 自定义逻辑配置的读取
 */
public interface IMmcServiceDataLoadHandler {

    /** 单据所属应用 */
    String loadAppid(String billid);

    /** 单据某操作上的自定义逻辑 */
    List<MmcServiceBean> loadWorkerBean(String billid, String opnum);
}
