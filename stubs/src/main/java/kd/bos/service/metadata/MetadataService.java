// Stand-in for the host platform: the metadata service (an entity's stored metadata as JSON).
package kd.bos.service.metadata;

public interface MetadataService {
    String loadEntityMeta(String number);
}
