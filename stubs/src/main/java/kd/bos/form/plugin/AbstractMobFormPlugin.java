// Stand-in for the host platform: base of mobile form plug-ins (the same events as a form plug-in).
package kd.bos.form.plugin;

public class AbstractMobFormPlugin extends AbstractFormPlugin {
}
