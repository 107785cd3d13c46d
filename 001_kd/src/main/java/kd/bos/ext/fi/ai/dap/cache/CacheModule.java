/*
 * Each constant carries the region name that DistributeCache hands to the cache factory, so each
 * constant reads and writes its own region.
 */
package kd.bos.ext.fi.ai.dap.cache;

/**
 * 智能核算的分布式缓存分区
 */
public enum CacheModule {
    /** 生成凭证、子分类账的前端进度 */
    GenerateVoucherTaskProcess("fi-ai-generatevouchertaskprocess"),
    /** ai_sysparam 系统参数 */
    SYS_PARAM("fi-ai-sysparam"),
    /** 设置不生成凭证的单据类型 */
    DAPNTABLEIDS("fi-ai-dapntableids");

    private final String region;

    CacheModule(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }
}
