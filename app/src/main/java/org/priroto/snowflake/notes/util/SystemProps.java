/*
 * Reads, and keeps handles for, the hidden android.os.SystemProperties class through reflection,
 * and derives device decisions from its values. The static block resolves get and set once;
 * getStringProperty reuses that get handle, while getIntProperty, getPropertyObject and
 * getPropertyOrDefault resolve their method on every call. needsSyncRedirect combines a property
 * check, a preference check and an activity query.
 */
package org.priroto.snowflake.notes.util;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.priroto.snowflake.notes.NotesApplication;

/**
 * Access to android.os.SystemProperties through reflection.
 */
public class SystemProps {

    /**
     * Set once by the static block and left null if the class or either method cannot be found.
     */
    private static Method systemPropertiesGet;
    private static Method systemPropertiesSet;
    
    static {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            systemPropertiesGet = systemProperties.getMethod("get", String.class, String.class);
            systemPropertiesSet = systemProperties.getMethod("set", String.class, String.class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
    
    public static boolean isSupported() {
        return true;
    }

    /**
     * Looks up getInt on every call. Any failure returns defaultValue.
     */
    public static int getIntProperty(String key,int defaultValue) {
        try{
            Class<?> props = Class.forName("android.os.SystemProperties");
            Method method = props.getMethod("getInt", new Class<?>[]{String.class,int.class});
            // getInt is static, so the receiver given to invoke is ignored; defaultValue is boxed
            // going in and the Integer result unboxed coming out.
            Object result = method.invoke(props, new Object[]{key,defaultValue});
            
            return ((Integer) result).intValue();
        }catch(Exception ex){
        }

        return defaultValue;
    }

    /**
     * Calls the one-argument get, so parameters must hold exactly one String key; any other count
     * or type makes invoke throw, which is logged, and null is returned.
     */
    public static Object getPropertyObject(Object... parameters) {
        Object result = null;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", new Class<?>[] { String.class });

            result = method.invoke(null, parameters);
        } catch (Throwable tr) {
            DebugLog.error("get android.os.SystemProperties parameter : " + ((parameters == null) ? "NullParameter" : parameters) + " (Throwable): " + tr);
        }

        return result;
    }

    public static String getStringProperty(String propName, String defVal) {
        try {
            // Reflective failures are printed and fall through to defVal.
            return (String)systemPropertiesGet.invoke(null, propName, defVal);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return defVal;
    }

    public static boolean isOperatorAbroad() {
        boolean abroad = false;
        Object value = getPropertyObject("persist.qiku.operators.isabroad");
        if (value == null) {
            abroad = false;
        } else {
            String valueString = (String) value;
            // A null result, "0" or an empty string count as not abroad; any other value, such as
            // "1", counts as abroad.
            if (!"0".equals(valueString) && !"".equals(valueString)) {
                abroad = true;
            }
        }

        return abroad;
    }

    public static String getPropertyOrDefault(String key, String defaultValue) {
        String ret = defaultValue;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class, String.class);
            // Any reflective exception is logged and leaves ret at defaultValue.
            ret = (String) method.invoke(null, key, defaultValue);
        } catch (Exception e) { // Catch all the exceptions caused by reflection API
            Log.e("SysProps", "Exception while getting system property: ", e);
        }
        return ret;
    }

    public static boolean isLeOrSeProduct() {
        // An unset property yields "FE", hence false; the match is case-sensitive, so "le" also
        // gives false.
        String type = SystemProps.getStringProperty("ro.qiku.product.type", "FE");
        return type.equals("LE") || type.equals("SE");
    }
    
    public static String getCloudHost() {
        return isOperatorAbroad() ? "cloud-en.notes-sync.example" : "cloud.notes-sync.example";
    }
    
    public static boolean needsSyncRedirect() {
        // The || chain stops at the first true test, so the preference check, which may query the
        // PackageManager and save a version name, runs only when the operator is not abroad.
        return isOperatorAbroad() || AppPrefs.isCloudSyncVersionOutdated()
                || !StorageUtils.hasActivityFor(NotesApplication.getAppContext(), "android.qiku.view.action.syncnotescreen");
    }
}
