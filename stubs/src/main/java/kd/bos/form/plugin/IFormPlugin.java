// Stand-in for the host platform: a form plug-in as the host holds it.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
