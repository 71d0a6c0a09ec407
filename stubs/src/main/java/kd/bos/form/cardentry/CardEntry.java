// Stand-in for the kd.bos platform: a card entry, with per-row child visibility and custom properties.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private final Map<Integer, Map<String, Boolean>> childVisible = new HashMap<>();
    private final Map<Integer, Map<String, Object>> customProperties = new HashMap<>();

    public void setChildVisible(boolean visible, int row, String... keys) {
        Map<String, Boolean> rowVisible = childVisible.computeIfAbsent(row, r -> new HashMap<>());
        for (String key : keys) {
            rowVisible.put(key, visible);
        }
    }

    public Map<Integer, Map<String, Boolean>> getChildVisible() {
        return childVisible;
    }

    public void setCustomProperties(String key, int row, Map<String, Object> properties) {
        customProperties.computeIfAbsent(row, r -> new HashMap<>()).putAll(properties);
    }

    public Map<Integer, Map<String, Object>> getCustomProperties() {
        return customProperties;
    }
}
