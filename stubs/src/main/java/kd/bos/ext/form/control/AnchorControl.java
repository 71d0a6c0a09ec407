// Stand-in for the kd.bos platform: an anchor bar with items pointing at containers.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

public class AnchorControl extends Control {
    private final List<AnchorItems> items = new ArrayList<>();

    public void setHighlight(boolean highlight) {
    }

    public void addItems(List<AnchorItems> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    public List<AnchorItems> getItems() {
        return items;
    }
}
