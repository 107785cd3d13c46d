// Stand-in for the host platform: names the plug-in and action id that get a child form's returned data.
package kd.bos.form;

public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) { this.plugin = plugin; this.actionId = actionId; }
    public Object getPlugin() { return plugin; }
    public String getActionId() { return actionId; }
}
