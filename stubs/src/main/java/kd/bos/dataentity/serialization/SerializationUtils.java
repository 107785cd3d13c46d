// Stand-in for the host platform: JSON (de)serialization, handing on to fastjson.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
        return (List<T>) JSON.parseArray(json, type);
    }

    /** A plain list holds whole numbers as Long, as the host's ids are. */
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (type == List.class) {
            try {
                return new com.fasterxml.jackson.databind.ObjectMapper()
                        .enable(com.fasterxml.jackson.databind.DeserializationFeature.USE_LONG_FOR_INTS).readValue(json, type);
            } catch (java.io.IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return JSON.parseObject(json, type);
    }
}
