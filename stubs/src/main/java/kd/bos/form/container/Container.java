// Stand-in for the kd.bos platform: a container whose child controls can be added and deleted at run time.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.stub.FormView;

public class Container extends Control {
    private String backgroundImg;
    private final List<Map<String, Object>> addedControls = new ArrayList<>();
    private final List<String> deletedKeys = new ArrayList<>();

    public String getBackgroundImg() {
        return backgroundImg;
    }

    public void setBackgroundImg(String backgroundImg) {
        this.backgroundImg = backgroundImg;
    }

    public void addControls(List<Map<String, Object>> controls) {
        addedControls.addAll(controls);
    }

    public void deleteControls(String... keys) {
        List<String> keyList = Arrays.asList(keys);
        deletedKeys.addAll(keyList);
        List<String> nested = new ArrayList<>(keyList);
        addedControls.stream().filter(control -> keyList.contains(control.get("key"))).forEach(control -> collect(control, nested));
        addedControls.removeIf(control -> keyList.contains(control.get("key")));
        if (getView() instanceof FormView) {
            ((FormView) getView()).removeChildrenIn(nested);
        }
    }

    @SuppressWarnings("unchecked")
    private static void collect(Map<String, Object> control, List<String> keys) {
        keys.add((String) control.get("key"));
        for (Object item : (List<Object>) control.getOrDefault("items", List.of())) {
            collect((Map<String, Object>) item, keys);
        }
    }

    public List<Map<String, Object>> getAddedControls() {
        return addedControls;
    }

    public List<String> getDeletedKeys() {
        return deletedKeys;
    }
}
