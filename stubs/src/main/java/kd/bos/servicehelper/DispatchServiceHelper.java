/*
 * Stand-in for the host platform's microservice dispatcher (kd.bos): service objects registered
 * by (cloud id, app id, service name); a call runs the service's public method with the given
 * name and as many parameters as arguments were passed (the first one the arguments fit), by
 * reflection. An unregistered service or a missing method fails with KDException, as a missing
 * service would; an exception thrown by the method itself is rethrown as it is (a checked one
 * wrapped in KDException). Platform (BOS) services live under cloud id "bos".
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    private static final ErrorCode SERVICE_NOT_FOUND = new ErrorCode("bos.serviceNotFound", "Service not found: %s");
    private static final ErrorCode METHOD_NOT_FOUND = new ErrorCode("bos.serviceMethodNotFound", "Service method not found: %s");
    private static final ErrorCode INVOKE_FAILED = new ErrorCode("bos.serviceInvokeFailed", "Service call failed: %s");

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /** Registers the object answering calls to the service. */
    public static void register(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(key(cloudId, appId, serviceName), service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String key = key(cloudId, appId, serviceName);
        Object service = SERVICES.get(key);
        if (service == null) {
            throw new KDException(SERVICE_NOT_FOUND, key);
        }
        Object[] callArgs = args == null ? new Object[0] : args;
        Method method = findMethod(service.getClass(), methodName, callArgs);
        if (method == null) {
            throw new KDException(METHOD_NOT_FOUND, key + "." + methodName + "/" + callArgs.length);
        }
        try {
            return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : service, callArgs);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException(cause, INVOKE_FAILED, key + "." + methodName);
        } catch (IllegalAccessException e) {
            throw new KDException(e, INVOKE_FAILED, key + "." + methodName);
        }
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        return invokeBizService("bos", appId, serviceName, methodName, args);
    }

    private static Method findMethod(Class<?> type, String methodName, Object[] args) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length
                    && fits(method.getParameterTypes(), args)) {
                return method;
            }
        }
        return null;
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i].isPrimitive() ? boxed(types[i]) : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> boxed(Class<?> primitive) {
        return java.lang.invoke.MethodType.methodType(primitive).wrap().returnType();
    }

    private static String key(String cloudId, String appId, String serviceName) {
        return cloudId + "/" + appId + "/" + serviceName;
    }
}
