// Stand-in for the host platform: calls a service of another app by its factory, service name and method.
package kd.bos.service;

public interface DispatchService {
    Object invoke(String factoryName, String serviceName, String methodName, Object... args);
}
