// Stand-in for the host platform: fired before the conversion groups source rows into target bills.
package kd.bos.entity.botp.plugin.args;

public class BeforeBuildGroupModeEventArgs {
}
