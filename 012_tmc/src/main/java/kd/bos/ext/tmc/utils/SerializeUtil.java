/*
 * Parses a JSON string into an instance of the given class with fastjson.
 */
package kd.bos.ext.tmc.utils;

import com.alibaba.fastjson.JSON;

/**
 * JSON to bean.
 */
public class SerializeUtil {
    public static <T> T deserialize(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
