// Stand-in for the host platform: the fields an operation's plug-in asks to have loaded (the same event under the package some plug-ins import).
package kd.bos.entity.plugin.args;

public class PreparePropertysEventArgs extends kd.bos.entity.plugin.PreparePropertysEventArgs {
}
