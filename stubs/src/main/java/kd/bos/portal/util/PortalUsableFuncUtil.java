// Stand-in for the kd.bos platform: the apps of the app center a user may use.
package kd.bos.portal.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.model.AppSchemeType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Apps come as groups by cloud: [{id, name, iscloud: true}, {id, number, name, opentype}, ...]. */
public class PortalUsableFuncUtil {

    public PortalUsableFuncUtil(Log logger) {
    }

    /** The stored apps grouped by their cloud, clouds and apps by number; apps without a cloud are not in the app center. */
    public JSONArray getAllAppsInSystem() {
        Map<String, JSONArray> groups = new HashMap<>();
        JSONArray all = new JSONArray();
        for (DynamicObject cloud : QueryServiceHelper.query("bos_devportal_bizcloud", "id, name", null, "number")) {
            JSONArray group = new JSONArray();
            group.add(new JSONObject(Map.of("id", cloud.getString("id"), "name", cloud.getString("name"), "iscloud", true)));
            groups.put(cloud.getString("id"), group);
            all.add(group);
        }
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id, number, name, bizcloud", null, "number")) {
            JSONArray group = groups.get(app.getString("bizcloud"));
            if (group != null) {
                group.add(new JSONObject(Map.of("id", app.getString("id"), "number", app.getString("number"),
                        "name", app.getString("name"), "opentype", "")));
            }
        }
        all.removeIf(group -> ((JSONArray) group).size() == 1);
        return all;
    }

    /** The apps in the user's own order (bos_portal_appscheme rows by seq); apps and clouds not in it follow in system order. */
    public JSONArray getFilterBySchemeApps(JSONArray allApps, long userId, AppSchemeType schemeType) {
        Map<String, Integer> seq = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_portal_appscheme", "app, seq", new QFilter("user", "=", userId).toArray())) {
            seq.put(row.getString("app"), row.getInt("seq"));
        }
        JSONArray copy = JSON.parseArray(allApps.toJSONString());
        Comparator<Object> byApp = Comparator.comparingInt(entry -> rank(seq, (JSONObject) entry, Integer.MIN_VALUE));
        copy.forEach(group -> ((JSONArray) group).sort(byApp));
        copy.sort(Comparator.comparingInt(group -> ((JSONArray) group).stream()
                .mapToInt(entry -> rank(seq, (JSONObject) entry, Integer.MAX_VALUE)).min().orElse(Integer.MAX_VALUE)));
        return copy;
    }

    private static int rank(Map<String, Integer> seq, JSONObject entry, int cloudRank) {
        return entry.get("iscloud") != null ? cloudRank : seq.getOrDefault(entry.getString("id"), Integer.MAX_VALUE);
    }

    /** The apps the user may use: those the user holds any grant in; clouds left without apps are dropped. */
    public JSONArray getAppsAfterFilter(JSONArray allApps, long userId) {
        List<String> granted = PermissionServiceHelper.getUserBizApps(userId);
        JSONArray copy = JSON.parseArray(allApps.toJSONString());
        copy.forEach(group -> ((JSONArray) group).removeIf(entry -> ((JSONObject) entry).get("iscloud") == null
                && !granted.contains(((JSONObject) entry).getString("id"))));
        copy.removeIf(group -> ((JSONArray) group).size() == 1);
        return copy;
    }
}
