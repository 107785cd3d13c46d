// Stand-in for the host platform: an operation's progress display, handed to plug-ins.
package kd.bos.entity.operate;

public class OperateProgress {
}
