// Stand-in for the kd.bos platform: an item of an anchor control.
package kd.bos.entity;

import java.util.List;

public class AnchorItems {
    private final String key;
    private final String text;
    private final List<AnchorItems> items;

    public AnchorItems(String key, String text, List<AnchorItems> items) {
        this.key = key;
        this.text = text;
        this.items = items;
    }

    public String getKey() {
        return key;
    }

    public String getText() {
        return text;
    }

    public List<AnchorItems> getItems() {
        return items;
    }
}
