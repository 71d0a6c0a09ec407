// Stand-in for the kd.bos platform: text with values per language.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString {
    /**
     * Fixed to zh_CN in this stub; the platform takes the current user's language.
     */
    private static final String LANG = "zh_CN";
    private final Map<String, String> values = new LinkedHashMap<>();

    private LocaleString() {
    }

    public LocaleString(String value) {
        values.put(LANG, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString text = new LocaleString();
        text.values.putAll(map);
        return text;
    }

    public String getLocaleValue() {
        String value = values.get(LANG);
        if (value == null && !values.isEmpty()) {
            value = values.values().iterator().next();
        }
        return value;
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
