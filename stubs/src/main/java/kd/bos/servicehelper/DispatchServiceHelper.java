/*
 * Stand-in for the host platform's service dispatch: creates once the service class named after
 * the cloud, app and service (kd.<cloud>.<app>.<service>) and calls its method found by name and
 * argument count.
 */
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) throws Exception {
        String className = "kd." + cloudId + "." + appId + "." + serviceName;
        Object service;
        synchronized (SERVICES) {
            service = SERVICES.get(className);
            if (service == null) {
                service = Class.forName(className).getDeclaredConstructor().newInstance();
                SERVICES.put(className, service);
            }
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                return method.invoke(service, params);
            }
        }
        throw new NoSuchMethodException(className + "." + methodName);
    }
}
