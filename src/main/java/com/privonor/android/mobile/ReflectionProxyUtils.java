/*
 * Creates java.lang.reflect.Proxy instances whose handlers answer equals, hashCode and toString by
 * object identity before doing anything else. The no-op proxies then answer every interface method
 * with a default value. newProxy passes the remaining calls to a caller's handler. The
 * void-listener proxies look up a handler by method name and fall back to the default value when
 * none matches.
 */
package com.privonor.android.mobile;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

//
// Helpers for building dynamic proxies that implement interfaces known only by reflection
//
final class ReflectionProxyUtils
{
    @FunctionalInterface
    public static interface VoidMethodHandler
    {
        void handle(Object instance, Method method, Object[] args) throws Throwable;
    }

    /**
     * A proxy handler must return a boxed value for a primitive return type, because returning
     * null there makes Proxy throw a NullPointerException. Each primitive therefore gets its zero
     * or false, while void and reference types get null.
     */
    public static Object defaultReturnFor(Method method)
    {
        final Class<?> rt = method.getReturnType();
        if (rt == Void.TYPE) {
            return null;
        }
        if (rt == Boolean.TYPE) {
            return false;
        }
        if (rt == Byte.TYPE) {
            return Byte.valueOf((byte) 0);
        }
        if (rt == Short.TYPE) {
            return Short.valueOf((short) 0);
        }
        if (rt == Integer.TYPE) {
            return Integer.valueOf(0);
        }
        if (rt == Long.TYPE) {
            return Long.valueOf(0L);
        }
        if (rt == Float.TYPE) {
            return Float.valueOf(0f);
        }
        if (rt == Double.TYPE) {
            return Double.valueOf(0d);
        }
        if (rt == Character.TYPE) {
            return Character.valueOf('\0');
        }

        return null;
    }

    private static Object handleObjectMethod(
            Object thiz,
            Method method,
            Object[] args,
            String classFQN
    )
    {
        // equals is true only when the other argument is the same proxy instance. toString gives
        // the name plus the identity hash in hex, such as "a.B@1b6d3586".
        switch (method.getName()) {
            case "equals": {
                Object other = (args != null && args.length > 0) ? args[0] : null;
                return thiz == other;
            }
            case "hashCode":
                return System.identityHashCode(thiz);
            case "toString":
                return classFQN + "@" + Integer.toHexString(System.identityHashCode(thiz));
            default:
                break;
        }

        // Any other method gets its primitive default. When that default is null, as for void or
        // reference types, it returns "" instead.
        final Object defaultReturn = defaultReturnFor(method);
        if (defaultReturn != null) {
            return defaultReturn;
        }

        return "";
    }

    private static String joinedInterfaceNames(Class<?>[] interfaces)
    {
        // Interface names are joined with "&", so [Runnable, Closeable] becomes
        // "java.lang.Runnable&java.io.Closeable". A null or empty array gives "java.lang.Object".
        if (interfaces == null || interfaces.length == 0) {
            return "java.lang.Object";
        }

        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < interfaces.length; ++i) {
            if (i > 0) {
                result.append("&");
            }
            result.append(interfaces[i].getName());
        }

        return result.toString();
    }

    /**
     * Java's overload rules pick this single-interface version over the varargs one when exactly
     * one Class is passed.
     */
    public static Object newNoOpProxy(ClassLoader classLoader, Class<?> iface)
    {
        return Proxy.newProxyInstance(
                classLoader,
                new Class<?>[]{iface},
                (thiz, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return handleObjectMethod(
                                thiz,
                                method,
                                args,
                                iface.getName()
                        );
                    }

                    return defaultReturnFor(method);
                }
        );
    }

    public static Object newNoOpProxy(ClassLoader classLoader, Class<?>... interfaces)
    {
        return Proxy.newProxyInstance(
                classLoader,
                interfaces,
                (thiz, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return handleObjectMethod(
                                thiz,
                                method,
                                args,
                                joinedInterfaceNames(interfaces)
                        );
                    }

                    return defaultReturnFor(method);
                }
        );
    }

    public static Object newProxy(ClassLoader classLoader, Class<?> iface, InvocationHandler handler)
    {
        // The caller's handler only sees methods that the interfaces declare. Object methods never
        // reach it.
        final InvocationHandler wrappedHandler = (thiz, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return handleObjectMethod(thiz, method, args, iface.getName());
            }

            return handler.invoke(thiz, method, args);
        };
        return Proxy.newProxyInstance(classLoader, new Class<?>[]{iface}, wrappedHandler);
    }

    public static Object newVoidListenerProxy(
            ClassLoader classLoader,
            Class<?> iface,
            String methodName,
            VoidMethodHandler handler
    )
    {
        // Builds a one-entry map so that only the method with this name gets the handler.
        return newVoidListenerProxy(
                classLoader,
                iface,
                Collections.singletonMap(methodName, handler)
        );
    }

    public static Object newVoidListenerProxy(
            ClassLoader classLoader,
            Class<?> iface,
            Map<String, VoidMethodHandler> handlers
    )
    {
        return Proxy.newProxyInstance(
                classLoader,
                new Class<?>[]{iface},
                (thiz, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return handleObjectMethod(
                                thiz,
                                method,
                                args,
                                iface.getName()
                        );
                    }

                    // Handlers are matched by name alone, so all overloads with one name share a
                    // handler. The handler's work is kept, but the call returns null whatever the
                    // method declares.
                    final VoidMethodHandler handler = handlers.get(method.getName());
                    if (handler != null) {
                        handler.handle(thiz, method, args);
                        return null;
                    }

                    return defaultReturnFor(method);
                }
        );
    }
}
