/*
 * Wraps one shared, preconfigured Jackson ObjectMapper in a singleton, and the static helpers
 * delegate to it. Jackson read and write errors surface as IllegalArgumentException carrying
 * Jackson's message.
 */
package kd.bos.ext.fi.ai.v2.fah;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 会计事件库的 JSON 序列化：整数读回为 Long
 */
public class FahSerializeHelper {

    private static final FahSerializeHelper INSTANCE = new FahSerializeHelper();

    /**
     * Integers read into untyped targets such as a Map come back as Long, not Integer, so {"n":1}
     * gives 1L; unknown JSON properties are skipped instead of failing the read.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.USE_LONG_FOR_INTS, true)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static FahSerializeHelper getInstance() {
        return INSTANCE;
    }

    public <T> T parse(String json, Class<T> type) {
        // Null and empty input give null without calling Jackson.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return mapper.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public String toJSONString(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return INSTANCE.parse(json, type);
    }

    public static String toJsonString(Object value) {
        return INSTANCE.toJSONString(value);
    }
}
