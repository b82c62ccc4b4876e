// Part of the LuckPerms stand-in: makes an API interface out of a plain object whose methods carry the
// interface's names, so only the members that are called need writing.
package standins;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

final class Proxies {
    private Proxies() {
    }

    /** A method the target lacks runs the interface's default, or throws. A target returning itself returns the proxy. */
    static <T> T of(Class<T> type, Object target) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.invoke(target, args);
            }
            Method own = find(target.getClass(), method);
            if (own == null) {
                if (method.isDefault()) {
                    return InvocationHandler.invokeDefault(proxy, method, args);
                }
                throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " is not in the stand-in");
            }
            own.setAccessible(true);
            try {
                Object result = own.invoke(target, args);
                return result == target ? proxy : result;
            } catch (InvocationTargetException ex) {
                throw ex.getCause();
            }
        };
        return type.cast(Proxy.newProxyInstance(Proxies.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static Method find(Class<?> type, Method method) {
        for (Method candidate : type.getDeclaredMethods()) {
            if (candidate.getName().equals(method.getName())
                    && candidate.getParameterCount() == method.getParameterCount()) {
                return candidate;
            }
        }
        return null;
    }
}
