package kd.bos.ext.fi.servicehelper;

/**
 * The services of this part that other apps reach through their dispatch service, handed out by name.
 */
public class ServiceFactory {

    public static Object getService(String serviceName) {
        if ("DapWriteBackService".equals(serviceName)) {
            return new DapWriteBackService();
        }
        throw new IllegalArgumentException("no service " + serviceName);
    }
}
