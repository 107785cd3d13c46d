// Stand-in for the host platform: the platform's own services; the metadata service answers from the scenario's types and query entities.
package kd.bos.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.QueryEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.service.metadata.MetadataService;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == MetadataService.class) {
            return (T) (MetadataService) number -> {
                MainEntityType t = EntityMetadataCache.getDataEntityType(number);
                String main = t instanceof QueryEntityType ? ((QueryEntityType) t).getEntityName() : t.getName();
                return new JSONObject().fluentPut("Number", number).fluentPut("EntityName", main).toJSONString();
            };
        }
        if (type == kd.bos.log.api.ILogService.class) {
            return (T) (kd.bos.log.api.ILogService) logs -> logs.forEach(l -> kd.bos.standin.Journal.add("log", String.valueOf(l)));
        }
        // This stub serves only the metadata and log services; asking for any other service type
        // throws IllegalArgumentException.
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
