/*
 * A prefix keeps keys of different kinds apart in LocalCacheKey equality.
 */
package kd.bos.ext.fi.ai.dap.cache;

/**
 * 本地缓存键的前缀
 */
public enum CacheKeyPrefix {
    ACCOUNT_BOOK_VERSION, USER, VCHTEMPALTE, BILLTYPE
}
