/*
 * Stand-in for com.mob's ReflectHelper (that SDK is not served): builds objects and arrays by class
 * name. A name starting with "[" makes an array of that class, its length the one argument;
 * otherwise the constructor (private ones too) whose parameters take the arguments is called.
 * getInstanceField reads a field by name, private or inherited ones too.
 */
package com.mob.tools.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class ReflectHelper {
    public static String getName(Class<?> cls) {
        return cls.getName();
    }

    public static Object newInstance(String name, Object... args) throws Throwable {
        if (name.startsWith("[")) {
            return Array.newInstance(Class.forName(name.substring(1)), (Integer) args[0]);
        }
        for (Constructor<?> c : Class.forName(name).getDeclaredConstructors()) {
            Class<?>[] types = c.getParameterTypes();
            boolean fits = types.length == args.length;
            for (int i = 0; fits && i < types.length; i++) {
                fits = args[i] == null ? !types[i].isPrimitive() : types[i].isInstance(args[i]);
            }
            if (fits) {
                c.setAccessible(true);
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(name + ": no constructor takes these arguments");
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
