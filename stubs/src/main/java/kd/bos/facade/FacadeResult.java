// Stand-in for the host platform: the result a lifecycle facade hands back to the operation.
package kd.bos.facade;

public class FacadeResult {
}
