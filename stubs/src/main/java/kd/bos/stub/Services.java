// Stand-in for the kd.bos platform: the registry of business microservices by cloud, app and service name.
package kd.bos.stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Services {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private Services() {
    }

    public static void register(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(cloudId + "." + appId + "." + serviceName, service);
    }

    public static Object get(String cloudId, String appId, String serviceName) {
        return SERVICES.get(cloudId + "." + appId + "." + serviceName);
    }
}
