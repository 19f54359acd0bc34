package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the platform's service dispatch: the service comes from
 * kd.&lt;cloud&gt;.&lt;app&gt;.service.ServiceFactory and the method is found by name and arity.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... paras) {
        try {
            Object service = getService(cloudId, appId, serviceName);
            return findMethod(service, methodName, paras.length).invoke(service, paras);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new KDException(new ErrorCode("dispatch", String.valueOf(e.getCause())));
        } catch (ReflectiveOperationException e) {
            throw new KDException(new ErrorCode("dispatch", cloudId + "/" + appId + "/" + serviceName + "." + methodName
                + ": " + e));
        }
    }

    /**
     * The service of that name from the app's ServiceFactory.
     */
    public static Object getService(String cloudId, String appId, String serviceName)
        throws ReflectiveOperationException {
        return Class.forName("kd." + cloudId + "." + appId + ".service.ServiceFactory")
            .getMethod("getService", String.class).invoke(null, serviceName);
    }

    public static Method findMethod(Object service, String methodName, int arity) throws NoSuchMethodException {
        if (service == null) {
            throw new NoSuchMethodException("no such service");
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == arity) {
                return method;
            }
        }
        throw new NoSuchMethodException(service.getClass().getName() + "." + methodName);
    }
}
