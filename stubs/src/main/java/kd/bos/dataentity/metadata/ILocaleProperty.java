// Stand-in for the host platform: a property holding a text per language.
package kd.bos.dataentity.metadata;

public interface ILocaleProperty extends IDataEntityProperty {
}
