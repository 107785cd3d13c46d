/*
 * Holds one custom logic from the configuration, and is mutable through plain setters.
 * MmcServiceDataLoadHandlerBuilder fills one bean per configuration entry row. The number, app,
 * class path and ms flag come from that row's atmop. The period, input parameter and data entity
 * come from the row itself.
 */
package kd.bos.ext.mmc.operation.bizrule;

import java.util.List;

/**
 * 自定义逻辑配置：编码、所属应用、插件类路径、是否微服务、执行时机、入参
 */
public class MmcServiceBean {

    /**
     * The atmop's number, used in the missing-parameter error message.
     */
    private String number;

    /**
     * App number, used both as the dispatch target and to look up its cloud.
     */
    private String appId;

    /**
     * Class path of the plug-in, which is also the service name in a micro-service call.
     */
    private String classPath;

    /**
     * The atmop's isms flag.
     */
    private boolean ms;

    /**
     * Execution period, copied as text from the configuration row.
     */
    private String period;

    private String inparam;

    private String dataEntityNum;

    private String dataEntityId;

    /**
     * Input fields from the atmop's paramentry. The loader always sets this list, possibly empty.
     */
    private List<MmcServiceFieldBean> fields;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getClassPath() {
        return classPath;
    }

    public void setClassPath(String classPath) {
        this.classPath = classPath;
    }

    public boolean isMs() {
        return ms;
    }

    public void setMs(boolean ms) {
        this.ms = ms;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getInparam() {
        return inparam;
    }

    public void setInparam(String inparam) {
        this.inparam = inparam;
    }

    public String getDataEntityNum() {
        return dataEntityNum;
    }

    public void setDataEntityNum(String dataEntityNum) {
        this.dataEntityNum = dataEntityNum;
    }

    public String getDataEntityId() {
        return dataEntityId;
    }

    public void setDataEntityId(String dataEntityId) {
        this.dataEntityId = dataEntityId;
    }

    public List<MmcServiceFieldBean> getFields() {
        return fields;
    }

    public void setFields(List<MmcServiceFieldBean> fields) {
        this.fields = fields;
    }
}
