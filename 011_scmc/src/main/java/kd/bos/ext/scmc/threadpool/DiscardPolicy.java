/*
 * Rejection policy whose empty handler drops the rejected runnable without any error.
 */
package kd.bos.ext.scmc.threadpool;

/**
 * Discard 处理该去任务为空方法，即丢弃
 *
 */
class DiscardPolicy implements SCMCRejectedPolicy {

    public void executeRejected(Runnable task, SCMCRejectedException e) {
    }
}
