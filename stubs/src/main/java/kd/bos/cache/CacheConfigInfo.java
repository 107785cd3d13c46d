// Stand-in for the host platform: a local cache's settings (time-out, size), recorded only.
package kd.bos.cache;

public class CacheConfigInfo {
    private int timeout;
    private int maxMemSize;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }

    @Override
    public String toString() {
        return "timeout=" + timeout + ", maxMemSize=" + maxMemSize;
    }
}
