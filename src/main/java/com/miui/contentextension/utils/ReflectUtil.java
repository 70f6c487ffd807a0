/*
 * Each call first resolves a Method or Constructor and makes it accessible, then invokes it, with
 * argsOf turning a null argument array into an empty one. The typed overloads only cast the Object
 * result without checking it, so a wrong returnType shows up as a ClassCastException where the
 * caller uses the value.
 */
package com.miui.contentextension.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reflective calls on hidden APIs. A null parameter-type array means a method without
 * parameters. Failures are thrown to the caller, which catches them.
 */
public class ReflectUtil {
    private static Method findMethod(Class<?> cls, String name, Class<?>[] types) throws NoSuchMethodException {
        Class<?>[] paramTypes = types == null ? new Class<?>[0] : types;
        // Walking getDeclaredMethod up the superclass chain finds private and protected methods
        // that getMethod misses, such as a private method of the target's parent class.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, paramTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the method; getMethod still finds
        // public interface default methods, and otherwise throws NoSuchMethodException to the
        // caller.
        Method method = cls.getMethod(name, paramTypes);
        method.setAccessible(true);
        return method;
    }

    private static Object[] argsOf(Object[] args) {
        return args == null ? new Object[0] : args;
    }

    public static Object callObjectMethod(Object target, String name, Class<?>[] types, Object... args)
            throws Exception {
        // The search starts from the runtime class of target, so a null target throws
        // NullPointerException before any lookup.
        return findMethod(target.getClass(), name, types).invoke(target, argsOf(args));
    }

    @SuppressWarnings("unchecked")
    public static <T> T callObjectMethod(Object target, Class<T> returnType, String name, Class<?>[] types,
            Object... args) throws Exception {
        return (T) callObjectMethod(target, name, types, args);
    }

    /**
     * The same lookup as callObjectMethod: declared methods up the class chain, then public ones.
     */
    public static <T> T callObjectMethod2(Object target, Class<T> returnType, String name, Class<?>[] types,
            Object... args) throws Exception {
        return callObjectMethod(target, returnType, name, types, args);
    }

    public static Object callStaticObjectMethod(Class<?> cls, String name, Class<?>[] types, Object... args)
            throws Exception {
        return findMethod(cls, name, types).invoke(null, argsOf(args));
    }

    @SuppressWarnings("unchecked")
    public static <T> T callStaticObjectMethod(Class<?> cls, Class<T> returnType, String name, Class<?>[] types,
            Object... args) throws Exception {
        return (T) callStaticObjectMethod(cls, name, types, args);
    }

    public static Object newObject(Class<?> cls, Class<?>[] types, Object... args) throws Exception {
        // Unlike findMethod, this searches only the constructors declared on cls itself, since
        // constructors are not inherited.
        Constructor<?> constructor = cls.getDeclaredConstructor(types == null ? new Class<?>[0] : types);
        constructor.setAccessible(true);
        return constructor.newInstance(argsOf(args));
    }
}
