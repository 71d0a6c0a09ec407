// Stand-in for the kd.bos platform: clouds and apps hidden in the current run mode.
package kd.bos.servicehelper.runmode;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RunModeServiceHelper {

    /** Hidden apps (id → number), from the stored blacklist rows of kind "app". */
    public static Map<String, String> getAppBlacklist() {
        return blacklist("app");
    }

    /** Hidden clouds (id → number), from the stored blacklist rows of kind "cloud". */
    public static Map<String, String> getCloudBlacklist() {
        return blacklist("cloud");
    }

    private static Map<String, String> blacklist(String kind) {
        Map<String, String> result = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_runmode_blacklist", "target,targetnumber",
                new QFilter("kind", "=", kind).toArray())) {
            result.put(row.getString("target"), row.getString("targetnumber"));
        }
        return result;
    }
}
