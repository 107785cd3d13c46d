// Stand-in for the host platform: marks the type of an entry's rows.
package kd.bos.dataentity.metadata;

public interface IEntryType extends IDataEntityType {
}
