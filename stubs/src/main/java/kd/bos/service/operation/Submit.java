// Stand-in for the host platform: the server-side Submit operation service, the owner a lifecycle facade sees.
package kd.bos.service.operation;

public class Submit {
}
