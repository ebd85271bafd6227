package kd.bos.portal.util;

import java.util.List;

/**
 * The portal's JSON helper: hands on to the platform's serialization utility, so both write and read
 * JSON the same way.
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, type);
    }

    @SuppressWarnings("rawtypes")
    public static <T> List fromJsonStringToList(String json, Class<T> type) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonStringToList(json, type);
    }
}
