// Stand-in for the host platform: base of eventual-consistency branch services; here it only names a logger.
package kd.bos.kdtx.sdk.ext.provider;

public abstract class BaseECService {
}
