package com.quanetra.mediahub;

import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {

    private MapUtils() {}

    /** A map of the pairs in order; a pair's value may be null. */
    @SafeVarargs
    public static <K, V> Map<K, V> mapOf(Pair<K, V>... pairs) {
        final Map<K, V> map = new LinkedHashMap<>();
        for (Pair<K, V> pair : pairs) map.put(pair.first, pair.second);
        return map;
    }
}
