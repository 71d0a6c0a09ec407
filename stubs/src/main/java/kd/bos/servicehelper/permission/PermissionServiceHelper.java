// Stand-in for the kd.bos platform: permission checks of a user.
package kd.bos.servicehelper.permission;

import java.util.List;

public class PermissionServiceHelper {

    public static List<String> getUserBizApps(long userId) {
        throw new UnsupportedOperationException("stand-in: PermissionServiceHelper.getUserBizApps");
    }

    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("stand-in: PermissionServiceHelper.checkPermission");
    }

    public static int checkPermission(long userId, String orgViewType, long orgId, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("stand-in: PermissionServiceHelper.checkPermission");
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("stand-in: PermissionServiceHelper.checkPermission");
    }
}
