package kd.bos.ext.hr.es.api.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.standin.EsMemoryStorage;

/**
 * Gives the index storage of a cloud ("hr"), one per name.
 */
public class EsStorageFactory {

    private static final Map<String, EsStorage> STORAGES = new ConcurrentHashMap<>();

    public static EsStorage getStorage(String name) {
        return STORAGES.computeIfAbsent(name, EsMemoryStorage::new);
    }
}
