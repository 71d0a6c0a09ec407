// Stand-in for the kd.bos platform: calls a business microservice by cloud, app and name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;
import kd.bos.stub.Services;

public class DispatchServiceHelper {

    /** Calls the public method of that name and arity on the service registered with kd.bos.stub.Services. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = Services.get(cloudId, appId, serviceName);
        if (service == null) {
            throw new KDBizException("no service " + cloudId + "." + appId + "." + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().getMessage());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDBizException("no method " + methodName + " in service " + serviceName);
    }
}
