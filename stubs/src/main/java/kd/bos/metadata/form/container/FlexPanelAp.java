// Stand-in for the kd.bos platform: design of a flex panel, turned into a control description to add at run time.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;

public class FlexPanelAp {
    private String key;
    private boolean collapsible;
    private int shrink;
    private int grow;
    private String radius;
    private LocaleString width;
    private LocaleString height;
    private Style style;
    private String direction;
    private boolean wrap;
    private String overflow;
    private final List<FlexPanelAp> items = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public void setOverflow(String overflow) {
        this.overflow = overflow;
    }

    public List<FlexPanelAp> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", getClass().getSimpleName());
        control.put("key", key);
        control.put("collapsible", collapsible);
        control.put("shrink", shrink);
        control.put("grow", grow);
        control.put("radius", radius);
        control.put("width", width);
        control.put("height", height);
        control.put("style", style);
        control.put("direction", direction);
        control.put("wrap", wrap);
        control.put("overflow", overflow);
        List<Map<String, Object>> children = new ArrayList<>();
        for (FlexPanelAp item : items) {
            children.add(item.createControl());
        }
        control.put("items", children);
        return control;
    }
}
