package kd.bos.data.collect.service;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表工具
 */
public final class ListUtils {

    private ListUtils() {
    }

    /** A copy of count elements from start (fewer at the list's end). */
    public static <T> List<T> copyList(List<T> list, int start, int count) {
        return new ArrayList<>(list.subList(Math.min(start, list.size()), Math.min(start + Math.max(count, 0), list.size())));
    }
}
