/*
 * Reads the device's target country from android.os.SystemProperties through reflection. The
 * static initializer locates that class's two-argument get method. getTargetCountry invokes it
 * with "OTL" as the default and also returns "OTL" when the call throws. isSupported reports
 * whether the method was found.
 */
package com.lge.gallery.vr.intro;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EulaProp {

    private static Method sGet;
    static {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            // Only the two-argument get is kept, since it is invoked as get(String, String).
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.getName().equals("get") && method.getParameterTypes().length == 2) {
                    sGet = method;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static boolean isSupported() {
        return sGet != null;
    }

    public static String getTargetCountry() {
        String targetCountry = "OTL";
        try {
            targetCountry = (String) sGet.invoke(null, "ro.build.target_country", "OTL");
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return targetCountry;
    }
}
