// Stand-in for the host platform: the first event of an operation plug-in, before the data is loaded.
package kd.bos.entity.plugin.args;

public class InitOperationArgs {
}
