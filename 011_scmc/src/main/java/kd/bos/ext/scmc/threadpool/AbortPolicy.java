package kd.bos.ext.scmc.threadpool;

/**
 * Abort 丢弃 并抛异常
 *
 */
class AbortPolicy implements SCMCRejectedPolicy {

}
