/*
 * Stand-in for the host platform's call into another app's service: the service name is taken as a
 * class name, and its public method of that name runs on a new instance with the given params.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        try {
            Class<?> type = Class.forName(serviceName);
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(type.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new KDException("no method " + methodName + " in " + serviceName);
        } catch (InvocationTargetException e) {
            throw new KDException(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            throw new KDException(e.toString());
        }
    }
}
