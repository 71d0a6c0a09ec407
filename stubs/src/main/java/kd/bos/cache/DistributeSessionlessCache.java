// Stand-in for the kd.bos platform: distributed cache, kept as in-memory maps.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Map<String, String>> entries = new ConcurrentHashMap<>();

    public String get(String type, String key) {
        Map<String, String> values = entries.get(type);
        return values == null ? null : values.get(key);
    }

    public void put(String type, String key, String value) {
        entries.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, value);
    }
}
