/*
 * Caches reflection lookups in static maps. Every public method is synchronized on the class,
 * which guards the shared plain HashMaps. forName and exists also cache misses; getField,
 * getMethod and getDeclaredMethod cache only successful lookups. The ignore-case variants build a
 * case-insensitive name map of a class's public members once per class.
 */
package com.pelnoro.shared.objects;

import android.support.annotation.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ClassEx {

    private static Map<String, Boolean> cachedHasMethod = new HashMap<String, Boolean>();
    private static Map<String, Boolean> cachedHasField = new HashMap<String, Boolean>();

    private static Map<String, Method> cachedGetDeclaredMethod = new HashMap<String, Method>();
    private static Map<String, Method> cachedGetMethod = new HashMap<String, Method>();
    private static Map<String, Class<?>> cachedForName = new HashMap<String, Class<?>>();
    private static Map<String, Field> cachedGetField = new HashMap<String, Field>();
    private static Map<String, Boolean> cachedExists = new HashMap<String, Boolean>();

    /**
     * A missing class is cached as null, so later calls return null without trying Class.forName
     * again.
     */
    static synchronized public Class<?> forName(String name) {
        if (cachedForName.containsKey(name)) return cachedForName.get(name);
        Class<?> value = null;
        try {
            value = Class.forName(name);
        } catch (ClassNotFoundException e) {
        }
        cachedForName.put(name, value);
        return value;
    }

    static synchronized public boolean exists(String name) {
        if (cachedExists.containsKey(name)) return cachedExists.get(name);
        boolean value = false;
        try {
            // Class.forName either returns a class or throws, so value becomes true only when the
            // class loads.
            value = Class.forName(name) != null;
        } catch (Exception e) {
        }
        cachedExists.put(name, value);
        return value;
    }

    private static HashMap<Class, TreeMap<String, Field>> cacheGetFields = new HashMap<Class, TreeMap<String, Field>>();

    static synchronized public Field getFieldIgnoreCase(Class<?> clazz, String name) {
        if (clazz == null) return null;
        TreeMap<String, Field> fields = cacheGetFields.get(clazz);
        if (fields == null) {
            // In a case-insensitive map, names that differ only by case share one key, and the
            // last one from getFields() wins.
            fields = new TreeMap<String, Field>(String.CASE_INSENSITIVE_ORDER);
            for (Field field : clazz.getFields()) {
                fields.put(field.getName(), field);
            }
            cacheGetFields.put(clazz, fields);
        }
        return fields.get(name);
    }

    static synchronized public Field getField(String className, String name) {
        // The class is resolved through the cached forName; an unknown class name gives null.
        return getField(ClassEx.forName(className), name);
    }

    static synchronized public Field getField(Class<?> clazz, String name) {
        if (clazz == null) return null;
        String key = clazz.getPackage().getName() + "." + clazz.getName() + "." + name;
        if (cachedGetField.containsKey(key)) return cachedGetField.get(key);
        Field field = null;
        try {
            field = clazz.getField(name);
            // Only found fields are cached, so a missing name repeats the lookup and its exception
            // on each call.
            cachedGetField.put(key, field);
        } catch (NoSuchFieldException e) {
        }
        return field;
    }

    private static HashMap<Class, TreeMap<String, Method>> cacheGetMethods = new HashMap<Class, TreeMap<String, Method>>();

    @Nullable
    static synchronized public Method getMethodIgnoreCase(Class<?> clazz, String name) {
        if (clazz == null) return null;
        TreeMap<String, Method> methods = cacheGetMethods.get(clazz);
        if (methods == null) {
            // Overloads share a name, so only the last method getMethods() returns for each name
            // is kept.
            methods = new TreeMap<String, Method>(String.CASE_INSENSITIVE_ORDER);
            for (Method method : clazz.getMethods()) {
                methods.put(method.getName(), method);
            }
            cacheGetMethods.put(clazz, methods);
        }
        return methods.get(name);
    }

    static synchronized public Method getMethod(Class<?> clazz, String name) {
        if (clazz == null) return null;
        String key = clazz.getPackage().getName() + "." + clazz.getName() + "." + name;
        if (cachedGetMethod.containsKey(key)) return cachedGetMethod.get(key);
        Method method = null;
        try {
            // Without parameter types this finds only public no-argument methods, inherited ones
            // included.
            method = clazz.getMethod(name);
            cachedGetMethod.put(key, method);
        } catch (NoSuchMethodException e) {
        }
        return method;
    }

    static synchronized public Method getDeclaredMethod(Class<?> clazz, String name) {
        return ClassEx.getDeclaredMethod(clazz, name, null);
    }

    static synchronized public Method getDeclaredMethod(Class<?> clazz, String name, Class<?> parameterTypes) {
        if (clazz == null) return null;
        // The key includes the parameter type's text, which is "null" when there is none, so
        // no-argument and one-argument lookups are cached separately. getDeclaredMethod finds
        // methods of any access but not inherited ones.
        String key = clazz.getPackage().getName() + "." + clazz.getName() + "." + name + "(" + parameterTypes + ")";
        if (cachedGetDeclaredMethod.containsKey(key)) return cachedGetDeclaredMethod.get(key);
        Method method = null;
        try {
            if (parameterTypes == null) {
                method = clazz.getDeclaredMethod(name);
            } else {
                method = clazz.getDeclaredMethod(name, parameterTypes);
            }
            cachedGetDeclaredMethod.put(key, method);
        } catch (NoSuchMethodException e) {
        }
        return method;
    }

    synchronized static public boolean hasMethod(Class<?> clazz, String name) {
        // True only for a public no-argument method, through the same cache as getMethod.
        return ClassEx.getMethod(clazz, name) != null;
    }

    synchronized static public boolean hasField(Class<?> clazz, String name) {
        return ClassEx.getField(clazz, name) != null;
    }

}
