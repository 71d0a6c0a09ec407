// Stand-in for the kd.bos platform: permission checks of a user against the grants stored as perm_grant rows.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** A grant row: user, app, entity (form), permission item, and an org (none: every org). */
public class PermissionServiceHelper {

    public static List<String> getUserBizApps(long userId) {
        List<String> apps = new ArrayList<>();
        for (DynamicObject grant : QueryServiceHelper.query("perm_grant", "app", new QFilter("user", "=", userId).toArray())) {
            if (!apps.contains(grant.getString("app"))) {
                apps.add(grant.getString("app"));
            }
        }
        return apps;
    }

    /** Org-scoped check: 1 when granted for that org (or for every org), else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        QFilter org = new QFilter("org", "=", orgId).or("org", "=", null);
        return QueryServiceHelper.exists("perm_grant", grant(userId, appId, entityNum, permItemId).and(org).toArray()) ? 1 : 0;
    }

    public static int checkPermission(long userId, String orgViewType, long orgId, String appId, String entityNum, String permItemId) {
        return checkPermission(userId, orgId, appId, entityNum, permItemId);
    }

    /** Unscoped check: granted for any org. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return QueryServiceHelper.exists("perm_grant", grant(userId, appId, entityNum, permItemId).toArray());
    }

    private static QFilter grant(long userId, String appId, String entityNum, String permItemId) {
        return new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entityNum)
                .and("permitem", "=", permItemId);
    }
}
