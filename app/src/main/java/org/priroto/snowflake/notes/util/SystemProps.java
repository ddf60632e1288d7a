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
     * Resolved once for getStringProperty. A failed lookup leaves the field null and is only
     * printed.
     */
    private static Method getMethod;
    private static Method setMethod;
    
    static {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            getMethod = systemProperties.getMethod("get", String.class, String.class);
            setMethod = systemProperties.getMethod("set", String.class, String.class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns true no matter how the lookups above turned out.
     */
    public static boolean isSupported() {
        return true;
    }

    /**
     * Looks up getInt on every call. Any failure returns defultValue.
     */
    public static int getIntProperty(String key,int defultValue) {
        try{
            Class<?> props = Class.forName("android.os.SystemProperties");
            Method m = props.getMethod("getInt", new Class<?>[]{String.class,int.class});
            Object result = m.invoke(props, new Object[]{key,defultValue});
            
            return ((Integer) result).intValue();
        }catch(Exception ex){
        }

        return defultValue;
    }

    /**
     * Uses the one-argument get. Gives null on any failure, and that failure is logged only when
     * debuggable is set.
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

    /**
     * Falls back to defVal only for the three exceptions caught here.
     */
    public static String getStringProperty(String propName, String defVal) {
        try {
            return (String)getMethod.invoke(null, propName, defVal);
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
        boolean isOperatorAborad = false;
        Object obj = getPropertyObject("persist.qiku.operators.isabroad");
        if (obj == null) {
            isOperatorAborad = false;
        } else {
            String s = (String) obj;
            // Null, empty and "0" all mean false. Any other value means true.
            if (!"0".equals(s) && !"".equals(s)) {
                isOperatorAborad = true;
            }
        }

        return isOperatorAborad;
    }

    /**
     * Resolves the method on every call instead of using the cached one. Failures are logged even
     * on release builds.
     */
    public static String getPropertyOrDefault(String key, String defaultValue) {
        String ret = defaultValue;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method m = clazz.getMethod("get", String.class, String.class);
            Object o = m.invoke(null, key, defaultValue);
            ret = (String) o;
        } catch (Exception e) { // Catch all the exceptions caused by reflection API
            Log.e("SysProps", "Exception while getting system property: ", e);
        }
        return ret;
    }

    public static boolean isLeOrSeProduct() {
        // An unset property reads as "FE", which gives false.
        String type = SystemProps.getStringProperty("ro.qiku.product.type", "FE");
        return type.equals("LE") || type.equals("SE");
    }
    
    public static String getCloudHost() {
        return isOperatorAbroad() ? "cloud-en.notes-sync.example" : "cloud.notes-sync.example";
    }
    
    public static boolean needsSyncRedirect() {
        // Returns true as soon as one condition holds. The preferences and package lookup, and the
        // activity query, run only when the checks before them are false.
        return isOperatorAbroad() || AppPrefs.isCloudSyncVersionOutdated()
                || !StorageUtils.hasActivityFor(NotesApplication.getAppContext(), "android.qiku.view.action.syncnotescreen");
    }
}
