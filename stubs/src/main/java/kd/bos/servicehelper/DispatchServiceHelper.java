// Stand-in for the kd.bos platform: calls a business microservice by cloud, app and name.
package kd.bos.servicehelper;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        throw new UnsupportedOperationException("stand-in: DispatchServiceHelper.invokeBizService");
    }
}
