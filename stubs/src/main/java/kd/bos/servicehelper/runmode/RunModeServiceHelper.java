// Stand-in for the kd.bos platform: clouds and apps hidden in the current run mode.
package kd.bos.servicehelper.runmode;

import java.util.Map;

public class RunModeServiceHelper {

    public static Map<String, String> getAppBlacklist() {
        throw new UnsupportedOperationException("stand-in: RunModeServiceHelper.getAppBlacklist");
    }

    public static Map<String, String> getCloudBlacklist() {
        throw new UnsupportedOperationException("stand-in: RunModeServiceHelper.getCloudBlacklist");
    }
}
