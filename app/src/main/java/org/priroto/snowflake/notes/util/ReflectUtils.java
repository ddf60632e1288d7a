/*
 * Looks up fields and methods by class name through reflection, turning every lookup failure into
 * a null or false result instead of an exception. hasMethod uses getMethod, which sees public
 * methods including inherited ones, while findMethod and findField use the declared lookups, which
 * see any access level but only that class, so the two method checks can disagree for the same
 * name.
 */
package org.priroto.snowflake.notes.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtils {

    public static Field findField(String className, String fieldName) {
        Field field = null;
        try {
            Class<?> clazz = Class.forName(className);
            // Non-public fields still need setAccessible before they can be read.
            field = clazz.getDeclaredField(fieldName);
        } catch (ClassNotFoundException |IllegalArgumentException|NoSuchFieldException|SecurityException e) {
        }

        return field;
    }

    /**
     * @param paramTypes : pass null means passing zero parameter
     * @return true if the public method exists
     */
    public static boolean hasMethod(String className, String methodName, Class[] paramTypes) {
        boolean found = true;
        try {
            Class<?> clazz = Class.forName(className);
            
            // A null array selects the no-argument overload.
            if (paramTypes != null)
                clazz.getMethod(methodName, paramTypes);
            else
                clazz.getMethod(methodName);

        } catch (ClassNotFoundException |IllegalArgumentException|NoSuchMethodException e) {
            found = false;
        } catch (SecurityException e) {
            found = false;
        }

        return found;
    }

    /**
     * @param paramTypes : pass null means passing zero parameter
     * @return the declared method, or null if it cannot be found
     */
    public static Method findMethod(String className, String methodName, Class[] paramTypes) {
        Method method = null;
        try {
            Class<?> clazz = Class.forName(className);
            if (paramTypes != null)
                method = clazz.getDeclaredMethod(methodName, paramTypes);
            else
                method = clazz.getDeclaredMethod(methodName);
        } catch (ClassNotFoundException |IllegalArgumentException|NoSuchMethodException e) {
        } catch (SecurityException e) {
        }

        return method;
    }

}
