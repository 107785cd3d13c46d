// Stand-in for the host platform: the parameter of an operation as its editor returns it.
package kd.bos.metadata.entity.operation;

public class OperationParameter {
}
