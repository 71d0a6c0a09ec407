// Stand-in for the kd.bos platform: a card entry, with per-row child visibility and custom properties.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.stub.FormView;

public class CardEntry extends EntryGrid {
    private final Map<Integer, Map<String, Boolean>> childVisible = new HashMap<>();
    private final Map<Integer, Map<String, Object>> customProperties = new HashMap<>();

    @Override
    public void selectRows(int[] rows, int focusRow) {
        super.selectRows(rows, focusRow);
        bindSelection();
    }

    @Override
    public void selectRows(int row, boolean clearSelection) {
        super.selectRows(row, clearSelection);
        bindSelection();
    }

    private void bindSelection() {
        if (getView() instanceof FormView) {
            ((FormView) getView()).bindSelection(getKey(), getSelectRows());
        }
    }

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

    /** Keeps each row's state with its row after rows are deleted or moved: order holds the old index of each row now. */
    public void reorder(List<Integer> order) {
        remap(childVisible, order);
        remap(customProperties, order);
    }

    private static <V> void remap(Map<Integer, V> state, List<Integer> order) {
        Map<Integer, V> old = new HashMap<>(state);
        state.clear();
        for (int i = 0; i < order.size(); i++) {
            if (old.containsKey(order.get(i))) {
                state.put(i, old.get(order.get(i)));
            }
        }
    }
}
