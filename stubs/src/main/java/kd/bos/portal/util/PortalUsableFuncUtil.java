// Stand-in for the kd.bos platform: the apps of the app center a user may use.
package kd.bos.portal.util;

import com.alibaba.fastjson.JSONArray;

import kd.bos.logging.Log;
import kd.bos.portal.model.AppSchemeType;

public class PortalUsableFuncUtil {

    private final Log logger;

    public PortalUsableFuncUtil(Log logger) {
        this.logger = logger;
    }

    public JSONArray getAllAppsInSystem() {
        throw new UnsupportedOperationException("stand-in: PortalUsableFuncUtil.getAllAppsInSystem");
    }

    public JSONArray getFilterBySchemeApps(JSONArray allApps, long userId, AppSchemeType schemeType) {
        throw new UnsupportedOperationException("stand-in: PortalUsableFuncUtil.getFilterBySchemeApps");
    }

    public JSONArray getAppsAfterFilter(JSONArray allApps, long userId) {
        throw new UnsupportedOperationException("stand-in: PortalUsableFuncUtil.getAppsAfterFilter");
    }
}
