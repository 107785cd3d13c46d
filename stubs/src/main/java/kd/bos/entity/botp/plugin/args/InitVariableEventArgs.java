// Stand-in for the host platform: the conversion's first event.
package kd.bos.entity.botp.plugin.args;

public class InitVariableEventArgs {
}
