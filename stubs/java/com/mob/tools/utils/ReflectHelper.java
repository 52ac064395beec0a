/*
 * Stand-in for com.mob's ReflectHelper (that SDK is not served): builds objects and arrays and calls
 * methods by class name. importClass registers a class under its simple name or an alias, which the
 * other calls then accept in place of the full name. A name starting with "[" makes an array of
 * that class, its length the one argument; otherwise the constructor (private ones too) or public
 * method whose parameters take the arguments is called, a boxed argument fitting a primitive
 * parameter. getInstanceField reads a field by name, private or inherited ones too.
 */
package com.mob.tools.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ReflectHelper {
    private static final HashMap<String, String> imported = new HashMap<String, String>();

    public static String getName(Class<?> cls) {
        return cls.getName();
    }

    public static void importClass(String name) throws Throwable {
        importClass(name.substring(name.lastIndexOf('.') + 1), name);
    }

    public static void importClass(String alias, String name) throws Throwable {
        Class.forName(name);
        synchronized (imported) {
            imported.put(alias, name);
        }
    }

    private static Class<?> find(String name) throws ClassNotFoundException {
        synchronized (imported) {
            return Class.forName(imported.containsKey(name) ? imported.get(name) : name);
        }
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        boolean fits = types.length == args.length;
        for (int i = 0; fits && i < types.length; i++) {
            Class<?> type = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0).getClass() : types[i];
            fits = args[i] == null ? !types[i].isPrimitive() : type.isInstance(args[i]);
        }
        return fits;
    }

    public static Object newInstance(String name, Object... args) throws Throwable {
        if (name.startsWith("[")) {
            return Array.newInstance(find(name.substring(1)), (Integer) args[0]);
        }
        for (Constructor<?> c : find(name).getDeclaredConstructors()) {
            if (fits(c.getParameterTypes(), args)) {
                c.setAccessible(true);
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(name + ": no constructor takes these arguments");
    }

    public static Object invokeStaticMethod(String className, String method, Object... args) throws Throwable {
        return invoke(find(className), null, method, args);
    }

    public static Object invokeInstanceMethod(Object receiver, String method, Object... args) throws Throwable {
        return invoke(receiver.getClass(), receiver, method, args);
    }

    private static Object invoke(Class<?> cls, Object receiver, String name, Object[] args) throws Throwable {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
                try {
                    return m.invoke(receiver, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name + ": no method takes these arguments");
    }

    public static Object getInstanceField(Object object, String name) throws Throwable {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f.get(object);
                }
            }
        }
        throw new NoSuchFieldException(name);
    }
}
